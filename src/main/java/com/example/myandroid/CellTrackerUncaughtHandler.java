package com.example.myandroid;

/**
 * Forwards each uncaught exception, together with its thread, to the tracker's
 * _lambda$new$0$CellTracker.
 */
@SuppressWarnings("ALL")
final class CellTrackerUncaughtHandler implements java.lang.Thread.UncaughtExceptionHandler{
    private final CellTracker tracker;
    private CellTrackerUncaughtHandler(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public void uncaughtException(java.lang.Thread thread, java.lang.Throwable e){
        tracker._lambda$new$0$CellTracker(thread, e);
    }
    static CellTrackerUncaughtHandler create(CellTracker tracker) {
        return new CellTrackerUncaughtHandler(tracker);
    }
}
