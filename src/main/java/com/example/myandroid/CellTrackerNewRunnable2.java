package com.example.myandroid;

/**
 * This Runnable only calls _lambda$new$2$CellTracker on the tracker given to create.
 */
@SuppressWarnings("ALL")
final class CellTrackerNewRunnable2 implements Runnable{
    private final CellTracker tracker;
    private CellTrackerNewRunnable2(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public void run(){
        tracker._lambda$new$2$CellTracker();
    }
    static CellTrackerNewRunnable2 create(CellTracker tracker) {
        return new CellTrackerNewRunnable2(tracker);
    }
}
