/*
 * Checks each kind of result request end to end against FreeMotionService on prefix "fm", which
 * plays the /feed.txt resource. One service serves the whole class: it starts before the first
 * test and closes after the last. Each test subscribes with a callback that adds to a queue, then
 * calls replay so the feed plays from its start to the new subscriptions, then takes deliveries
 * with next. The service and the client are shared, so subscriptions made by one test can still be
 * live in the next.
 */
package com.quadatra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadatra.ipc.FreeMotionDIpcClient;
import com.quadatra.results.AsynchronousSensorResultInterface;
import com.quadatra.results.AttitudeResultInterface;
import com.quadatra.results.CalibrationResultInterface;
import com.quadatra.results.ContextResultInterface;
import com.quadatra.results.EventResultInterface;
import com.quadatra.results.PressureAltitudeResultInterface;
import com.quadatra.results.ResourceStatusResultInterface;
import com.quadatra.results.ResultTypeNames;
import com.quadatra.results.StepResultInterface;
import com.quadatra.results.ThreeAxisSensorResultInterface;
import com.quadatra.stubs.FreeMotionService;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs that run through the running service "fm", as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

	static FreeMotionService service;

	@BeforeClass
	public static void startService() throws Exception {
		service = FreeMotionService.start("fm", Path.of(ServiceJobsTest.class.getResource("/feed.txt").toURI()));
		// It must run after the service is bound, or there is nothing to join.
		FreeMotion.hasFreeMotion(); // loading FreeMotion joins the service
	}

	@AfterClass
	public static void stopService() throws Exception {
		service.close();
	}

	/** Restarts the engine's clock, so that the feed plays again to what is subscribed. */
	static void replay() {
		// The service answers a reset by restarting its clock, zeroing every stream's sequence
		// number and waking its engine, which starts over at the feed's first sample. A sample
		// whose time has passed is not sent again before the next reset, so every test subscribes
		// first and replays after.
		assertTrue(FreeMotionDIpcClient.getInstance().ResetAll());
	}

	/**
	 * Fails with "nothing was delivered" after five seconds instead of blocking forever;
	 * EmbeddedStartupTest uses it too.
	 */
	static <T> T next(BlockingQueue<T> delivered) throws InterruptedException {
		T result = delivered.poll(5, TimeUnit.SECONDS);
		assertNotNull("nothing was delivered", result);
		return result;
	}

	@Test
	public void joinsTheRunningServiceAndReadsItsVersion() {
		assertTrue(FreeMotion.hasFreeMotion());
		// The service answers the version request with its VERSION, standin-1.0.
		assertEquals(FreeMotionService.VERSION, FreeMotion.GetLibFmVersion());
	}

	@Test
	public void attitudeDeliversQuaternionErrorsAndAngles() throws Exception {
		BlockingQueue<AttitudeResultInterface> attitude = new LinkedBlockingQueue<>();
		BlockingQueue<AttitudeResultInterface> gyrocompass = new LinkedBlockingQueue<>();
		assertEquals("ATTITUDE", FreeMotion.RequestAttitude(attitude::add));
		// Both requests return "ATTITUDE", whichever attitude type is passed.
		assertEquals("ATTITUDE", FreeMotion.RequestAttitude(gyrocompass::add, ResultTypeNames.AttitudeResultType.GYROCOMPASS));
		replay();
		// The ATTITUDE layout's six floats after the timestamp match the four quaternion
		// components and the two error values checked here.
		AttitudeResultInterface a = next(attitude);
		// A quarter turn about z: yaw 90 degrees.
		assertArrayEquals(new double[] {0.70710678, 0, 0, 0.70710678}, a.GetQuaternion(), 1e-6);
		assertArrayEquals(new double[] {0.05, 0.1}, a.GetQuaternionError(), 1e-6);
		assertArrayEquals(new double[] {90, 0, 0}, a.GetEuler321Degrees(), 1e-3);
		// -90 and 270 name the same heading, 360 degrees apart; 1e-3 allows for float rounding in
		// the angles.
		assertArrayEquals(new double[] {-90, 0, 0}, a.GetOrientationDegrees(), 1e-3);
		assertArrayEquals(new double[] {270, 0, 0}, a.GetAugOrientationDegrees(), 1e-3);
		// The service sends each sample only to subscriptions of the sample's type, so this queue
		// gets the GYROCOMPASS sample, the identity quaternion.
		assertArrayEquals(new double[] {1, 0, 0, 0}, next(gyrocompass).GetQuaternion(), 0);
	}

	@Test
	public void pressureAltitudeDeliversAltitudePressureAndQuality() throws Exception {
		BlockingQueue<PressureAltitudeResultInterface> delivered = new LinkedBlockingQueue<>();
		assertEquals("PRESSURE_ALTITUDE", FreeMotion.RequestPressureAltitudeResult(delivered::add));
		replay();
		PressureAltitudeResultInterface p = next(delivered);
		// 120.5, 1000.25 and 0.75 are exact in a float, so they need no tolerance; 0.3 has no
		// exact binary form, hence 1e-9 on the time.
		assertEquals(120.5f, p.GetAltitudeInMeters(), 0);
		assertEquals(1000.25f, p.GetPressureInHectoPascal(), 0);
		assertEquals(0.75f, p.GetQuality(), 0);
		assertEquals(0.3, p.GetTime(), 1e-9);
	}

	@Test
	public void calibrationDeliversOffsetAndSkrMatrix() throws Exception {
		BlockingQueue<CalibrationResultInterface> delivered = new LinkedBlockingQueue<>();
		// MAGCAL's layout is fifteen floats and a short: three offset values, nine of the SKR
		// matrix and, as PacketRulesTest shows, three quality values and the level.
		assertEquals("MAGCAL", FreeMotion.RequestCalibration(delivered::add, ResultTypeNames.CalibrationResultType.MAGNETOMETER_CALIBRATION));
		replay();
		CalibrationResultInterface c = next(delivered);
		assertArrayEquals(new double[] {1, 2, 3}, c.GetOffset(), 0);
		// With no delta, every element of the double[][] must be exactly equal.
		assertArrayEquals(new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}}, c.GetSKRMatrix());
		assertEquals(ResultTypeNames.CalibrationResultType.MAGNETOMETER_CALIBRATION, c.GetType());
		assertEquals("magcal1", c.GetLogName());
	}

	@Test
	public void contextDeliversFlagsProbabilitiesAndTheMostProbableState() throws Exception {
		BlockingQueue<ContextResultInterface> delivered = new LinkedBlockingQueue<>();
		// CONTEXT_POSTURE's ten floats are five flags followed by five probabilities.
		assertEquals("CONTEXT_POSTURE", FreeMotion.RequestContext(delivered::add, ResultTypeNames.ContextResultType.POSTURE));
		replay();
		ContextResultInterface c = next(delivered);
		assertArrayEquals(new double[] {0, 0, 1, 0, 0}, c.GetContextArray(), 0);
		assertArrayEquals(new double[] {0.1, 0.1, 0.6, 0.1, 0.1}, c.GetContextProbs(), 1e-6);
		// Flag 2 is the one set, and its probability, 0.6, is the highest.
		assertEquals(ResultTypeNames.PostureState.SITTING, c.GetMostProbableState());
	}

	@Test
	public void stepsDeliverTimesAndCounts() throws Exception {
		BlockingQueue<StepResultInterface> steps = new LinkedBlockingQueue<>();
		BlockingQueue<StepResultInterface> embedded = new LinkedBlockingQueue<>();
		assertEquals("STEP_DATA", FreeMotion.RequestStepData(steps::add));
		// Unlike the attitude requests, this one returns the step type that was passed.
		assertEquals("EMBEDDED_STEP_DATA_SENSITIVE", FreeMotion.RequestStepData(embedded::add, ResultTypeNames.StepResultType.EMBEDDED_STEP_DATA_SENSITIVE));
		replay();
		StepResultInterface s = next(steps);
		// STEP_DATA's layout is two doubles, two floats and five shorts; 10.25 is exact, while 0.7
		// and 1.8 pass through floats and need a tolerance.
		assertEquals(10.25, s.GetStepTime(), 0);
		assertEquals(0.7, s.GetStepLength(), 1e-6);
		assertEquals(1.8, s.GetStepFrequency(), 1e-6);
		// In this sample up, down and level, 1 + 2 + 9, add up to the total of 12.
		assertArrayEquals(new double[] {12, 5, 1, 2, 9},
				new double[] {s.GetNumStepsTotal(), s.GetNumStepsSegment(), s.GetNumStepsUp(), s.GetNumStepsDown(), s.GetNumStepsLevel()}, 0);
		assertEquals(ResultTypeNames.StepResultType.STEP_DATA, s.GetStepCategory());
		StepResultInterface e = next(embedded);
		assertEquals(13, e.GetNumStepsTotal(), 0);
		assertEquals(ResultTypeNames.StepResultType.EMBEDDED_STEP_DATA_SENSITIVE, e.GetStepCategory());
	}

	@Test
	public void resourceStatusReturnsItsIdAndDeliversTheStatus() throws Exception {
		BlockingQueue<ResourceStatusResultInterface> delivered = new LinkedBlockingQueue<>();
		assertEquals("RESOURCE_STATUS", FreeMotion.RequestResourceStatus(delivered::add));
		replay();
		ResourceStatusResultInterface r = next(delivered);
		// RESOURCE_STATUS carries two ints and a float, here the new sample rate of 50.
		assertEquals(ResourceStatusResultInterface.EVENT_ENABLED, r.GetEventType());
		assertEquals(ResourceStatusResultInterface.INPUT_GYROSCOPE, r.GetInputType());
		assertEquals(50, r.GetNewSampleRate(), 0);
		// A second status follows in the feed's time order, this one for the accelerometer.
		assertEquals(ResourceStatusResultInterface.INPUT_ACCELEROMETER, next(delivered).GetInputType());
	}

	@Test
	public void eventDeliversTypeProbabilityAndTime() throws Exception {
		BlockingQueue<EventResultInterface> delivered = new LinkedBlockingQueue<>();
		assertEquals("GESTURE_EVENT", FreeMotion.RequestEvent(delivered::add, ResultTypeNames.EventResultType.GESTURE_EVENT));
		replay();
		EventResultInterface e = next(delivered);
		assertEquals(ResultTypeNames.EventResultType.GESTURE_EVENT, e.GetEventCategory());
		assertEquals(4, e.GetEventType());
		// The probability passes through a float, hence 1e-6 on 0.9.
		assertEquals(0.9, e.GetEventProb(), 1e-6);
		assertEquals(0.3, e.GetEventTime(), 1e-9);
	}

	@Test
	public void threeAxisSensorDeliversItsVector() throws Exception {
		BlockingQueue<ThreeAxisSensorResultInterface> delivered = new LinkedBlockingQueue<>();
		// Asked of the client directly, not through FreeMotion; the reply is still the type name.
		assertEquals("RAW_ACCELEROMETER", FreeMotionDIpcClient.getInstance()
				.RequestThreeAxisSensorData(delivered::add, ResultTypeNames.ThreeAxisSensorResultType.RAW_ACCELEROMETER));
		replay();
		ThreeAxisSensorResultInterface t = next(delivered);
		assertArrayEquals(new double[] {0.1, 0.2, 9.8}, t.GetVec(), 1e-6);
		assertEquals(0.3, t.GetTime(), 1e-9);
		assertEquals("acc1", t.GetShortName());
		assertEquals(ResultTypeNames.ThreeAxisSensorResultType.RAW_ACCELEROMETER, t.GetResultType());
	}

	@Test
	public void lightAndProximityDeliverTimeAndValue() throws Exception {
		BlockingQueue<AsynchronousSensorResultInterface> light = new LinkedBlockingQueue<>();
		BlockingQueue<AsynchronousSensorResultInterface> proximity = new LinkedBlockingQueue<>();
		FreeMotionDIpcClient client = FreeMotionDIpcClient.getInstance();
		assertEquals("RAW_LIGHT", client.RequestAsynchronousSensorData(light::add, ResultTypeNames.AsynchronousSensorResultType.RAW_LIGHT));
		assertEquals("RAW_PROXIMITY", client.RequestAsynchronousSensorData(proximity::add, ResultTypeNames.AsynchronousSensorResultType.RAW_PROXIMITY));
		replay();
		AsynchronousSensorResultInterface l = next(light);
		assertEquals(0.25, l.GetTime(), 1e-6);
		assertEquals(320, l.GetValue(), 0);
		assertEquals(5, next(proximity).GetValue(), 0);
	}

	@Test
	public void disconnectEndsDeliveriesAndALaterRequestStartsANewStream() throws Exception {
		FreeMotionDIpcClient client = FreeMotionDIpcClient.getInstance();
		BlockingQueue<PressureAltitudeResultInterface> first = new LinkedBlockingQueue<>();
		FreeMotion.DisconnectResults();
		FreeMotion.RequestPressureAltitudeResult(first::add);
		// Disconnected before the replay, so the feed plays to no subscription of the first queue,
		// which stays empty for a second.
		client.Disconnect(ResultTypeNames.PRESSURE_ALTITUDE, true);
		replay();
		assertNull(first.poll(1, TimeUnit.SECONDS));

		BlockingQueue<PressureAltitudeResultInterface> second = new LinkedBlockingQueue<>();
		assertEquals("PRESSURE_ALTITUDE", FreeMotion.RequestPressureAltitudeResult(second::add));
		replay();
		next(second);
		FreeMotion.DisconnectResults();
		replay();
		// After DisconnectResults the second queue gets nothing, and the first has stayed empty
		// throughout, so the new request did not revive the old callback.
		assertNull(second.poll(1, TimeUnit.SECONDS));
		assertNull(first.poll(0, TimeUnit.SECONDS));
	}

	@Test
	public void resetAndSystemEventsAreAnswered() {
		assertTrue(FreeMotionDIpcClient.getInstance().ResetAll());
		assertTrue(FreeMotionDIpcClient.getInstance().SetSystemEvent("screen_off"));
		// The list holds exactly one event only because no other test in this class sends one.
		assertEquals(List.of("screen_off"), service.getSystemEvents());
	}
}
