package com.example.myandroid;

/**
 * This Runnable only calls _lambda$new$1$CellTracker on the tracker given to create.
 */
@SuppressWarnings("ALL")
final class CellTrackerNewRunnable1 implements Runnable{
    private final CellTracker tracker;
    private CellTrackerNewRunnable1(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public void run(){
        tracker._lambda$new$1$CellTracker();
    }
    static CellTrackerNewRunnable1 create(CellTracker tracker) {
        return new CellTrackerNewRunnable1(tracker);
    }
}
