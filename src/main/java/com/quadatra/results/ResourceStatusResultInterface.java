/*
 * Describes a status change for one raw sensor input: which input changed, what kind of event it
 * was, and a new sample rate.
 */
package com.quadatra.results;

public interface ResourceStatusResultInterface {

	/**
	 * Interface fields are implicitly public static final, so every implementation shares these
	 * constants.
	 */
	final String INPUT_MAGNETOMETER = "RAW_MAGNETOMETER";
	final String INPUT_ACCELEROMETER = "RAW_ACCELEROMETER";
	final String INPUT_GYROSCOPE = "RAW_GYROSCOPE";
	
	final String EVENT_NOEVENT = "NOEVENT";
	final String EVENT_SAMPLERATECHANGE = "SAMPLERATECHANGE";
	final String EVENT_DISABLED = "DISABLED";
	final String EVENT_ENABLED = "ENABLED";		
	
	String GetInputType();
	String GetEventType();
	double GetNewSampleRate();

}
