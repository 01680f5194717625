package com.example.myandroid;

/**
 * Returning true from the tracker marks the click as consumed, so the map skips its default camera
 * move.
 */
@SuppressWarnings("ALL")
final class CellTrackerMyLocationButtonListener implements com.google.android.gms.maps.GoogleMap.OnMyLocationButtonClickListener{
    private final CellTracker tracker;
    private CellTrackerMyLocationButtonListener(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public boolean onMyLocationButtonClick(){
        return tracker.myLocationButtonListener();
    }
    static CellTrackerMyLocationButtonListener create(CellTracker tracker) {
        return new CellTrackerMyLocationButtonListener(tracker);
    }
}
