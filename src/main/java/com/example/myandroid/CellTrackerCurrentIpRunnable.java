/*
 * Defers a call to fetchCurrentIP: the tracker and tag are fixed at creation, so the call happens
 * on whichever thread later executes run.
 */
package com.example.myandroid;

/**
 * Carries the tag captured at creation into fetchCurrentIP when the runnable executes.
 */
@SuppressWarnings("ALL")
final class CellTrackerCurrentIpRunnable implements Runnable{
    private final CellTracker tracker;
    private final java.lang.String tag;
    private CellTrackerCurrentIpRunnable(CellTracker tracker, java.lang.String tag) {
        this.tracker = tracker;
        this.tag = tag;
    }
    @Override
    public void run(){
        tracker.fetchCurrentIP(tag);
    }
    /**
     * The tag is stored and passed on as given, with no checks.
     */
    static CellTrackerCurrentIpRunnable create(CellTracker tracker, java.lang.String tag) {
        return new CellTrackerCurrentIpRunnable(tracker, tag);
    }
}
