/*
 * Callback invoked with each new AttitudeResultInterface result.
 */
package com.quadatra.results;

public interface AttitudeCallbackInterface {
	void SetNewAttitude(AttitudeResultInterface result);
}
