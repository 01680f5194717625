/*
 * Bridges fused location provider updates to the tracker; the listener holds only the tracker
 * reference, so all handling and state stay in onNewLocation.
 */
package com.example.myandroid;

/**
 * Passes each location update unchanged to the tracker's onNewLocation.
 */
@SuppressWarnings("ALL")
final class CellTrackerLocationListener implements com.google.android.gms.location.LocationListener{
    private final CellTracker tracker;
    private CellTrackerLocationListener(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public void onLocationChanged(android.location.Location location){
        tracker.onNewLocation(location);
    }
    static CellTrackerLocationListener create(CellTracker tracker) {
        return new CellTrackerLocationListener(tracker);
    }
}
