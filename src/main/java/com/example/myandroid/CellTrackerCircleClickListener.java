/*
 * Adapts Maps circle clicks to the tracker: each clicked circle goes unchanged to onClickCircle of
 * the tracker captured at creation.
 */
package com.example.myandroid;

@SuppressWarnings("ALL")
final class CellTrackerCircleClickListener implements com.google.android.gms.maps.GoogleMap.OnCircleClickListener{
    private final CellTracker tracker;
    private CellTrackerCircleClickListener(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public void onCircleClick(com.google.android.gms.maps.model.Circle circle){
        tracker.onClickCircle(circle);
    }
    /**
     * The only way to build one, since the constructor is private.
     */
    static CellTrackerCircleClickListener create(CellTracker tracker) {
        return new CellTrackerCircleClickListener(tracker);
    }
}
