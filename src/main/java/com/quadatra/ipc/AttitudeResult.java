package com.quadatra.ipc;

import android.hardware.SensorManager;

import com.quadatra.results.AttitudeCallbackInterface;
import com.quadatra.results.AttitudeResultInterface;
import com.quadatra.results.ResultTypeNames;

public class AttitudeResult extends Result {

	AttitudeCallbackInterface _callback;
	String _ensembleid;
	/**
	 * The heading mode of GetAugOrientationDegrees and the tilt at which it is left, kept from one
	 * result to the next.
	 */
	boolean yHeadingMode = true;
	double leaveHM = Math.cos(55*Math.PI/180.0);

	private void Init(AttitudeCallbackInterface callback,
			ResultTypeNames.AttitudeResultType method) {
		_callback = callback;
		_ensembleid = "";
		if (method != null) // always has to be defined
			_ensembleid = method.name();
	}

	public AttitudeResult(AttitudeCallbackInterface callback,
			ResultTypeNames.AttitudeResultType method) {
		// method must not be null, because method.name() is evaluated before Init runs.
		super("ATTITUDE", method.name());
		Init(callback, method);

	}

	@Override
	public String GetOptionalEnsembleId() {
		return _ensembleid;
	}

	@Override
	public void SetResult(AbstractSubscriber subscription) {
		// The payload is a double timestamp, four floats of quaternion with the scalar at index 0,
		// then the heading and vertical error floats: 32 bytes in all.
		double timestamp = subscription.getDouble();
		double[] dbldata = new double[4];
		for (int i = 0; i < dbldata.length; i++) {
			dbldata[i] = subscription.getFloat();
		}
		double headingError = subscription.getFloat();
		double verticalError = subscription.getFloat();

		AttitudeResultInterface res = new MyAttitudeResult(timestamp, dbldata,
				headingError, verticalError);
		if (_callback != null)
			_callback.SetNewAttitude(res);
	}

	private class MyAttitudeResult implements AttitudeResultInterface {
		double time;
		double[] _quaternion = new double[4];
		double[] _quaternionErr = new double[2];

		public MyAttitudeResult(double timestamp, double[] quaternion,
				double headingErr, double verticalErr) {
			time = timestamp;
			for (int j = 0; j < 4; j++)
				_quaternion[j] = quaternion[j];
			_quaternionErr[0] = headingErr;
			_quaternionErr[1] = verticalErr;
		}

		@Override
		public double[] GetQuaternion() {
			return _quaternion;
		}

		@Override
		public double[] GetQuaternionError() {
			return _quaternionErr;
		}

		@Override
		public double[] GetEuler321Degrees() {
			double[] e = new double[3];

			// Yaw of a 3-2-1 sequence, computed from the quaternion. The formulas assume a unit
			// quaternion.
			e[0] = Math.atan2(2 * (_quaternion[1] * _quaternion[2] + _quaternion[0] * _quaternion[3]),
					_quaternion[0] * _quaternion[0] + _quaternion[1] * _quaternion[1] - _quaternion[2] * _quaternion[2] - _quaternion[3]
							* _quaternion[3]);

			// Math.asin returns NaN if rounding pushes its argument past ±1.
			e[1] = Math.asin(-2 * (_quaternion[1] * _quaternion[3] - _quaternion[0] * _quaternion[2]));

			e[2] = Math.atan2(2 * (_quaternion[2] * _quaternion[3] + _quaternion[0] * _quaternion[1]),
					_quaternion[0] * _quaternion[0] - _quaternion[1] * _quaternion[1] - _quaternion[2] * _quaternion[2] + _quaternion[3]
							* _quaternion[3]);

			for (int j = 0; j < 3; j++)
				e[j] = e[j] * 180 / Math.PI;
			
			// atan2 gives (-180, 180]; this maps yaw to [0, 360), e.g. -90 becomes 270.
			e[0] = (e[0] + 360) % 360;

			return e;
		}

