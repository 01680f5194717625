/*
 * Stand-in for Google Play services (not the real library): the requests a settings check covers;
 * the stand-in's check reads the providers' states whatever was asked.
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
