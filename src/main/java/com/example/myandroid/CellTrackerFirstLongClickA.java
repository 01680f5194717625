/*
 * Routes a view long-click to the tracker's mLongClickFirstListener and returns its boolean, which
 * tells Android whether the long-click was consumed; the B and C variants behave identically.
 */
package com.example.myandroid;

@SuppressWarnings("ALL")
final class CellTrackerFirstLongClickA implements android.view.View.OnLongClickListener{
    private final CellTracker tracker;
    private CellTrackerFirstLongClickA(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public boolean onLongClick(android.view.View view){
        return tracker.mLongClickFirstListener(view);
    }
    static CellTrackerFirstLongClickA create(CellTracker tracker) {
        return new CellTrackerFirstLongClickA(tracker);
    }
}
