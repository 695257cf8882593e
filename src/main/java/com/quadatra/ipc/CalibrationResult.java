/*
 * Decodes a calibration message into an offset vector, a 3x3 matrix, a quality vector and a
 * calibration level, and hands the result to a registered callback. The constructor takes the
 * superclass name from a static type-to-string map and picks a log name by type. SetResult reads,
 * in order, a timestamp, up to 15 floats and an optional short. It then wraps them in a CalResult,
 * which reads the enclosing object's type and log name whenever they are queried.
 */
package com.quadatra.ipc;

import android.util.Log;

import com.quadatra.results.CalibrationCallbackInterface;
import com.quadatra.results.CalibrationResultInterface;
import com.quadatra.results.ResultTypeNames;

import java.util.HashMap;

public class CalibrationResult extends Result {

	private static final String TAG = "LIBFM-SDK";
	/**
	 * Written into the quality slots (indices 12 to 14) when the message ends after the twelve
	 * matrix and offset values.
	 */
	public final static double UNKNOWN_VALUE = -1.0;
	public final static int UNKNOWN_CALIBRATION_LEVEL = -1;
	
	CalibrationCallbackInterface _callback;
	ResultTypeNames.CalibrationResultType _enumtype;
	String _logname = "";
	/**
	 * A type missing from this map gives null for both superclass constructor arguments.
	 */
	private static HashMap<ResultTypeNames.CalibrationResultType, String> names = new HashMap<ResultTypeNames.CalibrationResultType, String>();
	static {
		names.put(ResultTypeNames.CalibrationResultType.ACCELEROMETER_CALIBRATION, "ACCCAL");
		names.put(ResultTypeNames.CalibrationResultType.MAGNETOMETER_CALIBRATION, "MAGCAL");
		names.put(ResultTypeNames.CalibrationResultType.GYROSCOPE_CALIBRATION, "GYROCAL");
	}   

	public CalibrationResult(CalibrationCallbackInterface callback, ResultTypeNames.CalibrationResultType type) {
		super(names.get(type), names.get(type));
    	_callback = callback;
    	_logname = "";
    	_enumtype = type;
    	// The default branch only logs, so _logname stays empty.
    	switch(type) {
    		case MAGNETOMETER_CALIBRATION:
    			_logname = "magcal1";
    			break;
    		case ACCELEROMETER_CALIBRATION:
    			_logname = "acccal1";
    			break;
    		case GYROSCOPE_CALIBRATION:
    			_logname = "gyrcal1";
    			break;
    		default:
    			Log.e(TAG,"unknown result request");
    	}
    }
	
	/**
	 * Non-static inner class, so GetType and GetLogName return the outer object's current fields
	 * rather than copies.
	 */
	private class CalResult implements CalibrationResultInterface 
	{
		final double[] _offset;
		final double[][] _skr;
		final double[] _quality;
		final int _calibrationLevel;
		
		 public CalResult(double[] calibrationDataIn, int calibrationLevel) {
			 _offset = new double[3];
			 _skr = new double[3][3];
			 _quality = new double[3];

			 assert(calibrationDataIn.length >= 15);
			 
			 // Input layout: indices 0 to 2 are the offset, 3 to 11 the matrix row by row, and 12
			 // to 14 the quality; for example, calibrationDataIn[7] becomes _skr[1][1].
			 for(int j = 0; j < 3; j++)
			 {
				 _offset[j] = calibrationDataIn[j];
		         _skr[0][j] = calibrationDataIn[j+3];
		         _skr[1][j] = calibrationDataIn[j+6];
		         _skr[2][j] = calibrationDataIn[j+9];
				 _quality[j] = calibrationDataIn[j+12];
			 }
			 
			 _calibrationLevel = calibrationLevel;
		 }
		 
        /**
         * These getters return the internal arrays directly, so a caller's changes show in later
         * calls.
         */
        public double[] GetOffset() {
			return _offset;
		}
		public double[][] GetSKRMatrix() {
			return _skr;
		}
		public double[] GetQuality() {
			return _quality;
		}
		public int GetCalibrationLevel() {
			return _calibrationLevel;
		}
		public ResultTypeNames.CalibrationResultType GetType() {
        	return _enumtype;
        }
        public String GetLogName() {
        	return _logname;
        }
	}

	@Override
	public void SetResult(AbstractSubscriber subscription){
        // Read only to move past the timestamp, so the floats that follow line up.
        @SuppressWarnings("unused")
        final double timestamp = subscription.getDouble();
        double[] dbldata = new double[15];
    	for (int i = 0; i < dbldata.length; i++) {
    		if (!subscription.isExhausted()) {
    			dbldata[i] = subscription.getFloat();
    		}
    		else {
    			// Running out before index 12 logs and stops, leaving the rest at 0.0; running out
    			// at 12 to 14 fills UNKNOWN_VALUE and continues, so 13 available floats give -1.0
    			// at indices 13 and 14.
    			if (i < 12) {
    				Log.e(TAG, "Unable to retrieve all values for SKOR. Exepcting at least 12 but got "+i+" items.");
		        	break;
    			}
    			else {
    				dbldata[i] = UNKNOWN_VALUE;
    			}
    		}
    	}
    	
    	int calibrationLevel;
    	// The level is read only after the float loop, so it is taken from the position right
    	// after the last float consumed.
    	if (!subscription.isExhausted()) {
    		calibrationLevel = subscription.getShort();
    	}
    	else {
    		calibrationLevel = UNKNOWN_CALIBRATION_LEVEL;
    	}

    	CalResult res = new CalResult(dbldata, calibrationLevel);
		// With a null callback the decoded result is dropped.
		if ( _callback != null  ) _callback.SetNewCalibration(res);
	}

};
