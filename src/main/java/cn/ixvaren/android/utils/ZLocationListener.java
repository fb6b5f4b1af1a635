/*
 * Adapts the platform's LocationListener to a richer callback. Every raw fix is forwarded with its
 * provider type and marked final, so no intermediate fixes come through this path.
 */
package cn.ixvaren.android.utils;

import android.location.Location;
import android.location.LocationListener;

/**
 * Receives the fixes of a ZLocationProvider; each raw location change is passed on as
 * onLocationUpdate with the type of the provider that made it.
 */
public abstract class ZLocationListener implements LocationListener {

    /**
     * Called when location updates start.
     */
    public abstract void onLocationStart();

    /**
     * A new fix; isFinal is true for the fix the provider settles on.
     */
    public abstract void onLocationUpdate(Location location, ZLocationProvider.LocationType type, boolean isFinal);

    @Override
    public void onLocationChanged(Location location) {
        // A null or unknown provider name maps to OTHER.
        onLocationUpdate(location, ZLocationProvider.LocationType.of(location.getProvider()), true);
    }
}
