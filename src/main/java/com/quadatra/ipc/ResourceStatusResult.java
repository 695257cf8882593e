/*
 * Decodes a resource status record, which carries an input code, an enabled or disabled event code
 * and a new sample rate, and forwards it to an optional callback. The raw integer codes are
 * translated into string constants inside the private result class.
 */
package com.quadatra.ipc;

import com.quadatra.results.ResourceStatusCallbackInterface;
import com.quadatra.results.ResourceStatusResultInterface;

public class ResourceStatusResult extends Result {
	
	private ResourceStatusCallbackInterface _callback;
	public ResourceStatusResult(ResourceStatusCallbackInterface callback) {
        super("RESOURCE_STATUS", "RESOURCE_STATUS");
        _callback = callback;
    }
	
	public void SetResult(AbstractSubscriber subscription) {

		// skip the timestamp
		subscription.getDouble();
		// After the skipped timestamp, the fields follow as the input code, the event code and a
		// float sample rate that is widened to double.
		int tempInputType = subscription.getInt();
		int tempEventType = subscription.getInt();
		double tempNewSampleRate = subscription.getFloat();
		MyResourceStatusResult res = new MyResourceStatusResult(tempInputType , tempEventType, tempNewSampleRate);
		if ( _callback != null ) {
			_callback.SetNewResourceStatus(res);
		}
	}
	
	private class MyResourceStatusResult implements ResourceStatusResultInterface {
		public MyResourceStatusResult(int inputtype, int eventType, double newsamplerate) {
			
			// Only code 1 counts as enabled; 0 or any other value, including unexpected ones, maps
			// to disabled.
			if (eventType == 1) {
                this._eventtype = EVENT_ENABLED;
            } else {
                this._eventtype = EVENT_DISABLED;
            }
			// 0 is the magnetometer, 1 the accelerometer, and 2 or any other value the gyroscope.
			if (inputtype == 0) {
				this._inputtype = INPUT_MAGNETOMETER;
			} else if (inputtype == 1) {
				this._inputtype = INPUT_ACCELEROMETER;
			} else {
				this._inputtype = INPUT_GYROSCOPE;
			}
			// The rate is stored as received, with no range check.
			this._newsamplerate = newsamplerate;
		}
		
		String _eventtype;
		String _inputtype;
		double _newsamplerate;

		
		
		@Override
		public String GetEventType() {
			return _eventtype;
		}

		@Override
		public String GetInputType() {
			return _inputtype;
		}

		@Override
		public double GetNewSampleRate() {
			return _newsamplerate;
		}
	}
	
}
