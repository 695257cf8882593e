package com.quadatra.results;

public interface CalibrationCallbackInterface {
	/**
	 * Called whenever an asynchronous calibration result is produced 
	 * @param result: the new calibration result
	 */
	void SetNewCalibration(CalibrationResultInterface result);
}
