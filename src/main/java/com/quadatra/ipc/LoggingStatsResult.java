/*
 * Decodes a logging-statistics record from a subscriber into a read-only result and passes it to
 * an optional callback. SetResult reads a timestamp and then two integer counts in a fixed order,
 * wraps them in a private value object and hands that object on.
 */
package com.quadatra.ipc;

import com.quadatra.results.LoggingStatsCallbackInterface;
import com.quadatra.results.LoggingStatsResultInterface;

public class LoggingStatsResult extends Result{
	LoggingStatsCallbackInterface _callback;
	public LoggingStatsResult ( LoggingStatsCallbackInterface callback ) {
		super ( "LOGGING_STATS" , "LOGGING_STATS" );
		_callback = callback ;
	}
	/**
	 * Read order must match the record layout: a double timestamp, then the logged-event count,
	 * then the missed-packet count. With no callback, the decoded record is dropped.
	 */
	public void SetResult(AbstractSubscriber subscription) {

		double timestamp = subscription.getDouble () ;
		int num_logged_events = subscription.getInt () ;
		int num_missed_packets = subscription.getInt () ;
		MyLoggingStatsResult result = new MyLoggingStatsResult ( timestamp , num_logged_events , num_missed_packets);
		if ( _callback != null ) {
			_callback.SetNewLoggingStats ( result );
		}
	}
	private class MyLoggingStatsResult implements LoggingStatsResultInterface {
		public MyLoggingStatsResult(double timestamp, int num_logged_events,int num_missed_packets) {
			_num_missed_packets = num_missed_packets;
			_num_logged_events = num_logged_events;
			_eventTime = timestamp;
		}
		final int _num_missed_packets;
		final int _num_logged_events;
		final double _eventTime;

		@Override
		public int GetNumLoggedEvents() {
			return _num_logged_events;
		}

		@Override
		public int GetNumMissedPackets() {
			return _num_missed_packets;
		}

		@Override
		public double GetEventTime() {
			return _eventTime;
		}
	}

}
