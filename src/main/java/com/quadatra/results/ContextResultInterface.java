/*
 * Context result: state array, probabilities, and the most probable ContextState.
 */
package com.quadatra.results;

public interface ContextResultInterface {

	double[] GetContextArray();
	double[] GetContextProbs();
	String GetType();
	String GetLogName();
	ResultTypeNames.ContextState GetMostProbableState();
}
