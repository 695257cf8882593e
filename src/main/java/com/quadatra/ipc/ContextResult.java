/*
 * Decodes context messages (carry, posture, transport or device motion) into two parallel arrays:
 * one indicator value per state and one probability per state. It passes these to a callback. The
 * constructor fixes _numTypes, the number of states for the type, and the log name; SetResult
 * reads a timestamp, then _numTypes floats for each array. MyContextResult copies both arrays
 * using the outer _numTypes. Its GetMostProbableState matches indicator positions to enum
 * constants in declaration order, ignoring the probability array.
 */
package com.quadatra.ipc;

import android.util.Log;

import com.quadatra.results.ContextCallbackInterface;
import com.quadatra.results.ContextResultInterface;
import com.quadatra.results.ResultTypeNames;
import com.quadatra.results.ResultTypeNames.CarryState;
import com.quadatra.results.ResultTypeNames.ContextResultType;
import com.quadatra.results.ResultTypeNames.ContextState;
import com.quadatra.results.ResultTypeNames.DeviceMotionState;
import com.quadatra.results.ResultTypeNames.PostureState;
import com.quadatra.results.ResultTypeNames.TransportState;

import java.util.HashMap;

public class ContextResult extends Result {

	private static final String TAG = "LIBFM-SDK";
	
	ContextCallbackInterface _callback;
	
	ResultTypeNames.ContextResultType _enumtype;

	String _logname = "";
	private static HashMap<ResultTypeNames.ContextResultType, String> names = new HashMap<ResultTypeNames.ContextResultType, String>();
	static {
		names.put(ResultTypeNames.ContextResultType.CARRY, "CONTEXT_CARRY");
		names.put(ResultTypeNames.ContextResultType.POSTURE, "CONTEXT_POSTURE");
		names.put(ResultTypeNames.ContextResultType.TRANSPORT, "CONTEXT_TRANSPORT");
		names.put(ResultTypeNames.ContextResultType.DEVICE_MOTION, "CONTEXT_DEVICE_MOTION");
	}
	
	/**
	 * Stays 1 if the type reaches the constructor's default branch.
	 */
	int _numTypes = 1;
	
	public ContextResult(ContextCallbackInterface callback, ResultTypeNames.ContextResultType type) {
		super(names.get(type), names.get(type));
    	_callback = callback;
    	_enumtype = type;
    	switch(type) {
		case CARRY:
			_logname = "carry";
			_numTypes = 5;
			break;
		case POSTURE:
			_logname = "posture";
			_numTypes = 5;
			break;
		case TRANSPORT:
			_logname = "transport";
			_numTypes = 11;
			break;
		case DEVICE_MOTION:
			_logname = "devmot";
			_numTypes = 5;
			break;
		default:
			Log.e(TAG,"Unknown result request");
		}
    }
	
    public void SetResult(AbstractSubscriber subscription){
        @SuppressWarnings("unused")
        final double timestamp = subscription.getDouble();
    	// Sized per instance; slots the message does not supply keep Java's default 0.0.
    	double[] contextarray =new double[_numTypes];
    	double[] probarray =new double[_numTypes];
    	// If the stream ends at index i, the loop logs and stops, so the remaining indicators are
    	// 0.0. The probability loop then finds the stream exhausted on its first pass and logs
    	// that it got 0 items.
    	for (int i = 0; i<_numTypes; i++) {
    		if(!subscription.isExhausted()){
    			contextarray[i] = subscription.getFloat();
    		}else{
    			Log.e(TAG, "Only got "+i+" items for context active array, but expecting "+_numTypes);
    			contextarray[i] = 0;
    			break;
    		}
    	}
    	for (int i = 0; i<_numTypes; i++) {
    		if(!subscription.isExhausted()){
    			probarray[i] = subscription.getFloat();
    		}else{
    			Log.e(TAG, "Only got "+i+" items for context prob array, but expecting "+_numTypes);
    			probarray[i] = 0;
    			break;
    		}
    	}

		MyContextResult res = new MyContextResult(contextarray,probarray,_enumtype);
		if ( _callback != null  ) _callback.SetNewContext(res);
 	}
    
    /**
     * Non-static so it can read the outer _numTypes, _logname and names map.
     */
    private class MyContextResult implements ContextResultInterface {
        double[] _contextarray;
        double[] _contextProbArray;
        private final ContextResultType _type;

        public MyContextResult(double[] contextarray, double[] probarray, ContextResultType type) {
        	_contextarray = new double[_numTypes];
        	_contextProbArray = new double[_numTypes];
       		// Checked only when assertions are enabled; the copy loop below reads _numTypes
       		// entries, so a shorter input array would overflow it, while SetResult always passes
       		// arrays of exactly that length.
       		assert(contextarray.length <= _numTypes);
        	for(int j = 0; j < _numTypes; j++){
        		_contextarray[j] = contextarray[j];
        		_contextProbArray[j] = probarray[j];
        	}
        	_type = type;
        }
        
        public double[] GetContextArray() {
        	return _contextarray;
        }
        
        public double[] GetContextProbs() {
        	return _contextProbArray;
        }

        /**
         * Returns the mapped name string, such as "CONTEXT_CARRY", not the enum value.
         */
        public String GetType() {
        	return names.get(_type);
        }
        
        public String GetLogName() {
        	return _logname;
        }
        
        /**
         * For each enum constant, in order, the next indicator slot is checked for exactly 1.0; a
         * later match replaces an earlier one, so the last 1.0 wins. Example: _numTypes 5 with
         * [0,0,1,0,0] gives the third constant.
         */
        public ContextState GetMostProbableState() {
        	ContextState result = null;
        	int cnt = 0;
        	if ( _type.equals(ContextResultType.TRANSPORT)) {
    	        for (TransportState st : TransportState.values()) {
    	        	// Reached only once all _numTypes slots are used, that is, for enum constants
    	        	// past that count. It yields UNKNOWN only if nothing matched. If the enum has
    	        	// no more constants than _numTypes, a no-match result stays null.
    	        	if (cnt == _numTypes ) {
    	        		if ( result == null )
    	        			result = TransportState.UNKNOWN;
    	        	}
    	        	else if (_contextarray[cnt++] == 1.0) {
                		result = st;
                	}
    	        }
    		}
        	else if ( _type.equals(ContextResultType.CARRY)) {
    	        for (CarryState st : CarryState.values()) {
    	        	if (cnt == _numTypes ) {
    	        		if ( result == null )
    	        			result = CarryState.UNKNOWN;
    	        	}
    	        	else if (_contextarray[cnt++] == 1.0) {
                		result = st;
                	}
    	        }
    		}
        	else if ( _type.equals(ContextResultType.POSTURE)) {
    	        for (PostureState st : PostureState.values()) {
    	        	if (cnt == _numTypes ) {
    	        		if ( result == null )
    	        			result = PostureState.UNKNOWN;
    	        	}
    	        	else if (_contextarray[cnt++] == 1.0) {
                		result = st;
                	}
    	        }
    		}
        	else if ( _type.equals(ContextResultType.DEVICE_MOTION)) {
	            for (DeviceMotionState st : DeviceMotionState.values()) {
    	        	if (cnt == _numTypes ) {
    	        		if ( result == null )
    	        			result = DeviceMotionState.UNKNOWN;
    	        	}
    	        	else if (_contextarray[cnt++] == 1.0) {
                		result = st;
                	}
    	        }
    		}
	        return result;
        }
    };
}
