/*
 * Decodes a pressure and altitude record from a subscriber and delivers it to an optional callback
 * as a read-only value object. SetResult reads a timestamp and three floats, then maps the floats
 * by position into altitude, pressure and quality.
 */
package com.quadatra.ipc;

import com.quadatra.results.PressureAltitudeCallbackInterface;
import com.quadatra.results.PressureAltitudeResultInterface;

public class PressureAltitudeResult extends Result {
	private PressureAltitudeCallbackInterface _callback;
	public PressureAltitudeResult(PressureAltitudeCallbackInterface callback) {
		super("PRESSURE_ALTITUDE", "PRESSURE_ALTITUDE");
		_callback = callback ;
	}
	public void SetResult(AbstractSubscriber subscriber) {

		double timestamp = subscriber.getDouble() ;
		float[] fltdata = new float[3] ;
		// The three floats arrive in altitude, pressure, quality order, so changing the array size
		// or the constructor argument order would misassign them.
		for ( int i = 0 ; i < fltdata.length ; i++ )
		{
			fltdata[i] = subscriber.getFloat() ;
		}
		MyPressureAltitudeResult res = new MyPressureAltitudeResult ( timestamp , fltdata[0] , fltdata[1] , fltdata[2] ) ;
		// With a null callback, the decoded record is discarded.
		if ( _callback != null ) {
			_callback.SetNewPressureAltitude(res);
		}
	}

	private class MyPressureAltitudeResult implements PressureAltitudeResultInterface {
		private float _altitude;
		private float _pressure;
		private float _quality;
		private double _time;
		public MyPressureAltitudeResult( double time , float altitude, float pressure, float quality) {
			_altitude = altitude;
			_pressure = pressure;
			_quality = quality;
			_time = time;
		}

		@Override
		public float GetAltitudeInMeters() {
			return _altitude;
		}

		@Override
		public float GetPressureInHectoPascal() {
			return _pressure;
		}

		@Override
		public float GetQuality() {
			return _quality;
		}

		@Override
		public double GetTime() {
			return _time;
		}
	}

}
