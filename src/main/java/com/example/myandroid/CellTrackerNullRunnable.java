package com.example.myandroid;

/**
 * Passes the index and text captured at creation to _lambda$null$8$CellTracker when run executes.
 */
@SuppressWarnings("ALL")
final class CellTrackerNullRunnable implements Runnable{
    private final CellTracker tracker;
    private final int index;
    private final java.lang.String text;
    private CellTrackerNullRunnable(CellTracker tracker, int index, java.lang.String text) {
        this.tracker = tracker;
        this.index = index;
        this.text = text;
    }
    @Override
    public void run(){
        tracker._lambda$null$8$CellTracker(index, text);
    }
    static CellTrackerNullRunnable create(CellTracker tracker, int index, java.lang.String text) {
        return new CellTrackerNullRunnable(tracker, index, text);
    }
}
