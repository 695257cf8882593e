/*
 * Event result: category enum, integer event type, probability and time.
 */
package com.quadatra.results;

public interface EventResultInterface {

	ResultTypeNames.EventResultType GetEventCategory();
	int GetEventType();
	double GetEventProb();
	double GetEventTime();
}
