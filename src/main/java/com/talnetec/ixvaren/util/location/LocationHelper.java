/*
 * Gets the device location through LocationManager, choosing the network provider over GPS among
 * the enabled providers. beginLocatioon must be called first: it records startTime, the manager
 * and the chosen provider, returns the provider's last known fix, and registers locationListener
 * for updates. It returns null when no provider is enabled or neither location permission is
 * granted. The listener only logs the first new fix with the time elapsed since startTime, then
 * unregisters itself, so that fix is never returned to the caller.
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

import com.talnetec.ixvaren.App;

import java.util.List;

public class LocationHelper {

    /**
     * Null when neither the network provider nor the GPS provider is enabled.
     */
    String provider;
    private LocationManager locationManager;
    private Context context;
    /**
     * Reference point for the elapsed milliseconds written in each log line.
     */
    long startTime;


    public LocationHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns the last known fix at once, which may be null or stale, and listens for updates
     * afterward until the next fix arrives.
     */
    public Location beginLocatioon() {
        startTime = System.currentTimeMillis();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        provider = judgeProvider(locationManager);


        if (provider != null) {
            // Returns null only when both permissions are denied; either one is enough to
            // continue.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            // Can be null or old if the provider has no cached fix. Updates are then requested
            // with a 200 ms minimum interval and a 0 m minimum distance.
            Location location = locationManager.getLastKnownLocation(provider);
            App.Logger.e("TekkmanBlade", "LOCATION= " + location
                    + "  耗时" + (System.currentTimeMillis() - startTime));

            //Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(provider, 200, 0, locationListener);
            return location;
        } else {
            App.Logger.e("TekkmanBlade", "没有位置服务" + "  耗时" + (System.currentTimeMillis() - startTime));
            return null;
        }
    }

    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Called when a new location is found by the selected provider.
            App.Logger.e("TekkmanBlade", "onLocationChanged  LOCATION= " + location
                    + "  耗时" + (System.currentTimeMillis() - startTime));
            // Unregistering after the first fix limits each beginLocatioon call to one logged
            // update; locationManager is already set because only beginLocatioon registers this
            // listener.
            locationManager.removeUpdates(this);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {

        }

        public void onProviderDisabled(String provider) {
        }
    };

    private String judgeProvider(LocationManager locationManager) {
        // The true argument limits the list to enabled providers.
        List<String> prodiverlist = locationManager.getProviders(true);

        // With both enabled the network provider wins; with only GPS enabled, GPS is used.
        if (prodiverlist.contains(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        } else if (prodiverlist.contains(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        } else {
            return null;
        }
    }
}
