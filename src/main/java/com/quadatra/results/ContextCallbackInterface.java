/*
 * Callback invoked with each new ContextResultInterface result.
 */
package com.quadatra.results;

public interface ContextCallbackInterface {
	void SetNewContext(ContextResultInterface result);
}
