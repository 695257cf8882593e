/*
 * Holds string names for result streams and enums for typed categories. The context state enums
 * implement ContextState, so GetMostProbableState can return any one of them. The string codes and
 * the enum names do not always match, so code that converts between them must check each pair.
 */
package com.quadatra.results;

public class ResultTypeNames {
	/**
	 * ORIENTATION has a string name here but no member in AttitudeResultType.
	 */
	public static final String
		ATTITUDE = "ATTITUDE",
		ORIENTATION = "ORIENTATION",
		ECOMPASS = "ECOMPASS",
		GYROCOMPASS = "GYROCOMPASS",
		AGCOMPASS = "AGCOMPASS";

	public enum AttitudeResultType {
		ATTITUDE,
		GYROCOMPASS,
		ECOMPASS,
		AGCOMPASS
	}

	public static final String
		RAW_ACCELEROMETER = "RAW_ACCELEROMETER", 
		RAW_MAGNETOMETER = "RAW_MAGNETOMETER",
		CALIBRATED_ACCELEROMETER = "CALIBRATED_ACCELEROMETER",
		CALIBRATED_MAGNETOMETER = "CALIBRATED_MAGNETOMETER",
		RAW_GYROSCOPE = "RAW_GYROSCOPE",
		CALIBRATED_GYROSCOPE = "CALIBRATED_GYROSCOPE";

	/**
	 * These values are short codes such as "ACCCAL", not CalibrationResultType member names, so
	 * CalibrationResultType.valueOf("ACCCAL") throws IllegalArgumentException and an explicit
	 * mapping is needed.
	 */
	public static final String 
		ACCELEROMETER_CALIBRATION = "ACCCAL",
		MAGNETOMETER_CALIBRATION = "MAGCAL",
		GYROSCOPE_CALIBRATION = "GYROCAL";
	
	/**
	 * These values carry a "CONTEXT_" prefix that the ContextResultType members drop, for example
	 * "CONTEXT_CARRY" against CARRY.
	 */
	public static final String
		CARRY = "CONTEXT_CARRY",
		POSTURE = "CONTEXT_POSTURE",
		TRANSPORT = "CONTEXT_TRANSPORT",
		DEVICE_MOTION = "CONTEXT_DEVICE_MOTION";
	
	public static final String RESOURCE_STATUS = "RESOURCE_STATUS";
	public static final String STEP_DATA = "STEP_DATA";
	public static final String EMBEDDED_STEP_DATA_SENSITIVE = "EMBEDDED_STEP_DATA_SENSITIVE";
	/**
	 * The field is named LINEAR_ACCELERATION, but its value is "LINEAR_ACCELERATION_BODY_FRAME".
	 * ThreeAxisSensorResultType.valueOf on that value therefore fails, and the same holds for
	 * GRAVITY.
	 */
	public static final String LINEAR_ACCELERATION = "LINEAR_ACCELERATION_BODY_FRAME";
	public static final String GRAVITY = "GRAVITY_BODY_FRAME";
	public static final String VIRTUAL_GYRO = "VIRTUAL_GYRO";
	public static final String RAW_LIGHT = "RAW_LIGHT";
	public static final String RAW_PROXIMITY = "RAW_PROXIMITY";
	public static final String GESTURE_EVENT = "GESTURE_EVENT";
	public static final String SIGNIFICANT_MOTION = "SIGNIFICANT_MOTION";
	public static final String EMBEDDED_SIGNIFICANT_MOTION = "EMBEDDED_SIGNIFICANT_MOTION";
	public static final String PRESSURE_ALTITUDE = "PRESSURE_ALTITUDE";
	public static final String LOGGING_STATS = "LOGGING_STATS";

	public enum ContextResultType {
		CARRY, POSTURE, TRANSPORT, DEVICE_MOTION
	}
	
	/**
	 * A marker with no methods, so a single return type can hold a value from any of the four
	 * state enums. Callers tell them apart with instanceof.
	 */
	public interface ContextState {}
	
	/**
	 * The toString overrides give display labels, while UNKNOWN keeps its default "UNKNOWN". Use
	 * name() to match a constant and toString() to show it, for example WALKING.name() is
	 * "WALKING" and WALKING.toString() is "Walking".
	 */
	public enum PostureState implements ContextState {
		WALKING {
			public String toString() { return "Walking"; }
		},
		STANDING {
			public String toString() { return "Standing"; }
		},
		SITTING {
			public String toString() { return "Sitting"; }
		},
		JOGGING {
			public String toString() { return "Jogging"; }
		},
		RUNNING {
			public String toString() { return "Running"; }
		},		
		UNKNOWN
	}
	/**
	 * These posture codes have the same spelling as the PostureState members, so
	 * PostureState.valueOf(WALKING) returns PostureState.WALKING.
	 */
	public static final String 
		WALKING = "WALKING",
		STANDING = "STANDING",
		SITTING = "SITTING",
		JOGGING = "JOGGING",
		RUNNING = "RUNNING";
	
