package com.example.myandroid;

/**
 * Carries the text captured at creation into _lambda$getCurrentIP$11$CellTracker when the runnable
 * executes.
 */
@SuppressWarnings("ALL")
final class CellTrackerCurrentIpRunnable implements Runnable{
    private final CellTracker tracker;
    private final java.lang.String text;
    private CellTrackerCurrentIpRunnable(CellTracker tracker, java.lang.String text) {
        this.tracker = tracker;
        this.text = text;
    }
    @Override
    public void run(){
        tracker._lambda$getCurrentIP$11$CellTracker(text);
    }
    static CellTrackerCurrentIpRunnable create(CellTracker tracker, java.lang.String text) {
        return new CellTrackerCurrentIpRunnable(tracker, text);
    }
}
