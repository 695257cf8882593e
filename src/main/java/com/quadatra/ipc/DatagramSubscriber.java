/*
 * Reads length-prefixed packets from a stream and passes each payload to the superclass through
 * loadPayload. Each packet is a fixed-size little-endian header, whose first fields are result id,
 * sequence and payload size, followed by that many payload bytes. Calling getNextPacket updates
 * the id that getResultId reports.
 */
package com.quadatra.ipc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DatagramSubscriber extends PacketizedSubscriber {
	private final InputStream _stream;
	private final int mSize;
	private int _resultid;
	private static int _sequenceNo = 0;
	
	private class Packet {
	    public int resultid;
	    public int sequence;
	    public int size;
	    public int unused;
	    public byte[] data;
	}

	private Packet readPacket() throws IOException {
		int i = 0;
		Packet packet = new Packet();
		byte[] header = new byte[HEADER_SIZE];
		// InputStream.read may return fewer bytes than asked for, so the loop repeats until the
		// header is full; a negative count means end of stream.
		while ( i < HEADER_SIZE) {
			int n = _stream.read(header, i, HEADER_SIZE-i);
			if (n < 0) throw new EOFException();
			i += n;
		}
		ByteBuffer b = ByteBuffer.wrap(header);
		b.order(ByteOrder.LITTLE_ENDIAN);
		// Three signed 16-bit fields read in order: id, sequence, then payload size.
		packet.resultid = b.getShort();
		packet.sequence = b.getShort();
		packet.size = b.getShort();
		packet.data = new byte[packet.size];
		i = 0;
		while ( i < packet.size) {
			int n = _stream.read(packet.data, i, packet.size-i);
			if (n < 0) throw new EOFException();
			i += n;
		}
		return packet;
	}
	
	DatagramSubscriber(InputStream stream, int size) {
		super();
		_stream = stream;
		mSize = size;
	}

	public void getNextPacket() throws IOException {

		Packet packet = readPacket();
		// Stored alongside the payload load so callers can tell which result the loaded data
		// belongs to.
		_resultid = packet.resultid;
		loadPayload(packet.data);
	}
	/**
	 * get the ID of the result in the current packet.
	 */
	public int getResultId() {
		return _resultid;
	}
}
