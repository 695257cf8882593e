package com.quadatra.results;

public interface PressureAltitudeCallbackInterface {
	/**
	 * Called whenever an asynchronous pressure/altitude result is produced
	 * @param result: pressure/altitude result
	 */
	void SetNewPressureAltitude( PressureAltitudeResultInterface result );
}
