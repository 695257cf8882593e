/*
 * One step result: step length, total, up, down, level and segment counts as doubles, step
 * frequency, time, and StepResultType category.
 */
package com.quadatra.results;

public interface StepResultInterface {
	
	double GetStepLength(); 
	double GetNumStepsTotal();
	double GetNumStepsDown();
	double GetNumStepsUp();
	double GetNumStepsLevel();
	double GetNumStepsSegment();
	double GetStepFrequency();
	double GetStepTime();
	ResultTypeNames.StepResultType GetStepCategory();

}
