/*
 * Wraps LocationManager for a single app-wide listener held in static fields. registerLocation
 * checks the listener and the permission, drops any earlier registration, picks a provider and
 * hands over the last known fix synchronously. It then forwards updates and status changes to the
 * caller's listener, but not provider enable or disable events. unRegisterLocation clears the
 * static state and can be called when nothing is registered.
 */
package com.talnetec.ixvaren.util.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * Location updates for the web pages' getLocation: one listener at a time, registered with
 * registerLocation and removed with unRegisterLocation. The last known fix is handed over first.
 */
public class RxLocationTool {

	private static LocationManager locationManager;
	private static LocationListener locationListener;

	/** True when the GPS or the network provider is switched on. */
	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Checks only whether a provider is switched on, not the location permission.
		return lm != null && (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
	}

	/**
	 * @param minTime     minimum time between updates, ms
	 * @param minDistance minimum distance between updates, m
	 * @return false when no provider is on or the location permission is missing
	 */
	public static boolean registerLocation(Context context, long minTime, long minDistance,
										   final OnLocationChangeListener listener) {
		if (listener == null) {
			return false;
		}
		// Either the fine or the coarse permission is enough to go on.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		// The previous listener is removed before a new one is set up, so a second call replaces
		// the first instead of adding to it. The earlier listener is removed even if this call
		// fails further down.
		unRegisterLocation();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return false;
		}
		// Network is preferred over GPS when both are enabled.
		String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
				? LocationManager.NETWORK_PROVIDER
				: ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				? LocationManager.GPS_PROVIDER : null;
		// Reached when the network provider is off and GPS is either off or usable only with the
		// fine permission, which isn't held. locationManager is cleared so unRegisterLocation has
		// nothing to remove.
		if (provider == null) {
			locationManager = null;
			return false;
		}
		// The cached fix is delivered before updates are requested, so a position reaches the
		// caller at once.
		Location last = locationManager.getLastKnownLocation(provider);
		if (last != null) {
			listener.getLastKnownLocation(last);
		}
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				listener.onStatusChanged(provider, status, extras);
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		// Without a Looper argument, updates arrive on the calling thread's Looper, so this call
		// needs a thread that has one, such as the main thread.
		locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
		return true;
	}

	public static void unRegisterLocation() {
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		locationManager = null;
		locationListener = null;
	}

	public interface OnLocationChangeListener {
		void getLastKnownLocation(Location location);

		void onLocationChanged(Location location);

		void onStatusChanged(String provider, int status, Bundle extras);
	}
}
