/*
 * Wraps a CellTracker so that its showLegalNotice can be handed to anything taking a Runnable. The
 * constructor is private, so callers go through create.
 */
package com.example.myandroid;

/**
 * This Runnable only calls showLegalNotice on the tracker given to create.
 */
@SuppressWarnings("ALL")
final class CellTrackerLegalRunnable implements Runnable{
    private final CellTracker tracker;
    private CellTrackerLegalRunnable(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public void run(){
        tracker.showLegalNotice();
    }
    static CellTrackerLegalRunnable create(CellTracker tracker) {
        return new CellTrackerLegalRunnable(tracker);
    }
}
