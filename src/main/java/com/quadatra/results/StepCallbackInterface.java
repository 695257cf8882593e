/*
 * Callback invoked with each new StepResultInterface result.
 */
package com.quadatra.results;

public interface StepCallbackInterface {
	void SetNewStep(StepResultInterface result);
}
