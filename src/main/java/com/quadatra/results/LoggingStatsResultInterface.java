/*
 * Logging statistics: missed-packet count, logged-event count and event time.
 */
package com.quadatra.results;

public interface LoggingStatsResultInterface {
    int GetNumMissedPackets();
    int GetNumLoggedEvents();
    double GetEventTime();
}
