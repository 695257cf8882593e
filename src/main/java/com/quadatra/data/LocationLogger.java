/*
 * Registers location and GPS-status listeners as soon as it is built, and writes each location fix
 * as a JSON event through Logger.logJsonString. The event's name is the fix's provider, and its
 * properties hold latitude, longitude and accuracy. Fixes from "gps" also carry altitude, bearing,
 * fix time and the latest satellite count, which the status listener stores in a shared static
 * field. Active mode asks for network and GPS updates every half second, while passive mode
 * listens passively every five minutes, both with a half-meter minimum distance. Stop must be
 * called to unregister both listeners.
 */
package com.quadatra.data;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class LocationLogger {

	Context myContext;
	private static final long REFRESH_LOCATION_MILLIS = 1000 * 60 * 5; // 5 min
	private static final long REFRESH_LOCATION_MILLIS_SHORT = 500; // halfsec
	private static final float REFRESH_LOCATION_METERS = 0.5f; // meter
	private final boolean activeLog;

	LocationManager mLocationManager;
	Location mLocation;

	LocationLogger(Context context, boolean activeLog) {
		myContext = context;
		this.activeLog = activeLog;
		// Both listener fields are set by their initializers before this body runs, so they exist
		// when initGps registers them; activeLog is assigned first because initGps picks the
		// providers from it.
		initGps();
	}

	/**
	 * mLocationManager is set in initGps during construction, so it is non-null here; after this
	 * call the instance logs nothing more.
	 */
	void Stop() {
		mLocationManager.removeUpdates(locationListener);
		mLocationManager.removeGpsStatusListener(gpsStatusListener);
	}

	LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {

			if (location == null)
				return;

			try {
				JSONObject locEvent = new JSONObject();
				JSONObject properties = new JSONObject();
				properties.put("lat", location.getLatitude());
				properties.put("lng", location.getLongitude());
				properties.put("accy", location.getAccuracy());
				// "gps" matches LocationManager.GPS_PROVIDER; fixes from other providers get only
				// position and accuracy.
				if (location.getProvider().equals("gps")) { 
					properties.put("alt", location.getAltitude());
					properties.put("bear", location.getBearing());
					properties.put("gtime",location.getTime());
					properties.put("nsat", num_sats);
				}
				locEvent.put("properties", properties);
				locEvent.put("name", location.getProvider());

				Logger.logJsonString(locEvent.toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Static, so it is shared by every instance: it holds the count from the most recent satellite
	 * status event and stays 0 until one arrives.
	 */
	private static int num_sats;
	GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

		@Override
		public void onGpsStatusChanged(int event) {
			if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
				GpsStatus status = mLocationManager.getGpsStatus(null);
				Iterable<GpsSatellite> sats = status.getSatellites();
				Iterator<GpsSatellite> sats_iter = sats.iterator();
				// Counts every satellite the status lists, whether or not it was used in the fix.
				int count = 0;
				while (sats_iter.hasNext()) {
					sats_iter.next();
					count++;
				}
				num_sats = count;
			}

		}
	};

	void initGps() {

		// Acquire a reference to the system Location Manager
		mLocationManager = (LocationManager) myContext
				.getSystemService(Context.LOCATION_SERVICE);

		if (activeLog) {
			// Register the listener with the Location Manager to receive
			// location updates
			mLocationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, REFRESH_LOCATION_MILLIS_SHORT,
					REFRESH_LOCATION_METERS, locationListener);

			mLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, REFRESH_LOCATION_MILLIS_SHORT,
					REFRESH_LOCATION_METERS, locationListener);
		} else {
			mLocationManager.requestLocationUpdates(
					LocationManager.PASSIVE_PROVIDER, REFRESH_LOCATION_MILLIS,
					REFRESH_LOCATION_METERS, locationListener);

		}

		mLocationManager.addGpsStatusListener(gpsStatusListener);
	}
}
