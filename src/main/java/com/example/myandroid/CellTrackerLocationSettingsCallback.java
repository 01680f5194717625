/*
 * Delivers the outcome of a location settings check to the tracker's onLocationSettingsResult; the
 * raw ResultCallback type lets any Result arrive here.
 */
package com.example.myandroid;

@SuppressWarnings("ALL")
final class CellTrackerLocationSettingsCallback implements com.google.android.gms.common.api.ResultCallback{
    private final CellTracker tracker;
    private CellTrackerLocationSettingsCallback(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public void onResult(com.google.android.gms.common.api.Result result){
        // The cast assumes the callback is attached only to a location settings request; any other
        // Result type throws ClassCastException here.
        tracker.onLocationSettingsResult((com.google.android.gms.location.LocationSettingsResult) result);
    }
    static CellTrackerLocationSettingsCallback create(CellTracker tracker) {
        return new CellTrackerLocationSettingsCallback(tracker);
    }
}
