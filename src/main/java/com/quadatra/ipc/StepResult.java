/*
 * Decodes a step record from a subscriber and delivers it to an optional callback as a private
 * value object. Each instance is created for one step category. The category's name, taken from a
 * static lookup table, becomes both the id and the type, and the category is copied into every
 * decoded result. SetResult reads the record fields in a fixed order and passes them by position
 * to the value object's constructor.
 */
package com.quadatra.ipc;

import com.quadatra.results.ResultTypeNames.StepResultType;
import com.quadatra.results.StepCallbackInterface;
import com.quadatra.results.StepResultInterface;

import java.util.HashMap;

public class StepResult extends Result  {
	private StepCallbackInterface _callback;
	private StepResultType _enumtype;
	/**
	 * Only two categories have names, so building with any other category leaves the id and type
	 * null.
	 */
	private static HashMap<StepResultType, String> names = new HashMap<>();

	static {
		names.put(StepResultType.STEP_DATA, "STEP_DATA");
		names.put(StepResultType.EMBEDDED_STEP_DATA_SENSITIVE, "EMBEDDED_STEP_DATA_SENSITIVE");
	}

	public StepResult(StepCallbackInterface callback, StepResultType type) {
		super(names.get(type), names.get(type));
		_callback = callback;
		_enumtype = type;
	}

	/**
	 * Equivalent to passing STEP_DATA to the other constructor.
	 */
	public StepResult(StepCallbackInterface callback) {
		super("STEP_DATA", "STEP_DATA");
		_callback = callback;
		_enumtype = StepResultType.STEP_DATA;
	}

	public void SetResult(AbstractSubscriber subscription) {

		// skip the timestamp
		subscription.getDouble();
		// Layout after the skipped timestamp: start and stop times as doubles, then length and
		// frequency as floats widened to double, then five short counts widened to int. Reading in
		// another order shifts every later field.
		double stepStartTime = subscription.getDouble();
		double stepStopTime = subscription.getDouble();
		double stepLength = subscription.getFloat();
		double stepFrequency = subscription.getFloat();
		int numStepsTotal = subscription.getShort();
		int numStepsSinceWalking = subscription.getShort();
		int numStepsUp = subscription.getShort();
		int numStepsDown = subscription.getShort();
		int numStepsLevel = subscription.getShort();
		MyStepResult result = new MyStepResult(stepStartTime, stepStopTime, stepLength, stepFrequency, numStepsTotal, numStepsSinceWalking,
				numStepsUp, numStepsDown, numStepsLevel, _enumtype);
		if (_callback != null) {
			_callback.SetNewStep(result);
		}
	}
	private class MyStepResult implements StepResultInterface {
		public MyStepResult(double startTime, double stopTime, double stepLength, double stepFrequency, int numStepsTotal, int numStepsSinceWalking
				, int numStepsUp, int numStepsDown, int numStepsLevel, StepResultType enumtype) {
			_stepCategory = enumtype;
			// The steps-since-walking count is exposed through GetNumStepsSegment.
			_numStepsSegment = numStepsSinceWalking;
			_numStepsTotal = numStepsTotal;
			_numStepsUp = numStepsUp;
			_numStepsDown = numStepsDown;
			_numStepsLevel = numStepsLevel;
			_stepFreq = stepFrequency;
			_stepTime = startTime;
			_stepLength = stepLength;
			_stepStopTime = stopTime;
		}

		final double _stepLength;
		final int _numStepsTotal;
		final int _numStepsSegment;
		final int _numStepsUp;
		final int _numStepsDown;
		final int _numStepsLevel;
		final double _stepTime;
		final double _stepFreq;
		final double _stepStopTime;
		final StepResultType _stepCategory;



		@Override
		public double GetStepLength() {
			return _stepLength;
		}

		/**
		 * The integer counts are returned widened to double, so a total of 42 comes back as 42.0.
		 */
		@Override
		public double GetNumStepsTotal() {
			return _numStepsTotal;
		}

		@Override
		public double GetNumStepsSegment() {
			return _numStepsSegment;
		}

		@Override
		public double GetNumStepsUp() {
			return _numStepsUp;
		}

		@Override
		public double GetNumStepsDown() {
			return _numStepsDown;
		}

		@Override
		public double GetNumStepsLevel() {
			return _numStepsLevel;
		}

		@Override
		public double GetStepFrequency() {
			return _stepFreq;
		}

		@Override
		public double GetStepTime() {
			return _stepTime;
		}

		@Override
		public StepResultType GetStepCategory() { return  _stepCategory; }
	}

}
