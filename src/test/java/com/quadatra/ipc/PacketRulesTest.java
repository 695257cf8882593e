/*
 * Feeds hand-built packets to DatagramSubscriber and to the result classes, checking how a packet
 * split across reads is joined and what a result gives for values its payload lacks. Each packet
 * has the header that FreeMotionService sends: result id, sequence number, payload length and a
 * zero short, then a double timestamp and the payload.
 */
package com.quadatra.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quadatra.results.CalibrationResultInterface;
import com.quadatra.results.ContextResultInterface;
import com.quadatra.results.ResultTypeNames;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How packets are read and decoded, whole, in pieces, or short. */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {

	/** A packet for result id 5: a timestamp of 2.5, then the floats given. */
	private static byte[] packet(float... floats) {
		// Eight header bytes plus the eight-byte timestamp make 16, little-endian as the service
		// writes them; packet(1.5f) is 20 bytes, with 12 in the length field, which counts the
		// timestamp too.
		ByteBuffer b = ByteBuffer.allocate(16 + 4 * floats.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 5).putShort((short) 1).putShort((short) (8 + 4 * floats.length)).putShort((short) 0);
		b.putDouble(2.5);
		for (float f : floats) b.putFloat(f);
		return b.array();
	}

	private static DatagramSubscriber read(InputStream in) throws IOException {
		// Reads exactly one packet; each test passes one packet per stream.
		DatagramSubscriber subscriber = new DatagramSubscriber(in, 0);
		subscriber.getNextPacket();
		return subscriber;
	}

	/**
	 * Finds the getter on the result's runtime class, so getters can be called by name rather than
	 * through the interface type.
	 */
	private static Object call(Object result, String getter) throws Exception {
		Method m = result.getClass().getMethod(getter);
		m.setAccessible(true);
		return m.invoke(result);
	}

	@Test
	public void aPacketThatArrivesInPiecesIsReadWhole() throws Exception {
		InputStream byteByByte = new FilterInputStream(new ByteArrayInputStream(packet(1.5f))) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// At most one byte per read, so the subscriber must keep reading until the whole
				// packet has arrived.
				return super.read(b, off, Math.min(len, 1));
			}
		};
		DatagramSubscriber subscriber = read(byteByByte);
		assertEquals(5, subscriber.getResultId());
		assertEquals(2.5, subscriber.getDouble(), 0);
		assertEquals(1.5f, subscriber.getFloat(), 0);
		// The one float was the packet's last value.
		assertTrue(subscriber.isExhausted());
	}

	@Test
	public void calibrationOnAShortPacketGivesUnknownValues() throws Exception {
		List<CalibrationResultInterface> delivered = new ArrayList<>();
		CalibrationResult result = new CalibrationResult(delivered::add, ResultTypeNames.CalibrationResultType.GYROSCOPE_CALIBRATION);
		// Offset and SKR matrix, but no quality and no level.
		result.SetResult(read(new ByteArrayInputStream(packet(1, 2, 3, 1, 0, 0, 0, 1, 0, 0, 0, 1))));
		// Only part of the offset.
		result.SetResult(read(new ByteArrayInputStream(packet(4, 5))));

		CalibrationResultInterface noQuality = delivered.get(0);
		assertArrayEquals(new double[] {1, 2, 3}, noQuality.GetOffset(), 0);
		assertArrayEquals(new double[] {-1, -1, -1}, (double[]) call(noQuality, "GetQuality"), 0);
		assertEquals(CalibrationResult.UNKNOWN_CALIBRATION_LEVEL, call(noQuality, "GetCalibrationLevel"));
		CalibrationResultInterface partial = delivered.get(1);
		// Two floats fill the first offset slots and leave the third at 0; the SKR matrix, wholly
		// absent, stays all zeros.
		assertArrayEquals(new double[] {4, 5, 0}, partial.GetOffset(), 0);
		assertArrayEquals(new double[][] {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}}, partial.GetSKRMatrix());
		assertEquals(CalibrationResult.UNKNOWN_CALIBRATION_LEVEL, call(partial, "GetCalibrationLevel"));
	}

	@Test
	public void contextOnAShortPacketKeepsWhatArrived() throws Exception {
		List<ContextResultInterface> delivered = new ArrayList<>();
		ContextResult result = new ContextResult(delivered::add, ResultTypeNames.ContextResultType.CARRY);
		result.SetResult(read(new ByteArrayInputStream(packet(0, 1, 0))));
		result.SetResult(read(new ByteArrayInputStream(packet())));

		ContextResultInterface partial = delivered.get(0);
		// Three flags fill the first slots, the rest stay 0, and every probability is 0, so
		// IN_HAND can only come from flag 1.
		assertArrayEquals(new double[] {0, 1, 0, 0, 0}, partial.GetContextArray(), 0);
		assertArrayEquals(new double[] {0, 0, 0, 0, 0}, partial.GetContextProbs(), 0);
		assertEquals(ResultTypeNames.CarryState.IN_HAND, partial.GetMostProbableState());
		// With no flag set, the state is UNKNOWN.
		assertEquals(ResultTypeNames.CarryState.UNKNOWN, delivered.get(1).GetMostProbableState());
	}
}
