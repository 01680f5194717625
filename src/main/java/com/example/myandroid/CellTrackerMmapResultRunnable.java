/*
 * Captures a phone type and a cell identity string when create is called. It hands them back to
 * the tracker later, so a result computed elsewhere can be shown wherever a Runnable is run.
 */
package com.example.myandroid;

/**
 * Passes the phone type and cell identity captured at creation to showMmapResult when run executes.
 */
@SuppressWarnings("ALL")
final class CellTrackerMmapResultRunnable implements Runnable{
    private final CellTracker tracker;
    private final int phoneType;
    private final java.lang.String id;
    private CellTrackerMmapResultRunnable(CellTracker tracker, int phoneType, java.lang.String id) {
        this.tracker = tracker;
        this.phoneType = phoneType;
        this.id = id;
    }
    @Override
    public void run(){
        // The values are final and fixed at creation, so later runs repeat the same call with the
        // same arguments.
        tracker.showMmapResult(phoneType, id);
    }
    static CellTrackerMmapResultRunnable create(CellTracker tracker, int phoneType, java.lang.String id) {
        return new CellTrackerMmapResultRunnable(tracker, phoneType, id);
    }
}
