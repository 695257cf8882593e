package com.quadatra.results;

public interface PressureAltitudeResultInterface {
	/**
	 * Return pressure result in hecto-Pascals.
	 */
	float GetPressureInHectoPascal();
	
	/**
	 * Return altitude in meters.
	 */
	float GetAltitudeInMeters();
	/**
	 * @return quality value of pressure result between 0.0 (worst) and 
	 * 1.0 (best).
	 */
	float GetQuality();

	/**
	 * Return timestamp of pressure result, in seconds since the start of
	 * the program.
	 */
	double GetTime();
}
