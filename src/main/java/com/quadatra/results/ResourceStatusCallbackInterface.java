/*
 * Callback invoked with each new ResourceStatusResultInterface result.
 */
package com.quadatra.results;

public interface ResourceStatusCallbackInterface {
	void SetNewResourceStatus(ResourceStatusResultInterface result);

}
