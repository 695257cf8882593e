/*
 * Base for packet decoders that share one little-endian ByteBuffer. processHeader needs at least 8
 * bytes; it reads a byte-order flag and a spacer byte, then the sequence number, packet type and
 * payload size as shorts, and leaves the buffer at the payload. loadPayload instead wraps a new
 * array from its start. The typed getters then read values in order, each one advancing the same
 * buffer.
 */
package com.quadatra.ipc;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class AbstractSubscriber {
	
	private final static String TAG = "LIBFM-SDK";
	public static final int MAX_BYTES = 100;
	public static final int HEADER_SIZE = 8;

	private Header _header;
	private ByteBuffer _byteBuffer;
		
	protected AbstractSubscriber(){
		
		_header = new Header();

	}
	
	abstract int getResultId();
	
	protected final int processHeader(byte[] dataBuf) {
		
		if(dataBuf.length < HEADER_SIZE){
			Log.e(TAG, "Not enough data to formulate data");
			return -1;
		}
		
		_byteBuffer = ByteBuffer.wrap(dataBuf, 0, dataBuf.length);
		_byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		
		// Confirm endianness
		byte c = _byteBuffer.get();
		// A nonzero first byte means big-endian, but it is checked only by assert, which takes
		// effect only when assertions are enabled; otherwise parsing goes on as little-endian.
		boolean isBigEndian = c!=0;
		assert(!isBigEndian);
		_byteBuffer.get(); // skip spacer
		
		_header.sequenceNo = _byteBuffer.getShort();
		_header.packetType = _byteBuffer.getShort();		
		_header.payloadSize = _byteBuffer.getShort();
		
		return 0;
	}

    protected final int loadPayload(byte[] dataBuf){  
		_byteBuffer = ByteBuffer.wrap(dataBuf);
		_byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		return 0;
    }
	
	public boolean isExhausted() {
		return !_byteBuffer.hasRemaining();
	}

	public class Header {
		public short packetType;
		public short sequenceNo;
		public short payloadSize;
		public short spacer;
	}
	
	public Header getHeader() {
		return _header;
	}
	
	public char getChar(){
		return _byteBuffer.getChar();
	}
	public short getShort(){
		return _byteBuffer.getShort();
	}
	public int getInt(){
		return _byteBuffer.getInt();
	}
	public float getFloat(){
		return _byteBuffer.getFloat();
	}
	public double getDouble(){
		return _byteBuffer.getDouble();
	}
	
	/**
	 * Any nonzero byte reads as true.
	 */
	public boolean getBoolean(){
		return _byteBuffer.get()!=0;
	}
	
}