		@Override
		public double[] GetOrientation(){ // returns (heading, pitch, roll) in radians
	        float[] attitude = new float[3];
	        float[] RotationMat = new float[9];

			float[] quatvec = new float[3];
			quatvec[0] = (float)_quaternion[1];
			quatvec[1] = (float)_quaternion[2];
			quatvec[2] = (float)_quaternion[3];
			// getRotationMatrixFromVector derives a non-negative scalar from the three vector
			// parts. Because q and -q are the same rotation, negating keeps the rotation
			// unchanged.
			if(_quaternion[0]<0){ // keep the scalar part non-negative
				quatvec[0] = -quatvec[0];
				quatvec[1] = -quatvec[1];
				quatvec[2] = -quatvec[2];
			}

	        SensorManager.getRotationMatrixFromVector(RotationMat,quatvec);
	    	SensorManager.getOrientation(RotationMat, attitude);
	    		    	
	    	double[] euler = new double[3];
	    	euler[0] = attitude[0]; //rotation about -z axis ie heading -pi..pi
	    	euler[1] = attitude[1]; //rotation about x axis ie pitch
	    	euler[2] = attitude[2]; //rotation about y axis ie roll

	    	return euler;
		}
		
		@Override
		public double[] GetOrientationDegrees(){ 
			// returns (heading, pitch, roll) in degrees
	    	
	    	double[] euler = GetOrientation();
	    	
	    	euler[0] = Math.toDegrees(euler[0]); //rotation about -z axis ie heading -180..180
	    	euler[1] = Math.toDegrees(euler[1]); //rotation about x axis ie pitch
	    	euler[2] = Math.toDegrees(euler[2]); //rotation about y axis ie roll

	    	return euler;
		}

		/**
		 * Returns heading, pitch and roll in degrees. When the device is tilted
		 * far from flat, the heading is measured from the x axis instead.
		 * @return double[]{heading [0..360), pitch, roll}
		 */
		@Override
		public double[] GetAugOrientationDegrees(){

	    	double[] euler = GetOrientationDegrees();

	    	final double COS_55_DEG = Math.cos(55*Math.PI/180.0); // 0.573
	    	final double COS_35_DEG = Math.cos(35*Math.PI/180.0); // 0.819

	    	// 1 - 2x² - 2y² is the z-z term of the rotation matrix, the cosine of the angle
	    	// between device z and vertical: 1 flat face up, -1 face down.
	    	double testZmode = 1.0f - 2*_quaternion[1]*_quaternion[1] - 2*_quaternion[2]*_quaternion[2];

			// At or below cos 55° ≈ 0.574, i.e. tilted between 55° and 125° from flat, the heading
			// switches to the x axis. For example, a 60° tilt gives 0.5, so the x axis is used. It
			// switches back at or above cos 35° ≈ 0.819.
			if (yHeadingMode && (Math.abs(testZmode) <= leaveHM)){
				yHeadingMode = false;
				leaveHM = COS_35_DEG;
			}else if (!yHeadingMode && (Math.abs(testZmode) >= leaveHM)){
				yHeadingMode = true;
				leaveHM = COS_55_DEG;
			}

			if (!yHeadingMode){	// transition to an azimuth measured from ox
				// nb, is (180+thetaFromOy) instead of (thetaFromOy) because of sign convention of quaternion!
				euler[0] = 180+Math.toDegrees(Math.atan2( 
						1*_quaternion[1]*_quaternion[3] + 1*_quaternion[0]*_quaternion[2],
						1*_quaternion[2]*_quaternion[3] - 1*_quaternion[0]*_quaternion[1]
				)); 
			}
			// 180 plus atan2 lies in (0, 360], and the earlier heading lies in [-180, 180]. These
			// two lines bring both into [0, 360).
			if (euler[0]>=360) euler[0]-=360;
			if (euler[0]<0) euler[0]+=360;

	    	return euler;
		}

	}

}
