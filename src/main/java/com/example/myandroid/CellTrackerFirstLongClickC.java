/*
 * Routes a view long-click to the tracker's mLongClickFirstListener and returns its boolean, which
 * tells Android whether the long-click was consumed; the A and B variants behave identically.
 */
package com.example.myandroid;

@SuppressWarnings("ALL")
final class CellTrackerFirstLongClickC implements android.view.View.OnLongClickListener{
    private final CellTracker tracker;
    private CellTrackerFirstLongClickC(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public boolean onLongClick(android.view.View view){
        return tracker.mLongClickFirstListener(view);
    }
    static CellTrackerFirstLongClickC create(CellTracker tracker) {
        return new CellTrackerFirstLongClickC(tracker);
    }
}
