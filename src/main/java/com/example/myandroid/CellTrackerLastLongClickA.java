/*
 * Routes a view long-click to the tracker's mLongClickLastListener and returns its boolean, which
 * tells Android whether the long-click was consumed; A, B and C behave identically.
 */
package com.example.myandroid;

@SuppressWarnings("ALL")
final class CellTrackerLastLongClickA implements android.view.View.OnLongClickListener{
    private final CellTracker tracker;
    private CellTrackerLastLongClickA(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public boolean onLongClick(android.view.View view){
        return tracker.mLongClickLastListener(view);
    }
    static CellTrackerLastLongClickA create(CellTracker tracker) {
        return new CellTrackerLastLongClickA(tracker);
    }
}
