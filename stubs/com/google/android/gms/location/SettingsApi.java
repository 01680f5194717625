/*
 * Stand-in for Google Play services (not the real library): the location settings are read from
 * the platform LocationManager's provider states.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsPresent = lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        boolean networkPresent = lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        LocationSettingsStates states = new LocationSettingsStates(
                gpsPresent, gpsPresent && lm.isProviderEnabled(LocationManager.GPS_PROVIDER),
                networkPresent, networkPresent && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        // One enabled provider, GPS or network, is enough for SUCCESS here; Play services also
        // weighs each request's priority against the settings.
        Status status = states.isLocationUsable()
                ? new Status(LocationSettingsStatusCodes.SUCCESS, "SUCCESS")
                : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "RESOLUTION_REQUIRED");
        return new PendingResult<>(new LocationSettingsResult(status, states));
    }
}
