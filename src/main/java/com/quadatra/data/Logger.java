package com.quadatra.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.quadatra.ipc.FreeMotionDIpcClient;
import com.quadatra.results.LoggingStatsCallbackInterface;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Services to log run-time data from FreeMotion to a file, with a JSON
 * header describing the capture, application and platform.
 */
public class Logger {
	
	/**
	 * At most one location logger exists; stopLogging stops it and clears it.
	 */
	static LocationLogger mLocationLogger;

	/**
	 * Start the logging process for a file. It will start a file with a generic
	 * header, and then begin to load events into the file, until stopped.
	 * <p>
	 *
	 * @param mContext
	 * @param filename
	 */
	public static void startLogging(Context mContext, String filename) {
		startLogging(mContext, filename, null);
	}
	
	/**
	 * Start the logging process for a file. It will start a file with a generic
	 * header, and then begin to load events into the file, until stopped.
	 * <p>
	 *
	 * @param mContext
	 * @param filename
	 */
	public static void startLogging(Context mContext, String filename, LoggingStatsCallbackInterface callback) {
		startLogging(mContext, filename, callback, true);
	}	
		
	/**
	 * Start the logging process for a file. It will start a file with a generic
	 * header, and then begin to load events into the file, until stopped.
	 * <p>
	 *
	 * @param mContext
	 * @param filename
	 */
	public static void startLogging(Context mContext, String filename, LoggingStatsCallbackInterface callback, boolean resetFirst) {
		// The reset runs before the header is written and before logging resumes into the file.
		if(resetFirst)
			FreeMotionDIpcClient.getInstance().ResetAll();

		// This process writes the header first, and logging then appends to the same file through
		// the IPC client, so this order matters.
		writeHeader(mContext, filename);
		if(callback != null)
			FreeMotionDIpcClient.getInstance().StartLogging(filename, callback);
		resumeLogging(filename);
	}
	
	/**
	 * Start the logging process for a file. It will start a file with a generic
	 * header, and then begin to load events into the file, until stopped.
	 * <p>
	 *
	 * @param mContext
	 * @param filename
	 * @param activeLog Whether to actively poll network and GPS location; otherwise passive location is used.
	 */
	public static void startLoggingWithLocation(Context mContext, String filename,
			LoggingStatsCallbackInterface callback, boolean resetFirst,
			boolean activeLog) {
		startLogging(mContext, filename, callback, resetFirst);
		// An existing location logger is kept, so the activeLog of this call is ignored until
		// stopLogging clears it.
		if (mLocationLogger == null)
			mLocationLogger = new LocationLogger(mContext, activeLog);
		
	}
	
	/**
	 * Pauses the logging process.
	 */
	public static void pauseLogging(){
		FreeMotionDIpcClient.getInstance().PauseLogging();
	}

	/**
	 * Resumes the logging process after a pause to the same destination filename as during startLogging.
	 * @param filename file to append the output to.
	 */
	public static void resumeLogging(String filename){
		FreeMotionDIpcClient.getInstance().ResumeLogging(filename);
	}

	/**
	 * Stop the logging process.
	 * <p>
	 *
	 */
	public static void stopLogging() {
		
		if(mLocationLogger!=null) {
			// Location updates stop before IPC logging stops, so no fix is passed to logJsonString
			// after StopLogging.
			mLocationLogger.Stop();
			mLocationLogger = null;
		}
		FreeMotionDIpcClient.getInstance().StopLogging();
	}

	/**
	 * Append string to the file with a timestamp, as event "ev1".
	 * <p>
	 *
	 */
	public static void logJsonString(String json) {
		// Every call is recorded under the fixed event name "ev1".
		FreeMotionDIpcClient.getInstance().logJsonStringWithTimestamp("ev1", json);
	}
	
	/**
	 * Appends the given string to the file.
	 * The name will be inserted if the string is formatted as JSON.
	 * @param name required for event record.
	 * @param json should be formatted as JSON and start with {."
	 */
	public static void logJsonStringWithoutTimestamp(String name, String json){
		FreeMotionDIpcClient.getInstance().logJsonStringWithoutTimestamp(name,json);
	}

	protected static String getTimeString(){
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. It uses
		// the default time zone and locale.
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
		Date dateNow = new Date();
		return df.format(dateNow);
	}

	protected static String getDateString(){
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date dateNow = new Date();
		return df.format(dateNow);
	}

	/**
	 * Creates file, and writes a header for data acquisition.
	 * @param mContext
	 * @param mFilename
	 */
	public static void writeHeader(Context mContext, String mFilename){

		PackageInfo mPackageInfo = null;
		try {
			mPackageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		PrintWriter out = null;
		try {
			// Opens in append mode, so an existing file keeps its content and the header goes
			// after it.
			out = new PrintWriter(new BufferedWriter(new FileWriter(mFilename, true)));
			// The header is an open JSON object, with no closing braces and a trailing comma.
			out.println("{\"dataCapture\":{"
					+"\"descriptor\":{"
					+"\"fileType\":\"dataCapture\""
					+",\"fileName\":\""+mFilename+"\""
					+",\"testDesc\":\""+""+"\""
					+","
					+"\"dateStr\":\""+getDateString()+"\""
					+",\"timeStr\":\""+getTimeString()+"\""
					+",\"testerName\":\""+""+"\""
					+",\"jsonSchemaVersion\":10}"
					+",\"application\":{"
					+"\"appName\":\""+mPackageInfo.packageName+"\""
					+",\"appVersion\":\""+mPackageInfo.versionCode+"\""
					+",\"appVers\":\""+mPackageInfo.versionName+"\"}"
					+",\"platforms\":["
					+"{\"platform\":\""+"main"+"\""
					+",\"HWname\":\""+Build.HARDWARE+"\""
					+",\"OSname\":\"Android\""
					+",\"OSversStr\":\""+android.os.Build.VERSION.RELEASE+"\""
					+",\"OSversInt\":"+android.os.Build.VERSION.SDK_INT
					+",\"UniqueID\":\""+Settings.Secure.getString(mContext.getContentResolver(),
							Settings.Secure.ANDROID_ID).toString() +"\""
					+",\"Manufacturer\":\""+Build.MANUFACTURER+"\""
					+",\"Model\":\""+Build.MODEL+"\""
					+",\"Board\":\""+Build.BOARD+"\""
					+",\"Desc\":\""+""+"\""
					+"}]"
					+",\"attributes\":{}"
					+",\"events\":[]"
					+",\"timers\":[{\"name\":\"nt1\",\"desc\":\"Android native time\",\"units\":\"sec\"}]"
					+",");

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// PrintWriter does not throw on write errors, so the catches above only cover opening
			// the file. Closing flushes the buffered header.
			if(out!=null)
				out.close();
		}
	}
}
