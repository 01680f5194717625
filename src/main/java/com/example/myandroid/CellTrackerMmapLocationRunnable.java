/*
 * Packages one cell lookup request as a Runnable: the tracker, four cell identifiers, the phone
 * type, a tag and an id are captured at creation and handed unchanged to fetchMmapLocation when
 * run executes. All fields are final, so the request cannot change between scheduling and
 * execution, whichever thread or handler runs it.
 */
package com.example.myandroid;

@SuppressWarnings("ALL")
final class CellTrackerMmapLocationRunnable implements Runnable{
    private final CellTracker tracker;
    private final int mcc;
    private final int sidOrMnc;
    private final int nidOrLac;
    private final int bidOrCid;
    private final int phoneType;
    private final java.lang.String tag;
    private final java.lang.String id;
    /**
     * Private, so instances come only from create; arguments are stored in declaration order
     * without validation.
     */
    private CellTrackerMmapLocationRunnable(CellTracker tracker,
                                            int mcc,
                                            int sidOrMnc,
                                            int nidOrLac,
                                            int bidOrCid,
                                            int phoneType,
                                            java.lang.String tag,
                                            java.lang.String id) {
        this.tracker = tracker;
        this.mcc = mcc;
        this.sidOrMnc = sidOrMnc;
        this.nidOrLac = nidOrLac;
        this.bidOrCid = bidOrCid;
        this.phoneType = phoneType;
        this.tag = tag;
        this.id = id;
    }
    @Override
    public void run(){
        // Argument order must match fetchMmapLocation's parameter order; five values are ints, so
        // a swapped pair of them would still compile.
        tracker.fetchMmapLocation(mcc, 
            sidOrMnc, 
            nidOrLac, 
            bidOrCid, 
            phoneType, 
            tag, 
            id);
    }
    static CellTrackerMmapLocationRunnable create(CellTracker tracker,
                                                  int mcc,
                                                  int sidOrMnc,
                                                  int nidOrLac,
                                                  int bidOrCid,
                                                  int phoneType,
                                                  java.lang.String tag,
                                                  java.lang.String id) {
        return new CellTrackerMmapLocationRunnable(tracker, 
            mcc, 
            sidOrMnc, 
            nidOrLac, 
            bidOrCid, 
            phoneType, 
            tag, 
            id);
    }
}
