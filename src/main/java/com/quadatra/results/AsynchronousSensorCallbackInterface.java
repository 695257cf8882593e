/*
 * Callback invoked with each new asynchronous sensor result.
 */
package com.quadatra.results;

public interface AsynchronousSensorCallbackInterface {
	void SetNewAsynchronousSensor(AsynchronousSensorResultInterface result);

}
