package com.quadatra.results;

public interface AsynchronousSensorResultInterface {
	/**
	 * One scalar reading per result, unlike the three-axis vector results.
	 */
	double GetValue();
	// Seconds since first sensor packet.
	double GetTime();
}
