/*
 * Stand-in for the host: Robolectric's LocationManager shadow refuses the GpsStatus calls above
 * API 30, where a device still allows them to an app that targets 30. This shadow keeps GpsStatus
 * listeners, tells them of each simulated GnssStatus, and answers getGpsStatus with the satellites
 * last simulated.
 */
package com.quadatra.stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {

	private final Set<GpsStatus.Listener> gpsStatusListeners = new CopyOnWriteArraySet<>();
	private volatile GnssStatus lastStatus = new GnssStatus.Builder().build();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return GpsStatus.create(lastStatus, 0);
	}

	@Override
	public void simulateGnssStatus(GnssStatus status) {
		super.simulateGnssStatus(status);
		lastStatus = status;
		for (GpsStatus.Listener listener : gpsStatusListeners) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}
}
