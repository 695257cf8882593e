/*
 * Calibration result: SKR matrix and offset, tagged with CalibrationResultType and log name.
 */
package com.quadatra.results;

public interface CalibrationResultInterface {

	double[][] GetSKRMatrix();
	double[] GetOffset();

	ResultTypeNames.CalibrationResultType GetType();
	String GetLogName();

}
