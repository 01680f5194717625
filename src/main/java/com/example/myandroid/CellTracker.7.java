package com.example.myandroid;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Activity that turns each cell-info scan into shared fields. Only the registered entry or the
 * first entry of a scan (count 0) overwrites those fields; other neighbours are only logged.
 */
public class CellTracker extends FragmentActivity implements
        OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static boolean DBG = false;
    private static boolean bCellWriteFlag = true;  // Write Cell Data file
    private static boolean bDebugFlag = false;

    private boolean bBaseCoordinateFlag;

    private int mCellConnectionType = 0;

    private int SID = 0, NID = 0, BID = 0;  // CDMA
    private int LAC = 0, CID = 0, PSC = -1; // GSM / WCDMA
    private int gsmSignalStrength = 0, gsmBitErrorRate = 0;  // GSM / WCDMA
    private int gsmTimingAdvance = 0;
    private int mArfcn = -1, mBsic = -1, mUarfcn = -1, mEarfcn = -1;
    private int mMCC = -1, mMNC = -1;  // GSM / WCDMA / LTE
    private int TAC = 0, CI = 0, PCI = 0;  // LTE
    private int mSignalStrength = -1, mRSRP = -1, mRSRQ = -1, mRSSNR = -1, mCQI = -1, mLteTimingAdvance = -1;

    private long cTime = 0L, sTime = 0L;

    private FileOutputStream dataCellOut = null;

    private Method mGetTimeStampType = null;
    private Method mTimeStampTypeToString = null;
    private Method mGetArfcn = null;
    private Method mGetBsic = null;
    private Method mGetEarfcn = null;
    private Method mGetUarfcn = null;
    private Field fGsmTimingAdvance = null;

    /**
     * Integer.MAX_VALUE from the framework means unknown and becomes -1. An MCC of 0 is also
     * treated as unknown.
     */
    private void processCellInfo(CellInfoGsm cellInfo, int count) {
        final String TAG2 = "processCellInfo Gsm";
        final boolean first = count == 0;
        final boolean registered = cellInfo.isRegistered();

        CellIdentityGsm ci = cellInfo.getCellIdentity();
        if (DBG) Log.i(TAG2, "GSM  " + count + (registered ? " (reg " : " (not reg) ") + ci);
        if (bDebugFlag) writeCellString("// " + TAG2 +  " GSM  " + count + (registered ? " (reg) " : " (not reg) ") + ci + "\n");

        int mcc = ci.getMcc();
        int mnc = ci.getMnc();
        int cid = ci.getCid();
        int lac = ci.getLac();
        int psc = -1;

        // Band values are reset to -1 first. On the reflection path, if getArfcn succeeds and
        // getBsic throws, mArfcn keeps its value and mBsic stays -1.
        if (registered || first) {
            BID = NID = SID = 0;  // We are GSM or WCDMA
            mArfcn = mBsic = -1;
            if (Build.VERSION.SDK_INT >= 24) {
                mArfcn = ci.getArfcn();
                mBsic = ci.getBsic();
            } else if (mGetArfcn != null) {
                try {
                    mArfcn = (int) mGetArfcn.invoke(ci);
                    mBsic = (int) mGetBsic.invoke(ci);
                } catch (Exception e) {
                    Log.e(TAG2, "getArfcn or getBsic failed " + ci, e);
                }
            }
        }

        // Integer.MAX_VALUE means "unknown"
        if (mcc == Integer.MAX_VALUE || mcc == 0) mcc = -1;
        if (mnc == Integer.MAX_VALUE) mnc = -1;
        if (lac == Integer.MAX_VALUE) lac = -1;
        if (cid == Integer.MAX_VALUE) cid = -1;
        // A registered cell with an unknown LAC or CID, or one above 65535, is only logged and
        // never stored. The 65535 limit is checked only for registered cells.
        if (registered && (cid == -1
                           || lac == -1
                           || cid > 65535
                           || lac > 65535)) {
            if (DBG) Log.w(TAG2, "BAD GSM MCC " + mcc + " MNC " + mnc + " LAC " + lac + " CID " + cid);
        } else if (cid != -1 && lac != -1) {
            if (DBG) Log.i(TAG2, "GSM  " + count + (registered ? " (reg) " : " (not reg) ")
                    + "MCC " + mcc + " MNC " + mnc + " LAC " + lac + " CID " + cid);

            if (registered || first) {
                CID = cid;
                mMCC = mcc;
                mMNC = mnc;
                LAC = lac;
                CID = cid;
                PSC = psc;

                mCellConnectionType = 1;  // We are GSM or WCDMA

                showLine1(true, mCellConnectionType);
                showLine6(1);
                if (bCellWriteFlag && dataCellOut != null)
                    writeCellRow(Reason.CELLINFO);
            }
            // first implies the block above just ran, so the m/LAC/CID fields hold this entry's
            // values. The last argument is 1 here and 4 for LTE.
            if (first) requestMmapLocation(mMCC, mMNC, LAC, CID, 1);
        }

        CellSignalStrengthGsm cSS = cellInfo.getCellSignalStrength();
        if (DBG) Log.i(TAG2, "GSM  " + count + (registered ? " (reg) " : " (not reg) ") + cSS);
        if (bDebugFlag) writeCellString("// " + TAG2 +  " GSM  " + count + (registered ? " (reg) " : " (not reg) ") + cSS + "\n");

        // The value is read by reflection into gsmTimingAdvance even when it is Integer.MAX_VALUE;
        // only the log skips that value.
        if (fGsmTimingAdvance != null) {
            try {
                gsmTimingAdvance = (int) fGsmTimingAdvance.get(cSS);
                if (gsmTimingAdvance != Integer.MAX_VALUE) {
                    Log.e(TAG2, "GSM TimingAdvance " + gsmTimingAdvance);
                }
            } catch (Exception e) {
                Log.e(TAG2, "mGsmTimingAdvance failed");
            }
        }

        extractSignalStrengthGsm(cSS);
        // Any negative or MAX_VALUE reading becomes 99, the "unknown" value tested below.
        if (gsmSignalStrength == Integer.MAX_VALUE || gsmSignalStrength < 0) gsmSignalStrength = 99;
        if (gsmBitErrorRate == Integer.MAX_VALUE || gsmBitErrorRate < 0) gsmBitErrorRate = 99;
        // A row is written only if strength is known, or the error rate is known and nonzero. For
        // example, 99/0 writes nothing, while 99/3 writes a row.
        if ((registered || first) && 
                (gsmSignalStrength != 99 || (gsmBitErrorRate != 99 && gsmBitErrorRate != 0))) {
            showLine2(mCellConnectionType);
            if (bCellWriteFlag && dataCellOut != null)
                writeCellRow(Reason.CELLINFO);
        }
    }

    /**
     * bJustLte is true when the scan's first entry was LTE. It lets the signal line also update
     * for the entry at count 1 when the first entry was another type.
     */
    private void processCellInfo(CellInfoLte cellInfo, int count, boolean bJustLte) {
        final String TAG2 = "processCellInfo Lte";
        final boolean first = count == 0;
        final boolean registered = cellInfo.isRegistered();

        CellIdentityLte ci = cellInfo.getCellIdentity();
        if (DBG) Log.i(TAG2, "LTE  " + count + (registered ? " (reg) " : " (not reg) ") + ci);
        if (bDebugFlag) writeCellString("// " + TAG2 +  " LTE   " + count + (registered ? " (reg) " : " (not reg) ") + ci + "\n");

        int mcc = ci.getMcc();
        int mnc = ci.getMnc();
        int tac = ci.getTac();
        int ccid = ci.getCi();
        int pci = ci.getPci();

        if (registered || first) {
            mEarfcn = -1;
            if (Build.VERSION.SDK_INT >= 24) {
                mEarfcn = ci.getEarfcn();
            } else if (mGetEarfcn != null) {
                try {
                    mEarfcn = (int) mGetEarfcn.invoke(ci);
                } catch (Exception e) {
                    Log.e(TAG2, "getEarfcn failed " + ci, e);
                }
            }
        }

        if (mcc == Integer.MAX_VALUE || mcc == 0) mcc = -1;
        if (mnc == Integer.MAX_VALUE) mnc = -1;
        if (tac == Integer.MAX_VALUE) tac = -1;
        if (ccid == Integer.MAX_VALUE) ccid = -1;
        // Physical Cell Identity (PCI) has 504 different identities.
        if (pci == Integer.MAX_VALUE) pci = -1;

        // PCI must be 0..503 for a registered cell. Unregistered cells are not range-checked on
        // PCI.
        if (registered && (mcc == -1
                           || mnc == -1
                           || tac == -1
                           || ccid == -1
                           || pci < 0 || pci > 503)) {
            if (DBG) Log.w(TAG2, "BAD LTE ID MCC " + mcc
                    + " MNC " + mnc + " TAC " + tac + " CI " + ccid + " PCI " + pci
                    + " EARFCN " + mEarfcn);
        } else if (mcc != -1 && mnc != -1 && tac != -1 && ccid != -1) {
            if (DBG) Log.i(TAG2, "LTE  " + count + (registered ? " (reg) " : " (not reg) ")
                    + "MCC " + mcc + " MNC " + mnc + " TAC " + tac
                    + " CI " + ccid + " PCI " + pci + " EARFCN " + mEarfcn);

            // LTE leaves mCellConnectionType and the GSM/CDMA identifiers untouched.
            if (registered || first) {
                mMCC = mcc;
                mMNC = mnc;
                TAC = tac;
                CI = ccid;
                PCI = pci;
                if (!bBaseCoordinateFlag) showLine6(1);
            }

            if (first) requestMmapLocation(mMCC, mMNC, TAC, CI, 4);
        }

        CellSignalStrengthLte cSS = cellInfo.getCellSignalStrength();
        if (DBG) Log.i(TAG2, "LTE  " + count + (registered ? " (reg) " : " (not reg) ") + cSS);
        if (bDebugFlag) writeCellString("// " + TAG2 +  " LTE  " + count + (registered ? " (reg) " : " (not reg) ") + cSS + "\n");

        // dbm is used only to log a mismatch against mRSRP.
        int dbm = cSS.getDbm();
        if (dbm == Integer.MAX_VALUE) dbm = -1;

        extractSignalStrengthLte(cSS);
        if (mCQI != -1) {
            Log.w(TAG2, "CQI: " + mCQI);
        }
        if (mLteTimingAdvance != -1) {
            Log.w(TAG2, "LTE TA: " + mLteTimingAdvance);
        }
        if (mRSRP != dbm) {
            Log.w(TAG2, "RSRP " + mRSRP + " Dbm " + dbm);
        }

        // Missing values on a registered cell are only logged. They do not block the display step
        // below.
        if (registered && (mSignalStrength == -1 || mRSRP == -1 || mRSRQ == -1)) {
            if (DBG) Log.w(TAG2, "BAD LTE " + count + " (reg)  SS " + mSignalStrength
                    + " RSRP " + mRSRP + " RSRQ " + mRSRQ + " RSSNR " + mRSSNR);
        } else {
            if (DBG) Log.i(TAG2, "LTE  " + count + (registered ? " (reg) " : " (not reg) ")
                    + "SS " + mSignalStrength + " RSRP " + mRSRP
                    + " RSRQ " + mRSRQ + " RSSNR " + mRSSNR);
        }
        if (count == 0 || (count == 1 && !bJustLte)) {
            // This uses the local tac and ccid, so an unknown value (-1) or 0 suppresses the row.
            // mSignalStrength must be above 0.
            if (mSignalStrength > 0 && tac > 0 && ccid > 0) {
                showLine10();
                showLine11(true, true);
                if (bCellWriteFlag && dataCellOut != null)
                    writeCellRow(Reason.CELLINFO);
            }
        }
    }

    @TargetApi(18)
    private void processCellInfo(CellInfoWcdma cellInfo, int count) {
        final String TAG2 = "processCellInfo Wcdma";
        // Runtime guard for the same level as @TargetApi(18); older releases return before
        // touching any field.
        if (Build.VERSION.SDK_INT < 18) return;
        final boolean first = count == 0;
        final boolean registered = cellInfo.isRegistered();

        CellIdentityWcdma ci = cellInfo.getCellIdentity();
        if (DBG) Log.i(TAG2, "WCDMA " + count + (registered ? " (reg) " : " (not reg) ") + ci);
        if (bDebugFlag) writeCellString("// " + TAG2 +  " WCDMA " + count + (registered ? " (reg) " : " (not reg) ") + ci + "\n");

        int mcc = ci.getMcc();
        int mnc = ci.getMnc();
        int cid = ci.getCid();
        int lac = ci.getLac();
        int psc = ci.getPsc();

        // mUarfcn is reset to -1 first, so a failed reflective call leaves it unknown.
        if (registered || first) {
            mUarfcn = -1;
            if (Build.VERSION.SDK_INT >= 24) {
                mUarfcn = ci.getUarfcn();
            } else if (mGetUarfcn != null) {
                try {
                    mUarfcn = (int) mGetUarfcn.invoke(ci);
                } catch (Exception e) {
                    Log.e(TAG2, "getUarfcn failed " + ci, e);
                }
            }
        }

        if (mcc == Integer.MAX_VALUE || mcc == 0) mcc = -1;
        if (mnc == Integer.MAX_VALUE) mnc = -1;
        if (lac == Integer.MAX_VALUE) lac = -1;
        if (cid == Integer.MAX_VALUE) cid = -1;
        if (psc == Integer.MAX_VALUE) psc = -1;
        // Valid PSC range is 0 to 511.

        if (registered && (cid == -1 || lac == -1 || psc < 0 || psc > 511)) {
            if (DBG) Log.w(TAG2, "BAD WCDMA "
                    + " LAC " + lac + " CID " + cid + " PSC " + psc);
        } else if (cid != -1 && lac != -1 && psc != -1) {
            if (DBG) Log.i(TAG2, "WCDMA " + count + (registered ? " (reg) " : " (not reg) ")
                    + " LAC " + lac + " CID " + cid + " PSC " + psc);

            if (registered || first) {
                CID = cid;
                mMCC = mcc;
                mMNC = mnc;
                LAC = lac;
                CID = cid;
                PSC = psc;

                mCellConnectionType = 1;  // We are GSM or WCDMA
                // Clearing the CDMA identifiers marks this scan as GSM/WCDMA.
                BID = NID = SID = 0;  // We are GSM or WCDMA

                showLine1(true, mCellConnectionType);
                showLine6(1);
                if (bCellWriteFlag && dataCellOut != null)
                    writeCellRow(Reason.CELLINFO);
            }
            if (first) requestMmapLocation(mMCC, mMNC, LAC, CID, 1);
        }

        CellSignalStrengthWcdma cSS = cellInfo.getCellSignalStrength();
        if (DBG) Log.i(TAG2, "WCDMA " + count + (registered ? " (reg) " : " (not reg) ") + cSS);
        if (bDebugFlag) writeCellString("// " + TAG2 +  " WCDMA " + count + (registered ? " (reg) " : " (not reg) ") + cSS + "\n");

        extractSignalStrengthWcdma(cSS);
        if (gsmSignalStrength == Integer.MAX_VALUE || gsmSignalStrength < 0) gsmSignalStrength = 99;
        if (gsmBitErrorRate == Integer.MAX_VALUE || gsmBitErrorRate < 0) gsmBitErrorRate = 99;
        // Same rule as GSM: known strength, or a known nonzero error rate.
        if ((registered || first) &&
                (gsmSignalStrength != 99 || (gsmBitErrorRate != 99 && gsmBitErrorRate != 0))) {
            showLine2(mCellConnectionType);
            if (bCellWriteFlag && dataCellOut != null)
                writeCellRow(Reason.CELLINFO);
        }
    }

    /**
     * A null or empty list returns before any field is reset, so the values from the previous scan
     * stay in place.
     */
    private void processCellInfos(List<CellInfo> cellInfos, boolean getAllCellInfoFlag) {
        final String TAG2 = "processCellInfos";
        if (cellInfos == null) {
            if (DBG) Log.w(TAG2, "cellInfos is null (no connection?)");
            return;
        }
        final int size = cellInfos.size();
        if (size == 0) {
            if (DBG) Log.w(TAG2, "cellInfos has zero elements (no connection?)");
            return;
        }

        if (DBG) Log.i(TAG2, "cellInfos for " + size + " cells " + (getAllCellInfoFlag ? " (all)" : " (single)") + ":");
        if (bDebugFlag) writeCellString("// " + TAG2 + " cellInfos for " + size + " cells " + (getAllCellInfoFlag ? " (all)" : " (single)") + ":\n");

        int count = 0;
        int numRegisteredCells = 0;
        boolean bJustLte = false;
        // On API 24 and above a full scan starts from cleared identifiers, so a cell type missing
        // from this scan keeps nothing from the last one.
        if (Build.VERSION.SDK_INT >= 24 && getAllCellInfoFlag) {
            CID = LAC = 0;
            PSC = -1;
            BID = NID = SID = 0;
            CI = TAC = 0;
        }
        for (CellInfo cellInfo : cellInfos) {
            // Null entries are skipped before count is incremented, so count 0 means the first
            // non-null entry, not index 0.
            if (cellInfo == null) continue;
            final boolean registered = cellInfo.isRegistered();
            if (registered) ++numRegisteredCells;

            // Both times are overwritten for every entry, so after the loop they hold the last
            // entry's timestamp.
            final long timeStamp = cellInfo.getTimeStamp();
            sTime = timeStamp;
            cTime = timeStamp;
            if (mGetTimeStampType != null && mTimeStampTypeToString != null) {
                getTimeStampType(cellInfo);
            }

            if (cellInfo instanceof CellInfoCdma) {
                processCellInfo((CellInfoCdma) cellInfo, count);
            } else if (cellInfo instanceof CellInfoLte) {
                // bJustLte is true only when the first entry is LTE, and it stays true for every
                // later LTE entry in this scan.
                if (count == 0) bJustLte = true;
                processCellInfo((CellInfoLte) cellInfo, count, bJustLte);
            } else if (cellInfo instanceof CellInfoGsm) {
                processCellInfo((CellInfoGsm) cellInfo, count);
            } else if (Build.VERSION.SDK_INT >= 18) {
                // APIs < 18 don't have CellInfoWcdma
                if (cellInfo instanceof CellInfoWcdma) {
                    processCellInfo((CellInfoWcdma) cellInfo, count);
                }
            } else {
                // Unrecognised type: the connection type and all GSM/WCDMA/CDMA identifiers are
                // cleared.
                mCellConnectionType = 0;
                Log.e(TAG2, "CellInfo is class " + cellInfo.getClass());
                Log.e(TAG2, "CellInfo " + count + (registered ? " (reg) " : " (not reg) ") + cellInfo);

                CID = LAC = 0;
                PSC = -1;
                BID = NID = SID = 0;
                if (DBG) Log.e(TAG2, "CDMA reset: " + SID + ":" + NID + ":" + BID);
                if (DBG) writeCellString("// ERROR: " + TAG2 + " " + cellInfo + "\n");
            }
            ++count;
        }
        // numRegisteredCells is used only for these debug messages.
        if (DBG) {
            if (numRegisteredCells == 0) Log.i(TAG2, "No registered cells");
            if (numRegisteredCells > 2) Log.e(TAG2, "More than two registered cells " + numRegisteredCells + " ?");
            else if (numRegisteredCells > 1) Log.i(TAG2, "Two registered cells");
        }
    }

}