	public enum TransportState implements ContextState {
		IN_VEHICLE {
			public String toString() { return "In Vehicle"; }
		},
		RIDING_UP_ESCALATOR {
			public String toString() { return "Riding Up Escalator"; };
		},
		RIDING_DOWN_ESCALATOR {
			public String toString() { return "Riding Down Escalator"; };
		},
		ON_MOVING_WALKWAY {
			public String toString() { return "On Moving Walkway"; };
		},
		ON_TRAIN {
			public String toString() { return "On Train"; };
		},
		ON_AIRPLANE {
			public String toString() { return "On Airplane"; };
		},
		IN_MAGNETIC_ANOMALY {
			public String toString() { return "In Magnetic Anomaly"; };
		},
		GOING_UPSTAIRS {
			public String toString() { return "Going Upstairs"; };
		},
		GOING_DOWNSTAIRS {
			public String toString() { return "Going Downstairs"; };
		},
		RIDING_UP_ELEVATOR {
			public String toString() { return "Riding Up Elevator"; };
		},
		RIDING_DOWN_ELEVATOR {
			public String toString() { return "Riding Down Elevator"; };
		},
		UNKNOWN
	}
	/**
	 * These transport codes differ from the TransportState member names, for example "CAR" against
	 * IN_VEHICLE, so valueOf cannot convert them.
	 */
	public static final String
		CAR = "CAR",
		ESCALATOR_UP = "ESCALATOR_UP", 
		ESCALATOR_DOWN = "ESCALATOR_DOWN",
		MOVING_WALKWAY = "MOVING_WALKWAY", 
		TRAIN = "TRAIN", 
		AIRPLANE = "AIRPLANE",
		MAG_ANOMALY = "MAG_ANOMALY",
		UPSTAIRS = "UPSTAIRS",
		DOWNSTAIRS = "DOWNSTAIRS",
		ELEVATOR_UP = "ELEVATOR_UP",
		ELEVATOR_DOWN = "ELEVATOR_DOWN";
	
	public enum DeviceMotionState implements ContextState {
		STILL {
			public String toString() { return "Still"; }
		},
		ACCELERATING {
			public String toString() { return "Accelerating"; }
		},
		ROTATING {
			public String toString() { return "Rotating";}
		},
		TRANSLATING {
			public String toString() { return "Translating";}
		},
		FREEFALLING {
			public String toString() { return "In Freefall";}	
		},
		UNKNOWN
	} 
	/**
	 * There are codes for only four device motion states; ACCELERATING has no code here.
	 */
	public static final String
		STILL = "STILL",
		ROTATING = "ROTATING",
		TRANSLATING = "TRANSLATING",
		FREEFALLING = "FREEFALLING";
	
	/**
	 * Returned by ThreeAxisSensorResultInterface.GetResultType.
	 */
	public enum ThreeAxisSensorResultType {
		RAW_ACCELEROMETER,
		RAW_MAGNETOMETER,
		CALIBRATED_ACCELEROMETER,
		CALIBRATED_MAGNETOMETER,
		RAW_GYROSCOPE,
		CALIBRATED_GYROSCOPE,
		LINEAR_ACCELERATION,
		GRAVITY,
		VIRTUAL_GYRO
	}
	
	public enum AsynchronousSensorResultType {
		RAW_LIGHT, 
		RAW_PROXIMITY
	}
	
	/**
	 * Returned by CalibrationResultInterface.GetType.
	 */
	public enum CalibrationResultType {
		MAGNETOMETER_CALIBRATION,
		ACCELEROMETER_CALIBRATION,
		GYROSCOPE_CALIBRATION
	}
	
	/**
	 * The display labels can differ from the member names; IN_CONTAINER displays as "Stowed Away".
	 */
	public enum CarryState implements ContextState {
		IN_CONTAINER {
			public String toString() { return "Stowed Away"; }
		},
		IN_HAND {
			public String toString() { return "In Hand"; }
		},
		NOT_ON_PERSON {
			public String toString() { return "Not On Person"; }
		},
		IN_HAND_FRONT {
			public String toString() { return "In Hand Front"; }
		},
		IN_HAND_SIDE {
			public String toString() { return "In Hand Side"; }
		},
		UNKNOWN
	}
	
	/**
	 * Returned by EventResultInterface.GetEventCategory.
	 */
	public enum EventResultType {
		GESTURE_EVENT,
		SIGNIFICANT_MOTION,
		EMBEDDED_SIGNIFICANT_MOTION
	}
	
	/**
	 * Returned by StepResultInterface.GetStepCategory.
	 */
	public enum StepResultType {
		STEP_DATA,
		EMBEDDED_STEP_DATA_SENSITIVE
	}
}
