/*
 * Wraps a CellTracker so that its fetchAllCellInfos can be passed wherever a Runnable is expected.
 * The private constructor makes create the only way to build one.
 */
package com.example.myandroid;

/**
 * This Runnable only calls fetchAllCellInfos on the tracker given to create.
 */
@SuppressWarnings("ALL")
final class CellTrackerCellInfosRunnable implements Runnable{
    /**
     * Set once at creation, so every run goes to the same tracker.
     */
    private final CellTracker tracker;
    private CellTrackerCellInfosRunnable(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public void run(){
        tracker.fetchAllCellInfos();
    }
    static CellTrackerCellInfosRunnable create(CellTracker tracker) {
        return new CellTrackerCellInfosRunnable(tracker);
    }
}
