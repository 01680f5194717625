package com.example.myandroid;

/**
 * This Runnable only calls bridge$lambda$0$CellTracker on the tracker given to create.
 */
@SuppressWarnings("ALL")
final class CellTrackerBridgeRunnable implements Runnable{
    private final CellTracker tracker;
    private CellTrackerBridgeRunnable(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public void run(){
        tracker.bridge$lambda$0$CellTracker();
    }
    static CellTrackerBridgeRunnable create(CellTracker tracker) {
        return new CellTrackerBridgeRunnable(tracker);
    }
}
