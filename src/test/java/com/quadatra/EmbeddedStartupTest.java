package com.quadatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadatra.ipc.FreeMotionDIpcClient;
import com.quadatra.ipc.FreeMotionDPacketParser;
import com.quadatra.jni.Native;
import com.quadatra.results.PressureAltitudeResultInterface;

import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With no service running, Startup falls back to the embedded library (its own JVM: one .so, one class loader). */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedStartupTest {

	/** The embedded engine plays the feed that "fmstub.feed" names; a request then delivers its samples. */
	static void assertEmbeddedEngineDelivers() throws Exception {
		assertFalse(FreeMotion.hasFreeMotion());
		BlockingQueue<PressureAltitudeResultInterface> delivered = new LinkedBlockingQueue<>();
		assertEquals("PRESSURE_ALTITUDE", FreeMotion.RequestPressureAltitudeResult(delivered::add));
		assertTrue(FreeMotionDIpcClient.getInstance().ResetAll());
		assertEquals(120.5f, ServiceJobsTest.next(delivered).GetAltitudeInMeters(), 0);
	}

	static void useTestFeed() throws Exception {
		System.setProperty("fmstub.feed", Path.of(EmbeddedStartupTest.class.getResource("/feed.txt").toURI()).toString());
	}

	@Test
	public void startupWithoutServiceFallsBackToTheEmbeddedLibrary() throws Exception {
		useTestFeed();
		FreeMotion.Startup("/sdcard");
		assertEmbeddedEngineDelivers();

		Native.getInstance().Startup("/sdcard", "custom");
		FreeMotionDPacketParser results = new FreeMotionDPacketParser(null, "custom");
		assertTrue(results.STREAMID >= 0);
		results.stopthread();
	}
}
