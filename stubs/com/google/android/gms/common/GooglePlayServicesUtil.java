/* Stand-in for Google Play services (not the real library): names a connection status code. */
package com.google.android.gms.common;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /**
     * Every nonzero code reads UNKNOWN_ERROR_CODE(n), where the library names known codes.
     */
    public static String getErrorString(int errorCode) {
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }
}
