/*
 * Callback invoked with each new ThreeAxisSensorResultInterface result.
 */
package com.quadatra.results;

public interface ThreeAxisSensorCallbackInterface {
	void SetNewSensorData(ThreeAxisSensorResultInterface result);

}
