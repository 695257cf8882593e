package com.quadatra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadatra.jni.Native;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** With neither the service nor the embedded library (run without them on java.library.path), Startup fails. */
@RunWith(RobolectricTestRunner.class)
public class NoEmbeddedLibraryTest {

	@Test
	public void startupWithNeitherLogsTheFailure() {
		FreeMotion.Startup("/sdcard");
		assertFalse(FreeMotion.hasFreeMotion());
		assertNull(Native.getInstance());
		assertTrue(ShadowLog.getLogsForTag("LIBFM-SDK").stream().anyMatch(log -> log.msg.equals("Failed to start FreeMotion!!!")));
	}
}
