package com.quadatra.results;

public interface LoggingStatsCallbackInterface {
	
	/**
	 * Called whenever logging statistics are received 
	 * @param result: the LoggingStats result
	 */
	void SetNewLoggingStats(LoggingStatsResultInterface result);

}
