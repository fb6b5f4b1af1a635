/*
 * Holds the location manager, the chosen providers and their minimum time and distance. It also
 * remembers one listener so that stopLocationUpdates can unregister it.
 */
package cn.ixvaren.android.utils;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Location updates from the GPS and/or network providers with a minimum time and distance
 * between fixes.
 */
public class ZLocationProvider {

    public enum LocationType {
        GPS, NETWORK, OTHER;

        static LocationType of(String provider) {
            // Compares against the platform's provider names; null, or any other name such as the
            // passive provider, gives OTHER.
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                return GPS;
            } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                return NETWORK;
            }
            return OTHER;
        }
    }

    private final LocationManager locationManager;
    private final boolean useGps;
    private final boolean useNetwork;
    private final long minTime;
    private final float minDistance;
    /**
     * The registered listener; it is null when none is registered and is cleared once its updates
     * are removed.
     */
    private LocationListener listener;

    public ZLocationProvider(Context context, boolean useGps, boolean useNetwork, long minTime, float minDistance) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.useGps = useGps;
        this.useNetwork = useNetwork;
        this.minTime = minTime;
        this.minDistance = minDistance;
    }

    /**
     * Stops the updates of the listener registered with this provider, if any.
     */
    public void stopLocationUpdates() {
        if (listener != null && locationManager != null) {
            // With no location manager or no listener this does nothing, so a second call has no
            // further effect.
            locationManager.removeUpdates(listener);
            listener = null;
        }
    }
}
