/*
 * Stand-in for Google Play services (not the real library): the services are always taken as
 * present, so no error dialog is ever needed.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Always SUCCESS here, on any device; the library checks the installed services.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public String getErrorString(int errorCode) {
        return GooglePlayServicesUtil.getErrorString(errorCode);
    }

    /**
     * Always false, where the library calls codes such as SERVICE_MISSING resolvable.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }

    public String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "Google Play services stand-in: no third-party software is bundled.";
    }
}
