/*
 * Stand-in for Google Play services (not the real library): fused positions come from the
 * platform LocationManager, its fused provider for updates and the newest known fix for the last
 * position.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {

    /** The newest last known position over all of the platform's providers, or null. */
    public static Location lastKnownLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : lm.getAllProviders()) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return newest;
    }

    public Location getLastLocation(GoogleApiClient client) {
        return lastKnownLocation(client.getContext());
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the interval reaches the platform; priority and fastest interval never get here,
        // unlike Play services, which honours both.
        lm.requestLocationUpdates(LocationManager.FUSED_PROVIDER, request.getInterval(), 0f,
                listener::onLocationChanged, Looper.getMainLooper());
    }
}
