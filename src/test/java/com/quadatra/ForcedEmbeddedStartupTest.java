package com.quadatra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Startup(path, true) uses the embedded library (its own JVM: one .so, one class loader). */
@RunWith(RobolectricTestRunner.class)
public class ForcedEmbeddedStartupTest {

	@Test
	public void forcedStartupUsesTheEmbeddedLibrary() throws Exception {
		EmbeddedStartupTest.useTestFeed();
		FreeMotion.Startup("/sdcard", true);
		EmbeddedStartupTest.assertEmbeddedEngineDelivers();
	}
}
