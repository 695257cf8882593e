package com.quadatra.results;

public interface EventCallbackInterface {
	/**
	 * Called whenever an asynchronous event result is produced 
	 * @param result: the new event result
	 */
	void SetNewEvent(EventResultInterface result);
}
