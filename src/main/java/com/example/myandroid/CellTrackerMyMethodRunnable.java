/*
 * Defers a static CellTracker call with fixed arguments: the ints are copied into final fields at
 * creation, so later changes to the caller's variables never reach run.
 */
package com.example.myandroid;

/**
 * Holds no tracker. run calls the static logMyMethodL with the four ints and
 * the string captured at creation, in the same order.
 */
@SuppressWarnings("ALL")
final class CellTrackerMyMethodRunnable implements Runnable{
    private final int intArg1;
    private final int intArg2;
    private final int intArg3;
    private final int intArg4;
    private final java.lang.String stringArg;
    private CellTrackerMyMethodRunnable(int intArg1,
                                        int intArg2,
                                        int intArg3,
                                        int intArg4,
                                        java.lang.String stringArg) {
        this.intArg1 = intArg1;
        this.intArg2 = intArg2;
        this.intArg3 = intArg3;
        this.intArg4 = intArg4;
        this.stringArg = stringArg;
    }
    @Override
    public void run(){
        // The static call binds to the class, so the runnable holds no reference that keeps any
        // CellTracker object reachable.
        CellTracker.logMyMethodL(intArg1, 
            intArg2, 
            intArg3, 
            intArg4, 
            stringArg);
    }
    /**
     * Factory mirroring the private constructor; the string is stored exactly as given, including
     * null.
     */
    static CellTrackerMyMethodRunnable create(int intArg1,
                                              int intArg2,
                                              int intArg3,
                                              int intArg4,
                                              java.lang.String stringArg) {
        return new CellTrackerMyMethodRunnable(intArg1, 
            intArg2, 
            intArg3, 
            intArg4, 
            stringArg);
    }
}
