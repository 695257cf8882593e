package com.quadatra;

import android.util.Log;

import com.quadatra.ipc.FreeMotionDIpcClient;
import com.quadatra.results.AttitudeCallbackInterface;
import com.quadatra.results.CalibrationCallbackInterface;
import com.quadatra.results.ContextCallbackInterface;
import com.quadatra.results.EventCallbackInterface;
import com.quadatra.results.PressureAltitudeCallbackInterface;
import com.quadatra.results.ResourceStatusCallbackInterface;
import com.quadatra.results.ResultTypeNames;
import com.quadatra.results.StepCallbackInterface;

/**
 * Maintain control for FreeMotion.
 * <p>
 * On loading this class FreeMotion is started through the IPC client,
 * using the running service if available.
 */
public class FreeMotion {

	private static boolean started=false;
	private static FreeMotionDIpcClient _ipcClient;
	
	/**
	 * Set true before the static call so Startup takes the service branch (prefix "fm", no libfm
	 * prefix). Afterwards it stays true only if that client was created.
	 */
	private static boolean startedFm = false;
	static {
		startedFm = true;
		Startup("");
		startedFm = started;
	}

	public static void Startup(String pathToExternalStorage){
		Startup(pathToExternalStorage, false);
	}
	
	public static boolean hasFreeMotion(){
		// Returns false, not an exception, when no client was created.
		return _ipcClient!=null ? _ipcClient.hasDaemon():false;
	}
	
	public static void Startup(String pathToExternalStorage, boolean forceUseLibFm){
		// The socket prefix differs per process, e.g. "libfm_1234" for pid 1234.
		String sockprefix = "libfm_"+android.os.Process.myPid(); // name to prepend to socket file if needed

		// A service client created at class load is dropped when libfm is forced, so the forced
		// branch below runs instead of the twice-called guard.
		if(startedFm && forceUseLibFm){
			_ipcClient = null;
			started = false;
			startedFm=false;
		}
		
		// if user forces use of libfm or if fmservice isn't running, use libfm
		if(started){
			// Any later call with a client already in place only logs, and the existing client is
			// kept.
			Log.e("LIBFM-SDK", "Attempt to call Startup twice on FreeMotion");
			return;
		}else if(forceUseLibFm){
			try{
				_ipcClient = FreeMotionDIpcClient.createInstance(pathToExternalStorage, sockprefix, null);
			}catch(Exception e){
				_ipcClient = null;
			} 
		} else if(startedFm){ // fmservice
			try{
				_ipcClient = FreeMotionDIpcClient.createInstance(pathToExternalStorage, "fm", null);
			}catch(Exception e){
				_ipcClient = null;
			} 
		} else { // fmservice isn't running, use libfm
			try{
				// Only this branch passes the per-process prefix as the third argument; the forced
				// branch passes it as the second.
				_ipcClient = FreeMotionDIpcClient.createInstance(pathToExternalStorage, "fm", sockprefix);
			}catch(Exception e){
				_ipcClient = null;
			} 			
		}
		
		if(_ipcClient != null){
			started = true;
		}else if(!startedFm){ // if not fmservice
			Log.e("LIBFM-SDK", "Failed to start FreeMotion!!!");
		}
	}
	
	/**
	 * provides the library version string
	 */
	public static String GetLibFmVersion(){
		// Every call from here on needs a client from Startup; with _ipcClient null it throws
		// NullPointerException.
		return _ipcClient.GetLibFmVersion();
	}
	
	/**
	 * Stops results from FreeMotion for the currently connected results.
	 */
	public static void DisconnectResults(){
		_ipcClient.DisconnectResults();
	}
	
	/**
	 * Request a result for attitude. Attitude provides the absolute
	 * orientation of the device in quaternion, plus quaternion error
	 * to describe the error in accuracy.
	 *
	 * @return The string result for review on result.
	 */
	public static String RequestAttitude(AttitudeCallbackInterface callback) {		
		return _ipcClient.RequestAttitude(callback);
	}

	public static String RequestAttitude(AttitudeCallbackInterface callback, ResultTypeNames.AttitudeResultType method) {		
		return _ipcClient.RequestAttitude(callback, method);
	}
	
	/**
	 * Request a result for pressure altitude.
	 *
	 * @return The string result for review on result.
	 */
	public static String RequestPressureAltitudeResult(PressureAltitudeCallbackInterface callback){
		return _ipcClient.RequestPressureAltitudeResult(callback);
	}

	/**
	 * Request the calibration result of the given type for the device.
	 *
	 * @return The string result for review on result.
	 */
	public static String RequestCalibration(CalibrationCallbackInterface callback, ResultTypeNames.CalibrationResultType type){
		return _ipcClient.RequestCalibration(callback, type);
	}

	public static String RequestContext(ContextCallbackInterface callback, ResultTypeNames.ContextResultType method) {		
		return _ipcClient.RequestContext(callback , method);
	}
	
	public static String RequestStepData(StepCallbackInterface callback){
		return _ipcClient.RequestStepData(callback , ResultTypeNames.StepResultType.STEP_DATA);
	}
	public static String RequestStepData(StepCallbackInterface callback, ResultTypeNames.StepResultType type){
		return _ipcClient.RequestStepData(callback , type);
	}
	
	public static String RequestResourceStatus(ResourceStatusCallbackInterface callback){
		return _ipcClient.RequestResourceStatus(callback);
	}
	
	public static String RequestEvent(EventCallbackInterface callback, ResultTypeNames.EventResultType type){
		return _ipcClient.RequestEvent(callback, type);
	}
}
