/*
 * Passes each GPS status event code unchanged to the tracker's onGpsStatusChanged; the listener
 * keeps no state beyond the tracker reference.
 */
package com.example.myandroid;

@SuppressWarnings("ALL")
final class CellTrackerGpsStatusListener implements android.location.GpsStatus.Listener{
    private final CellTracker tracker;
    private CellTrackerGpsStatusListener(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public void onGpsStatusChanged(int event){
        tracker.onGpsStatusChanged(event);
    }
    static CellTrackerGpsStatusListener create(CellTracker tracker) {
        return new CellTrackerGpsStatusListener(tracker);
    }
}
