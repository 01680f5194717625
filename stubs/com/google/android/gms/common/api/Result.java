/* Stand-in for Google Play services (not the real library): the outcome of a pending call. */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
