/*
 * Lets a CellTracker's screenDimTaskRun be scheduled or posted as a Runnable. Instances come only
 * from create, since the constructor is private.
 */
package com.example.myandroid;

/**
 * This Runnable only calls screenDimTaskRun on the tracker given to create.
 */
@SuppressWarnings("ALL")
final class CellTrackerScreenDimRunnable implements Runnable{
    private final CellTracker tracker;
    private CellTrackerScreenDimRunnable(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public void run(){
        tracker.screenDimTaskRun();
    }
    static CellTrackerScreenDimRunnable create(CellTracker tracker) {
        return new CellTrackerScreenDimRunnable(tracker);
    }
}
