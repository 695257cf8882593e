/*
 * Checks data captures written through Logger against FreeMotionService on prefix "fm", which
 * plays no feed here. The client writes each capture's header; the service appends the records
 * array, one record per logged string, and on stop closes the array and the enclosing objects, so
 * a capture parses only after stopLogging. Each test writes into a fresh temporary folder, and the
 * service, started once for the class, holds at most one open capture at a time.
 */
package com.quadatra.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.quadatra.FreeMotion;
import com.quadatra.results.LoggingStatsResultInterface;
import com.quadatra.stubs.FreeMotionService;
import com.quadatra.stubs.ShadowGpsStatusLocationManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** Data captures written through Logger, with the service "fm" appending their records. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

	static FreeMotionService service;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startService() throws Exception {
		service = FreeMotionService.start("fm", null);
		FreeMotion.hasFreeMotion(); // loading FreeMotion joins the service
	}

	@AfterClass
	public static void stopService() throws Exception {
		service.close();
	}

	/**
	 * Sets the ANDROID_ID before every capture, since the header's platform UniqueID is checked
	 * against it.
	 */
	private String captureFile() {
		// A device has an ANDROID_ID; Robolectric has none until it is set.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
		return new File(folder.getRoot(), "capture.json").getPath();
	}

	private static JSONObject read(String file) throws Exception {
		// The whole file must parse as one JSON object, which holds only once the service has
		// written the closing brackets on stop.
		return new JSONObject(Files.readString(Path.of(file))).getJSONObject("dataCapture");
	}

	@Test
	public void captureIsOneJsonDocumentOfHeaderAndRecords() throws Exception {
		String file = captureFile();
		Logger.startLogging(context, file);
		// The service wraps what the client sends in braces, so each record is an object keyed ev1
		// or, below, note.
		Logger.logJsonString("{\"steps\": 12}");
		Logger.logJsonStringWithoutTimestamp("note", "{\"text\": \"two words\"}");
		Logger.stopLogging();

		JSONObject capture = read(file);
		assertEquals(file, capture.getJSONObject("descriptor").getString("fileName"));
		assertEquals(context.getPackageName(), capture.getJSONObject("application").getString("appName"));
		assertEquals("device-7", capture.getJSONArray("platforms").getJSONObject(0).getString("UniqueID"));
		assertEquals("nt1", capture.getJSONArray("timers").getJSONObject(0).getString("name"));
		JSONArray records = capture.getJSONArray("records");
		assertEquals(2, records.length());
		assertEquals(12, records.getJSONObject(0).getJSONObject("ev1").getInt("steps"));
		// nt1 is the engine time in seconds at which the service logged the record.
		assertTrue(records.getJSONObject(0).getDouble("nt1") >= 0);
		assertEquals("twowords", records.getJSONObject(1).getJSONObject("note").getString("text"));
		// A record logged without a timestamp gets no nt1 from the service.
		assertFalse(records.getJSONObject(1).has("nt1"));
	}

	@Test
	public void recordsWhilePausedAreLeftOut() throws Exception {
		String file = captureFile();
		Logger.startLogging(context, file);
		Logger.logJsonString("{\"n\":1}");
		// While paused the service counts a logged record as missed instead of writing it;
		// resuming on the same path keeps the open capture rather than starting a second records
		// array.
		Logger.pauseLogging();
		Logger.logJsonString("{\"n\":2}");
		Logger.resumeLogging(file);
		Logger.logJsonString("{\"n\":3}");
		Logger.stopLogging();

		JSONArray records = read(file).getJSONArray("records");
		assertEquals(2, records.length());
		assertEquals(1, records.getJSONObject(0).getJSONObject("ev1").getInt("n"));
		assertEquals(3, records.getJSONObject(1).getJSONObject("ev1").getInt("n"));
	}

	@Test
	public void statisticsReachTheCallback() throws Exception {
		BlockingQueue<LoggingStatsResultInterface> stats = new LinkedBlockingQueue<>();
		// With a callback the service subscribes a LOGGING_STATS result on the client's stream
		// and, after each logged record, sends the logged and missed counts: 1, then 2 with 0
		// missed.
		Logger.startLogging(context, captureFile(), stats::add);
		Logger.logJsonString("{\"n\":1}");
		Logger.logJsonString("{\"n\":2}");
		assertEquals(1, stats.poll(5, TimeUnit.SECONDS).GetNumLoggedEvents());
		LoggingStatsResultInterface second = stats.poll(5, TimeUnit.SECONDS);
		assertEquals(2, second.GetNumLoggedEvents());
		assertEquals(0, second.GetNumMissedPackets());
		Logger.stopLogging();
	}

	@Test
	public void locationFixesAreLoggedUntilStopLogging() throws Exception {
		String file = captureFile();
		Logger.startLoggingWithLocation(context, file, null, true, true);
		ShadowGpsStatusLocationManager locations = Shadow.extract(context.getSystemService(LocationManager.class));
		GnssStatus.Builder satellites = new GnssStatus.Builder();
		// Four GPS satellites, each marked as used in the fix, giving the nsat of 4 checked below.
		for (int svid = 1; svid <= 4; svid++)
			satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, true, false, 0, false, 0);
		locations.simulateGnssStatus(satellites.build());
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER));
		locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER));
		// Runs what is queued on the main looper, so both fixes are handled before logging stops.
		shadowOf(Looper.getMainLooper()).idle();
		Logger.stopLogging();
		// A stopped logger no longer counts satellites: the next one logs the count seen before.
		locations.simulateGnssStatus(new GnssStatus.Builder().build());
		String after = new File(folder.getRoot(), "after.json").getPath();
		Logger.startLoggingWithLocation(context, after, null, true, true);
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER));
		shadowOf(Looper.getMainLooper()).idle();
		Logger.stopLogging();
		assertEquals(4, read(after).getJSONArray("records").getJSONObject(0).getJSONObject("ev1").getJSONObject("properties").getInt("nsat"));

		String next = new File(folder.getRoot(), "next.json").getPath();
		// Started without location, this capture logs no fix, and its records array stays empty.
		Logger.startLogging(context, next);
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER));
		shadowOf(Looper.getMainLooper()).idle();
		Logger.stopLogging();

		JSONArray records = read(file).getJSONArray("records");
		// One record per fix, in the order simulated: GPS first, then network.
		assertEquals(2, records.length());
		JSONObject gps = records.getJSONObject(0).getJSONObject("ev1");
		assertEquals("gps", gps.getString("name"));
		JSONObject p = gps.getJSONObject("properties");
		assertEquals(51.5, p.getDouble("lat"), 1e-9);
		assertEquals(12.5, p.getDouble("alt"), 1e-9);
		assertEquals(90, p.getDouble("bear"), 1e-6);
		// gtime is the fix's time, 1000, as set in fix.
		assertEquals(1000, p.getLong("gtime"));
		assertEquals(4, p.getInt("nsat"));
		JSONObject network = records.getJSONObject(1).getJSONObject("ev1");
		assertEquals("network", network.getString("name"));
		// Only the GPS record carries the satellite count.
		assertFalse(network.getJSONObject("properties").has("nsat"));
		assertEquals(0, read(next).getJSONArray("records").length());
	}

	/**
	 * Every provider gets the same values; longitude and accuracy are set but not checked.
	 */
	private static Location fix(String provider) {
		Location location = new Location(provider);
		location.setLatitude(51.5);
		location.setLongitude(-0.1);
		location.setAccuracy(3);
		location.setAltitude(12.5);
		location.setBearing(90);
		location.setTime(1000);
		return location;
	}
}
