/*
 * Connects the SDK to a motion engine over local sockets and routes its result stream to callback
 * objects. One shared instance picks a socket prefix and may start the embedded native library. It
 * then runs a FreeMotionDPacketParser on its own thread, and that thread hands each packet to
 * OnHasNewResultData. Each Request method builds a result object and goes through
 * RequestNewResult, which asks the request server for a result id and records it in the two static
 * maps. Every command goes out as a one-line exchange through a new FreeMotionDTcpParser, so
 * setSockPrefix must run, as the constructor does, before any request.
 */
package com.quadatra.ipc;

import android.util.Log;

import com.quadatra.jni.Native;
import com.quadatra.results.AsynchronousSensorCallbackInterface;
import com.quadatra.results.AttitudeCallbackInterface;
import com.quadatra.results.CalibrationCallbackInterface;
import com.quadatra.results.ContextCallbackInterface;
import com.quadatra.results.EventCallbackInterface;
import com.quadatra.results.LoggingStatsCallbackInterface;
import com.quadatra.results.PressureAltitudeCallbackInterface;
import com.quadatra.results.ResourceStatusCallbackInterface;
import com.quadatra.results.ResultTypeNames;
import com.quadatra.results.StepCallbackInterface;
import com.quadatra.results.ThreeAxisSensorCallbackInterface;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FreeMotionDIpcClient {
	
	private static final String TAG = "LIBFM-SDK";
	/**
	 * Prefix that actually connected, either sockPrefix or alternativePrefix; RequestNewResult
	 * reuses it when it restarts the results thread.
	 */
	private final String _socketNamePrefix;
    /**
     * Set once by createInstance; getInstance returns null until then.
     */
    private static FreeMotionDIpcClient _instance;
	/**
	 * Both this and _thread are null after stopResultsThread, and RequestNewResult takes a null
	 * _thread as the signal to connect a fresh parser and thread.
	 */
	private FreeMotionDPacketParser _resultsThread;
	private Thread _thread;
	
	/**
	 * Both maps are static and must stay in step. mResultIdMap maps the server-assigned result id
	 * to the object that receives its packets, and is also read by the results thread; mIdMap maps
	 * the result type string to that id.
	 */
	private static final Map<Integer, ResultInterface> mResultIdMap = new ConcurrentHashMap<Integer, ResultInterface>();
    private static final Map<String, Integer> mIdMap = new HashMap<String, Integer>();

    public static FreeMotionDIpcClient getInstance() {
        return _instance;
    }
    
    /**
     * Later calls return the existing instance and ignore their arguments. An IOException from the
     * constructor leaves _instance null, so a later call tries again.
     */
    public static FreeMotionDIpcClient createInstance(String pathToExternalStorage, String sockPrefix, String alternativePrefix) throws IOException {
    	if (_instance == null) {
    		_instance = new FreeMotionDIpcClient(pathToExternalStorage, sockPrefix, alternativePrefix);
    	}
    	return _instance;
    }
    
    /**
     * True only when the connected prefix is exactly "fm", the one prefix for which the
     * constructor does not start the embedded library up front.
     */
    public boolean hasDaemon() {
    	return _socketNamePrefix.equals("fm");
    }
    
	private FreeMotionDIpcClient(String pathToExternalStorage, String sockPrefix, String alternativePrefix) throws IOException {
		String prefix = "NOT_INITIALIZED";
		// With no fallback prefix and a prefix other than "fm", the native library is started
		// before the results socket is connected.
		if (alternativePrefix == null && !"fm".equals(sockPrefix))	// No daemon prefix: start the embedded library
			Native.getInstance().Startup(pathToExternalStorage, sockPrefix);		
		// The parser constructor throws IOException when the results socket cannot be reached; a
		// refused slot does not throw and leaves its STREAMID at -1.
		try {
			_resultsThread = new FreeMotionDPacketParser(this, sockPrefix);
			prefix = sockPrefix;
		} catch (IOException e) {
			// Without a fallback the failure propagates and no instance is created.
			if (alternativePrefix == null) {
				throw e;
			}
			Log.i( TAG, "Unable to get new instance for IPC client with prefix" + sockPrefix + "attempting alternate...");
			// The fallback path starts the native library with the alternative prefix and retries
			// once; a second IOException propagates to the caller.
			Native.getInstance().Startup(pathToExternalStorage, alternativePrefix);
			_resultsThread = new FreeMotionDPacketParser(this, alternativePrefix);
			prefix = alternativePrefix;
		}
		_socketNamePrefix = prefix;
		// Every FreeMotionDTcpParser run after this connects to "<prefix>.request.srv", so this
		// must come before any request is sent.
		FreeMotionDTcpParser.setSockPrefix(_socketNamePrefix);
		Log.i(TAG, "Using prefix " + prefix + " for socket connections");
	    
		// Start up results parser
		Log.e(TAG, "Starting up new results thread...");
		_thread = new Thread(_resultsThread);
		_thread.start();
		// Blocks until run() releases its startup permit, so _active is already set when the
		// constructor returns.
		_resultsThread.waitForStartup();
		Log.e(TAG, "Started");
	}
	
	/**
	 * stopthread closes the socket so the reader's blocking read fails and run() ends, and join
	 * waits for that. Any exception is ignored and both fields are cleared regardless, so the next
	 * RequestNewResult starts a new thread.
	 */
	private void stopResultsThread() {
    	// optional - stop the results thread
    	if (_resultsThread != null) {
    		try {
    			_resultsThread.stopthread();
    			_thread.join();
    		} catch (Exception e) {
    			// expected
    		}
    	}
    	_resultsThread = null;
    	_thread = null;
    	Log.i(TAG, "Stopped results thread");
	}
	
	/**
	 * Sends an unsubscribe for every known type, stops the results thread, then empties both maps.
	 */
	public void DisconnectResults() {
    	Log.i(TAG, "Disconnecting results...");
    	for (Map.Entry<String, Integer> entry : mIdMap.entrySet()) {
   			// Passing false keeps Disconnect from removing entries or stopping the thread while
   			// mIdMap is being iterated; the calls below do that afterwards.
   			Disconnect(entry.getKey(), false);
    	};
    	stopResultsThread();
    	mResultIdMap.clear();
    	mIdMap.clear();
    	Log.i(TAG, "Results disconnected.");
	}

	/**
	 * Called on the results thread for each packet. The subscription's result id picks the
	 * receiver from mResultIdMap, and packets for unknown ids are logged and dropped. The id is
	 * returned so the caller can name it in its error log.
	 */
	public int OnHasNewResultData(AbstractSubscriber subscription) {
		int resultid = subscription.getResultId();
		ResultInterface res = mResultIdMap.get(resultid);
		if (subscription != null && res != null) {
			res.SetResult(subscription);
		} else if (res == null) {
			Log.e(TAG, "ERROR: Unable to find result with id " + resultid);
		}

		return resultid;
	}

	/**
	 * Sends "version". A reply "success: 2.1" yields "2.1", and any failed request yields
	 * "unknown".
	 */
	public String GetLibFmVersion() {
		String result="unknown";
		FreeMotionDTcpParser tcpRequest = new FreeMotionDTcpParser();
		tcpRequest.setRequestTypeName("version");
		tcpRequest.run();
		if (tcpRequest.wasSuccessful()) {
			result = tcpRequest.get_responseData();
		}
		return result;
	}

	/**
	 * result is a result type string, the key of mIdMap. When remove is true, a successful
	 * unsubscribe also drops map entries and may stop the results thread.
	 */
	public void Disconnect(String result, boolean remove) {

		int resultid = -1;
		FreeMotionDTcpParser tcpRequest = new FreeMotionDTcpParser();
		if (mIdMap.containsKey(result)) {
			resultid = mIdMap.get(result);
			if (_resultsThread!=null) {
				// Sent as "unsubscribe <id> <stream id>". For an unknown type, or with no results
				// thread, the request never runs, so wasSuccessful stays false and the error
				// branch below logs it.
				tcpRequest.setRequestTypeName("unsubscribe " + resultid + " " + _resultsThread.STREAMID);
				tcpRequest.run();
			}
		}
		else {
			Log.e(TAG, "Unsubscribe to " + result + ": no such result found");
		}

		if (tcpRequest.wasSuccessful()) {
			result = tcpRequest.get_responseData();
			if (remove) {
				mIdMap.remove(result);
				if (resultid != -1) {
					mResultIdMap.remove(resultid);
				}
				// The results thread is stopped as soon as either map is empty.
				if (mIdMap.isEmpty() || mResultIdMap.isEmpty()) {
					Log.i(TAG, "No more results to be found.  Stopping results receipt thread...");
					stopResultsThread();
				}
			}
		}
		else {
			Log.e(TAG, "could not disconnect from UDP result");
		}
	}

    
	/**
	 * Uses the ATTITUDE type. Returns the result's id, or "" when RequestNewResult returns false.
	 */
	public String RequestAttitude(AttitudeCallbackInterface callback) {
		return RequestAttitude(callback, ResultTypeNames.AttitudeResultType.ATTITUDE);
	}

	public String RequestAttitude(AttitudeCallbackInterface callback, ResultTypeNames.AttitudeResultType method) {
		String status = "";
		AttitudeResult result = new AttitudeResult(callback, method);
		if (RequestNewResult(result))
			status = result.GetID();

		return status;
	}

    /**
     * Returns the result's id, or "-1" on failure; the Attitude, Calibration, Context, Step and
     * Event requests return "" instead.
     */
    public String RequestThreeAxisSensorData(ThreeAxisSensorCallbackInterface callback, ResultTypeNames.ThreeAxisSensorResultType type) {
    	String resultId="-1";
    	ThreeAxisSensorResult result = new ThreeAxisSensorResult(callback, type);
    	if (RequestNewResult(result))
    		resultId = result.GetID();
    	return resultId;
    }
   
    public String RequestAsynchronousSensorData(AsynchronousSensorCallbackInterface callback, ResultTypeNames.AsynchronousSensorResultType type) {
    	String resultId="-1";
    	AsynchronousSensorResult result = new AsynchronousSensorResult(callback, type);
    	if (RequestNewResult(result))
    		resultId = result.GetID();
    	return resultId;
    }

    public String RequestPressureAltitudeResult(PressureAltitudeCallbackInterface callback) {
    	String resultId = "-1";
    	PressureAltitudeResult result = new PressureAltitudeResult(callback);
    	
    	if (RequestNewResult(result))
    		resultId =  result.GetID();
    	return resultId;
    }
    
    /**
     * Returns false only when the results thread cannot be started or the result's id is null or
     * empty. Otherwise it returns true, even when the server request for a new id did not succeed.
     */
    private boolean RequestNewResult(ResultInterface result) {
    	String name = result.GetID();
    	String type = result.GetResultType();
    	Log.e(TAG, "Requesting " + name + " " + type);
    	int resultid;
    	// make sure we have an active listener to the results stream
    	if(_thread == null ) {
    		Log.e(TAG, "Starting up new results thread with prefix " + _socketNamePrefix + "...");
    		try {
    			_resultsThread = new FreeMotionDPacketParser(this, _socketNamePrefix);
    			_thread = new Thread(_resultsThread);
    			_thread.start();
    			_resultsThread.waitForStartup();
    		} catch (Exception e) {
    			Log.e(TAG, "Unable to connect to receive results data!");
    			return false;
    		}
    		Log.e(TAG, "Started.");
    		FreeMotionDIpcClient.getInstance().ResetAll();
    	}

    	if (name == null || name.equals("")) {
    		Log.e(TAG, "request result failed for " + name);
    		return false;
    	} 
    	else {
    		// Result ids are keyed by type, so only the first request of a type asks the server.
    		// It sends "result <type> <stream id>", and the reply data is the new id.
    		if (!mIdMap.containsKey(type)) { 
    			resultid = -1;
    			FreeMotionDTcpParser tcpRequest = new FreeMotionDTcpParser();
    			// Request the result stream ID 
    			tcpRequest.setRequestTypeName("result " + type + " " + _resultsThread.STREAMID);
    			tcpRequest.run();
    			
    			if (tcpRequest.wasSuccessful()) {
    				String resultIdImage = tcpRequest.get_responseData();
    				// Non-numeric reply data makes parseInt throw NumberFormatException, which
    				// reaches the caller.
    				resultid = Integer.parseInt(resultIdImage);
    				
    				// A negative id is thrown as an Error rather than reported through the return
    				// value.
    				if(resultid<0) {
    					Log.e(TAG, "Result request for " + name + " returned error.");
    					throw new Error("Error in response from result request");
    				}

    				if (result != null) {
    					mResultIdMap.put(resultid, result);
    				}
    				mIdMap.put(type, resultid);
    				Log.i(TAG, "Request success " + resultid + ":" + tcpRequest.wasSuccessful());
    			} else {
    				Log.e(TAG, "Result request for " + name + " was unsuccseful");
    			}
    		}	// End !contains
    		else if (result != null) {
    			// A second request for the same type keeps its id and hands its packets to the new result.
    			mResultIdMap.put(mIdMap.get(type), result);
    		}
    		return true;
    	}	// end if name null...else
    }
    
    public String RequestCalibration(CalibrationCallbackInterface callback, ResultTypeNames.CalibrationResultType type) {
    	CalibrationResult result = new CalibrationResult(callback, type);
    	if (RequestNewResult(result)) {
    		return result.GetID();
    	}
    	else {
    		return "";
    	}
    }
    
    public String RequestContext(ContextCallbackInterface callback, ResultTypeNames.ContextResultType method) {
    	ContextResult result = new ContextResult(callback, method);
    	if (RequestNewResult(result)) {
    		return result.GetID();
    	}
    	else {
    		return "";
    	}    	
    }
    
    public String RequestResourceStatus(ResourceStatusCallbackInterface callback) {
    	ResourceStatusResult result = new ResourceStatusResult(callback);
    	String resultId = "-1";
    	if (RequestNewResult(result))
    		resultId = result.GetID();
    	return resultId;
    }

    public String RequestStepData(StepCallbackInterface callback, ResultTypeNames.StepResultType type) {
    	StepResult result = new StepResult(callback, type);
    	if (RequestNewResult(result)) {
    		return result.GetID();
    	} else {
    		return "";
    	}
    }
    
    public String RequestEvent(EventCallbackInterface callback, ResultTypeNames.EventResultType type) {
    	EventResult result = new EventResult(callback, type);
    	if(RequestNewResult(result)) {
    		return result.GetID();
    	} else {
    		return "";
    	}
   
    }
    
    /**
     * Sends "policy-activate <argument>"; a failure is only logged.
     */
    private void ActivatePolicy(String turnOffGyro){
    	FreeMotionDTcpParser tcpRequest = new FreeMotionDTcpParser();
    	tcpRequest.setRequestTypeName("policy-activate " + turnOffGyro);
		tcpRequest.run();
		if (!tcpRequest.wasSuccessful()) {
			Log.i(TAG, "Could not activate policy " + turnOffGyro);
		}
    }
    
    /**
     * With no callback, only "logging-start <path>" is sent, and true is returned whatever the
     * reply. With a callback, the request also carries the stream id. The reply is then a result
     * id at which a LoggingStatsResult receives packets, recorded under the type "LOGGING_STATS".
     */
    public boolean StartLogging(String path, LoggingStatsCallbackInterface callback) {
    	if(callback == null) {
    		FreeMotionDTcpParser tcpRequest = new FreeMotionDTcpParser();
    		tcpRequest.setRequestTypeName("logging-start " + path);
    		tcpRequest.run();
    		return true;
    	} else {
    		String name = "log_status";
        	String type = "LOGGING_STATS";
        	Log.i(TAG, "Requesting " + name + " " + type);
        	LoggingStatsResult result = new LoggingStatsResult(callback);
        	int resultid;
        	// don't have to connect for logging since don't care about results
        	if (!mResultIdMap.containsKey(name)) { 
        		resultid = -1;
        		FreeMotionDTcpParser tcpRequest = new FreeMotionDTcpParser();
        		// Request the result stream ID 
        		int streamid = -1;
        		// No results thread is started for logging; without one the stream id sent is -1.
        		if (_resultsThread != null)
        			streamid = _resultsThread.STREAMID;
        		tcpRequest.setRequestTypeName("logging-start " + path + " " + streamid);
        		tcpRequest.run();
        		
        		if (tcpRequest.wasSuccessful()) {
        			String resultIdImage = tcpRequest.get_responseData();
        			resultid = Integer.parseInt(resultIdImage);
        			
        			if(resultid<0) {
        				Log.e(TAG, "Result request for " + name + " returned error.");
        				throw new Error("Error in response from result request");
        			}

        			if (result != null)
        				mResultIdMap.put(resultid, result);
        			mIdMap.put(type, resultid);
        			Log.i(TAG, "Request success " + resultid + ":" + tcpRequest.wasSuccessful());
        		} else {
        			Log.e(TAG, "Result request for " + name + " was unsuccessful");
        			return false;
        		}
        	}	// End !contains
    		return true;
    	}
    }
    
    public boolean PauseLogging()
    {
    	FreeMotionDTcpParser tcpRequest = new FreeMotionDTcpParser();
		tcpRequest.setRequestTypeName("logging-pause");
		tcpRequest.run();
		if (!tcpRequest.wasSuccessful()) {
			Log.i(TAG, "Failed to pause logging");
			return false;
		}
		return true;
    }
    
    /**
     * Shared offset set by the last successful ResumeLogging; a failed resume leaves it unchanged.
     */
    public static long loggingOffsetTimestampMillis = 0;
    public boolean ResumeLogging(String path)
    {
    	FreeMotionDTcpParser tcpRequest = new FreeMotionDTcpParser();
    	int streamid = -1;
    	if (_resultsThread != null)
    		streamid = _resultsThread.STREAMID;
		// Sends "logging-resume <path> <stream id>", using -1 when no results thread exists.
		tcpRequest.setRequestTypeName("logging-resume " + path + " " + streamid);
		tcpRequest.run();
		long offsetMillis = -1;
		if (tcpRequest.wasSuccessful()) {
			String offsetImage = tcpRequest.get_responseData();
			// BigDecimal accepts decimal replies, and longValue drops the fraction, so "1500.75"
			// becomes 1500. A non-numeric reply throws NumberFormatException.
			offsetMillis = new BigDecimal(offsetImage).longValue();
			
			// Negative offsets are clamped to 0, so the stored offset is never negative.
			if(offsetMillis<0) {
				offsetMillis = 0;
			}
			if (offsetMillis>=0) {
				loggingOffsetTimestampMillis = offsetMillis;
				Log.i(TAG, "Request success " + offsetMillis + ":" + tcpRequest.wasSuccessful());
				return true;
			}
			else {
				Log.e(TAG, "Result request for logging returned error " + offsetImage);
				throw new Error("Error in response from result request");
			}
		} else {
			Log.i(TAG, "Failed to resume logging");
			return false;
		}

    }
    /**
     * Sends "logging-log-json 1 <json>" or "logging-log-json 0 <json>" depending on use_timestamp;
     * the whole command travels as the single line FreeMotionDTcpParser writes.
     */
    public void logJsonString(boolean use_timestamp, String json)
    {
    	FreeMotionDTcpParser tcpRequest = new FreeMotionDTcpParser();
		tcpRequest.setRequestTypeName("logging-log-json " + (use_timestamp ? 1 : 0) + " " + json);
		tcpRequest.run();
		if (!tcpRequest.wasSuccessful()) {
			Log.i(TAG, "Failed to log json string");
		}
    }
    // Fully expanded form requires that the caller specify a name and the json to log.  That data is reformatted
    // before sending to avoid additional escape characters and spaces.
    public void logJsonStringWithoutTimestamp(String name, String json)
    {
    	// With name "tap" and json { "x": 1 }, this sends "tap":{"x":1}. Spaces inside string
    	// values are removed as well.
    	String event = ("\"" + name + "\":" + json);
    	logJsonString(false, event.replaceAll("\\s", "")); // Clean out all whitespace
    }
    public void logJsonStringWithTimestamp(String name, String json)
    {
    	String event = ("\"" + name + "\":" + json);
    	logJsonString(true, event.replaceAll("\\s", "")); // Clean out all whitespace
    }	
    public void StopLogging()
    {
    	FreeMotionDTcpParser tcpRequest = new FreeMotionDTcpParser();
		tcpRequest.setRequestTypeName("logging-stop");
		tcpRequest.run();
		if (!tcpRequest.wasSuccessful()) {
			Log.i(TAG, "Failed to stop logging output");
		}
    }
    
    /**
     * Sends "reset"; RequestNewResult calls this right after it restarts the results thread.
     */
    public boolean ResetAll()
    {
    	FreeMotionDTcpParser tcpRequest = new FreeMotionDTcpParser();
		tcpRequest.setRequestTypeName("reset");
		tcpRequest.run();
		if (!tcpRequest.wasSuccessful()) {
			Log.i(TAG, "Failed to reset");
			return false;
		}
		return true;
    }
    
    /**
     * Sends "systemevent <eventname>" and returns whether the reply parsed as a success.
     */
    public boolean SetSystemEvent(String eventname)
    {
    	FreeMotionDTcpParser tcpRequest = new FreeMotionDTcpParser();
		tcpRequest.setRequestTypeName("systemevent "+eventname);
		tcpRequest.run();
		if (!tcpRequest.wasSuccessful()) {
			Log.i(TAG,"Failed to set system event");
			return false;
		}
		return true;	
    }
}
