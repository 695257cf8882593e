/*
 * Three-axis result: vector, noise, time, short name and ThreeAxisSensorResultType.
 */
package com.quadatra.results;

public interface ThreeAxisSensorResultInterface {
	double[] GetVec();
	double[] GetNoise();
	double GetTime();
	String GetShortName();
	
	ResultTypeNames.ThreeAxisSensorResultType GetResultType();
}
