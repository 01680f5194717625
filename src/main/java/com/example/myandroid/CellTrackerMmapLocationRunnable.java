package com.example.myandroid;

/**
 * Captures five ints and two strings when create is called and passes them to the tracker later,
 * when run executes. The values are fixed at creation because the fields are final.
 */
@SuppressWarnings("ALL")
final class CellTrackerMmapLocationRunnable implements Runnable{
    private final CellTracker tracker;
    private final int intArg1;
    private final int intArg2;
    private final int intArg3;
    private final int intArg4;
    private final int intArg5;
    private final java.lang.String stringArg1;
    private final java.lang.String stringArg2;
    private CellTrackerMmapLocationRunnable(CellTracker tracker,
                                            int intArg1,
                                            int intArg2,
                                            int intArg3,
                                            int intArg4,
                                            int intArg5,
                                            java.lang.String stringArg1,
                                            java.lang.String stringArg2) {
        this.tracker = tracker;
        this.intArg1 = intArg1;
        this.intArg2 = intArg2;
        this.intArg3 = intArg3;
        this.intArg4 = intArg4;
        this.intArg5 = intArg5;
        this.stringArg1 = stringArg1;
        this.stringArg2 = stringArg2;
    }
    @Override
    public void run(){
        // The argument order must match the order used in create. Swapping two ints or the two
        // strings at either end silently hands the tracker the wrong values.
        tracker._lambda$requestMmapLocation$9$CellTracker(intArg1, 
            intArg2, 
            intArg3, 
            intArg4, 
            intArg5, 
            stringArg1, 
            stringArg2);
    }
    static CellTrackerMmapLocationRunnable create(CellTracker tracker,
                                                  int intArg1,
                                                  int intArg2,
                                                  int intArg3,
                                                  int intArg4,
                                                  int intArg5,
                                                  java.lang.String stringArg1,
                                                  java.lang.String stringArg2) {
        return new CellTrackerMmapLocationRunnable(tracker, 
            intArg1, 
            intArg2, 
            intArg3, 
            intArg4, 
            intArg5, 
            stringArg1, 
            stringArg2);
    }
}
