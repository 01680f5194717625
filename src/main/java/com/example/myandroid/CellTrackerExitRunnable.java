/*
 * Wraps a CellTracker so that its exitProcess can be posted or scheduled as a Runnable. Instances
 * are built only through create, because the constructor is private.
 */
package com.example.myandroid;

/**
 * This Runnable only calls exitProcess on the tracker given to create.
 */
@SuppressWarnings("ALL")
final class CellTrackerExitRunnable implements Runnable{
    private final CellTracker tracker;
    private CellTrackerExitRunnable(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public void run(){
        tracker.exitProcess();
    }
    static CellTrackerExitRunnable create(CellTracker tracker) {
        return new CellTrackerExitRunnable(tracker);
    }
}
