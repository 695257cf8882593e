/*
 * Turns one proximity or light sample into a time/value pair and passes it to the callback. The
 * constructor looks up the type's name in a static map and passes it as both Result arguments.
 */
package com.quadatra.ipc;

import com.quadatra.results.AsynchronousSensorCallbackInterface;
import com.quadatra.results.AsynchronousSensorResultInterface;
import com.quadatra.results.ResultTypeNames;

import java.util.HashMap;

public class AsynchronousSensorResult extends Result {

	AsynchronousSensorCallbackInterface _callback;

    private static HashMap<ResultTypeNames.AsynchronousSensorResultType,String> names = new HashMap<ResultTypeNames.AsynchronousSensorResultType,String>();
    static {
    	names.put(ResultTypeNames.AsynchronousSensorResultType.RAW_PROXIMITY, "RAW_PROXIMITY");
    	names.put(ResultTypeNames.AsynchronousSensorResultType.RAW_LIGHT, "RAW_LIGHT");
    }
	
	public AsynchronousSensorResult(AsynchronousSensorCallbackInterface callback, ResultTypeNames.AsynchronousSensorResultType method) {
		// HashMap.get returns null for a null type or one missing from the map, so both names
		// would be null.
		super(names.get(method), names.get(method));
		_callback = callback;
				
	}
	
	@Override
	public void SetResult(AbstractSubscriber subscription){
		double[] dbldata = new double[2];
		// Payload order is one double, which is skipped, then two floats: the first is the time
		// and the second the value, both widened to double. Each getter advances the shared
		// buffer, so these reads must stay in this order.
		subscription.getDouble(); // leading double is skipped
		dbldata[0] = subscription.getFloat();
		dbldata[1] = subscription.getFloat();
		AsynchronousSensorResultInterface res = new MyResult(dbldata[0], dbldata[1]);
		_callback.SetNewAsynchronousSensor(res);	
	}
	
	private class MyResult implements AsynchronousSensorResultInterface {

		private double _time;
		private double _value;
		
		public MyResult(double time, double value) {
			_time = time;
			_value = value;			
		}
		
		@Override
		public double GetValue() {
			return _value;
		}

		@Override
		public double GetTime() {
			return _time;
		}			
	}
}
