/*
 * Routes thread crashes to the tracker once installed as an uncaught exception handler; the JVM
 * calls uncaughtException on the failing thread, so the tracker method runs there before that
 * thread ends.
 */
package com.example.myandroid;

/**
 * Forwards each uncaught exception, together with its thread, to the tracker's handleUncaughtException.
 */
@SuppressWarnings("ALL")
final class CellTrackerUncaughtHandler implements java.lang.Thread.UncaughtExceptionHandler{
    private final CellTracker tracker;
    private CellTrackerUncaughtHandler(CellTracker tracker) {
        this.tracker = tracker;
    }
    @Override
    public void uncaughtException(java.lang.Thread thread, java.lang.Throwable e){
        tracker.handleUncaughtException(thread, e);
    }
    static CellTrackerUncaughtHandler create(CellTracker tracker) {
        return new CellTrackerUncaughtHandler(tracker);
    }
}
