package com.quadatra.results;

public interface AttitudeResultInterface {
	// returns quaternion of attitude (convention is qw, then (qx,qy,qz) axis vector
	double[] GetQuaternion(); // qw, qx, qy, qz
	/**
	 * Same four-element layout as GetQuaternion: scalar part first, then axis.
	 */
	double[] GetQuaternionError(); // qw, qx, qy, qz
	double[] GetEuler321Degrees();
	double[] GetOrientationDegrees();
	double[] GetOrientation();
	double[] GetAugOrientationDegrees();
}
