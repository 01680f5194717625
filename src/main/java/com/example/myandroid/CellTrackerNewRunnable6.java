package com.example.myandroid;

/**
 * This Runnable only calls _lambda$new$6$CellTracker on the tracker given to create.
 */
@SuppressWarnings("ALL")
final class CellTrackerNewRunnable6 implements Runnable{
    private final CellTracker tracker;
    private CellTrackerNewRunnable6(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public void run(){
        tracker._lambda$new$6$CellTracker();
    }
    static CellTrackerNewRunnable6 create(CellTracker tracker) {
        return new CellTrackerNewRunnable6(tracker);
    }
}
