package com.quadatra.example;

import android.content.Context;
import android.provider.Settings;

import com.quadatra.FreeMotion;
import com.quadatra.data.Logger;
import com.quadatra.results.ResultTypeNames;
import com.quadatra.stubs.FreeMotionService;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, run under Robolectric with: mvn -B -Pexample test
 * <p>
 * It does the host's part first, then uses the library as an app does and prints what arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeMotionExample {

	@Test
	public void run() throws Exception {
		// The host's part: the service stand-in on the sample feed, and the ANDROID_ID a device has.
		FreeMotionService service = FreeMotionService.start("fm", Path.of("stubs/sample-feed.txt"));
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

		// The app's part.
		System.out.println("FreeMotion version: " + FreeMotion.GetLibFmVersion());
		CountDownLatch samples = new CountDownLatch(5);
		FreeMotion.RequestAttitude(attitude -> {
			double[] e = attitude.GetEuler321Degrees();
			System.out.printf("attitude: yaw %.1f, pitch %.1f, roll %.1f degrees%n", e[0], e[1], e[2]);
			samples.countDown();
		});
		FreeMotion.RequestStepData(step -> {
			System.out.printf("steps: %.0f in all, %.2f m long%n", step.GetNumStepsTotal(), step.GetStepLength());
			Logger.logJsonString("{\"steps\":" + step.GetNumStepsTotal() + "}");
			samples.countDown();
		});
		FreeMotion.RequestContext(posture -> {
			System.out.println("posture: " + posture.GetMostProbableState());
			samples.countDown();
		}, ResultTypeNames.ContextResultType.POSTURE);

		File capture = new File("target/example-capture.json");
		capture.delete();
		Logger.startLogging(context, capture.getPath()); // resets the engine: the feed plays from its start
		samples.await(10, TimeUnit.SECONDS);
		Logger.stopLogging();
		FreeMotion.DisconnectResults();
		service.close();
		System.out.println("data capture: " + capture.getAbsolutePath());
	}
}
