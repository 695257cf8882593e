/*
 * Decodes an event message, made of a timestamp, a probability and an integer event code, into an
 * immutable record tagged with the event category. It hands the record to a registered callback.
 * The constructor sets the superclass name from a static type-to-string map, so an unmapped type
 * passes null.
 */
package com.quadatra.ipc;

import com.quadatra.results.EventCallbackInterface;
import com.quadatra.results.EventResultInterface;
import com.quadatra.results.ResultTypeNames;

import java.util.HashMap;

public class EventResult extends Result {

	EventCallbackInterface _callback;
	ResultTypeNames.EventResultType _enumtype;
	private static HashMap<ResultTypeNames.EventResultType, String> names = new HashMap<ResultTypeNames.EventResultType, String>();
	static {
		names.put(ResultTypeNames.EventResultType.GESTURE_EVENT, "GESTURE_EVENT");
		names.put(ResultTypeNames.EventResultType.SIGNIFICANT_MOTION, "SIGNIFICANT_MOTION");
		names.put(ResultTypeNames.EventResultType.EMBEDDED_SIGNIFICANT_MOTION, "EMBEDDED_SIGNIFICANT_MOTION");
	}

    public EventResult(EventCallbackInterface callback, ResultTypeNames.EventResultType type) {
	    super(names.get(type),names.get(type));
    	_callback = callback;
    	_enumtype = type;
    }

    /**
     * Keeps its own copy of the category passed at creation instead of reading the outer _enumtype
     * later.
     */
    private class MyEventResult implements EventResultInterface {
    	final int _eventType;
    	final double _eventProb;
    	final double _eventTime;
    	final ResultTypeNames.EventResultType _eventCategory; 
    	
        public MyEventResult(double timestamp, double prob, int evtype, ResultTypeNames.EventResultType enumtype ) {
        	_eventCategory = enumtype;
        	_eventType = evtype;
        	_eventProb = prob;
        	_eventTime = timestamp;
        }
        public ResultTypeNames.EventResultType GetEventCategory() {
        	return _eventCategory;
        }
        public int GetEventType() {
        	return _eventType;
        }
        public double GetEventProb() {
        	return _eventProb;
        }
        public double GetEventTime() {
        	return _eventTime;
        }
    };
    public void SetResult(AbstractSubscriber subscription){
        // The read order (double, float, int) must match the message layout; reading out of order
        // would misalign every later field.
        final double timestamp = subscription.getDouble();
        // The float is widened to double for storage.
        final double prob = subscription.getFloat();
        final int evtype = subscription.getInt();
        
        MyEventResult result = new MyEventResult(timestamp,prob,evtype,_enumtype);
        // With a null callback the event is dropped.
        if ( _callback != null  ) _callback.SetNewEvent(result);
	}
}
