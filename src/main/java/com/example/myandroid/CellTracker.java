package com.example.myandroid;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

public class CellTracker extends FragmentActivity
        implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static boolean DBG = false;
    private static boolean bSoundFlag = false, bDebugFlag = false;;
    private static boolean bCellWriteFlag = true;

    private static boolean bGetAllCellInfoFlag = true;
    private static boolean bRequestUpdateFlag = true;

    private boolean bBaseCoordinateFixed;
    private boolean bBaseCoordinateFlag;
    private boolean bBaseCoordinateOracle;
    double dMmapLatitude;
    double dMmapLongitude;
    private int mMask;
    private int sectorDigit;
    private int sectorDigitOld;
    private boolean bWaitingCellInfos = false;
    private int mCellConnectionType = 0;
    private FileOutputStream dataCellOut = null;

    private boolean bPhoneGsmFlag = false;
    private boolean bIsGsmOrLte = false;
    private boolean bIsLte = false;
    private boolean bIsLteOld = false;

    private int SID = 0, NID = 0, BID = 0;
    private int xSIDold = 0, xNIDold = 0, xBIDold = 0;
    private int passingSense = 0;
    /**
     * Integer.MAX_VALUE means there are no base-station coordinates.
     */
    private int bsLatRaw = Integer.MAX_VALUE;
    private int bsLonRaw = Integer.MAX_VALUE;

    private int LAC = 0, CID = 0, PSC = -1;
    private int xLACold = 0, xCIDold = 0;
    
    /**
     * -1 marks an MCC or MNC not yet known; the > 0 checks skip it.
     */
    private int nMCC = -1, sMCC = -1;
    private int nMNC = -1, sMNC = -1, nMNCold = -1;

    private int mMCC = -1, mMNC = -1;
    private int TAC = 0, CI = 0;

    private int gsmSignalStrength = 0, gsmBitErrorRate = 0;

    private int cdmaDbm = 0, cdmaEcio = 0;
    private int evdoDbm = 0, evdoEcio = 0, evdoSnr = 0;

    private int mSignalStrength = -1;
    private int mRSRP = -1, mRSRQ = -1, mRSSNR = -1, mCQI = -1;

    private int mNetworkType = 0;
    private int mConnectionState = 0;

    private long mTime = 0L, cTime = 0L, sTime = 0L, nTime = 0L;

    private Handler mHandler = null;

    // Reflected LTE getters of CdmaCellLocation, used before API 21
    private Method mGetLteCellId = null;
    private Method mGetLteTac = null;

    // Last values seen, to ignore repeated calls
    private SignalStrength oldSignalStrengths = null;
    private CellLocation oldCellLocation = null;

    /**
     * The waiting flag is cleared first so the next LTE signal update can schedule another poll. A
     * null list from getAllCellInfo is ignored.
     */
    private Runnable mGetAllCellInfos = () -> {
        bWaitingCellInfos = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
            if (cellInfos != null) processCellInfos(cellInfos, false);
        }
    };

    /**
     * Each entry is padded to seven characters. The local String sType in onSignalStrengthsChanged
     * hides this field.
     */
    private final String[] sType = {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO"};

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onCellLocationChanged(CellLocation cellLocation) {
            final String TAG = "onCellLocationChanged";

            super.onCellLocationChanged(cellLocation);

            if (cellLocation == null) {
                if (DBG) Log.w(TAG, "Null cellLocation?");
                if (bDebugFlag) writeCellString("// " + TAG + " Null cellLocations\n");
                return;
            }

            // Ignore repeated calls
            if (cellLocation.equals(oldCellLocation)) {
                if (DBG) Log.w(TAG, "Ignoring repeated cell location " + cellLocation);
                return;
            }
            // Map coordinates are zeroed before any lookup is requested for this location.
            dMmapLatitude = dMmapLongitude = 0.0;

            if (DBG) Log.v(TAG, "CellLocation:     " + cellLocation);
            oldCellLocation = cellLocation;

            cTime = mTime = System.currentTimeMillis();

            int phoneType = 0;

            // Raw coordinates and base flags are cleared for every new location so values from the
            // previous one are not reused. bBaseCoordinateFlag decides below whether an ID is made
            // for the map.
            bsLatRaw = bsLonRaw = Integer.MAX_VALUE;

            bBaseCoordinateFlag = false;
            bBaseCoordinateFixed = bBaseCoordinateOracle = false;

            if (cellLocation instanceof GsmCellLocation) {
                phoneType = 1;
                GsmCellLocation gsmCL = (GsmCellLocation)cellLocation;
                if (DBG) Log.v(TAG, "GsmCellLocation: " + gsmCL);
                if (bDebugFlag) writeCellString("// (GSM) " + TAG + " " + gsmCL + "\n");

                int xCID = gsmCL.getCid();
                // Integer.MAX_VALUE marks an unavailable field. It is mapped to -1 so the > 0
                // checks below skip it.
                if (xCID == Integer.MAX_VALUE) xCID = -1;

                int xLAC = gsmCL.getLac();
                if (xLAC == Integer.MAX_VALUE) xLAC = -1;

                int xPSC = gsmCL.getPsc();
                if (xPSC == Integer.MAX_VALUE) xPSC = -1;

                // A valid PSC switches the type passed to makeID from 1 to 4.
                if (xPSC != -1) phoneType = 4;

                SID = NID = BID = 0;

                sectorDigit = guessSectorDigit_gsm(xCID);

                // A new LAC, or a sector digit of zero or less, resets the direction to 0. With
                // the same LAC and an unchanged CID, passingSense keeps its previous value.
                if ((xLAC != xLACold) || sectorDigit <= 0) {
                    passingSense = 0;
                }
                else if (xCID != xCIDold) {
                    // Old and new cell IDs that differ only in bits inside mMask are taken as
                    // sectors of one site. The sector digit difference then gives the passing
                    // direction, wrapped modulo 3 into -1..1. For example, old digit 3 and new
                    // digit 1 give -2, stored as +1; old 1 and new 3 give +2, stored as -1.
                    if (((xCIDold ^ xCID) & ~mMask) == 0) {
                        passingSense = sectorDigit - sectorDigitOld;
                        if (passingSense < -1) passingSense += 3;
                        else if (passingSense > 1) passingSense -= 3;
                    } else {
                        passingSense = 0;
                    }
                }
                // MCC and MNC come from the first positive pair, in the order m then n. Otherwise
                // the s pair is passed as it stands.
                if (xLAC > 0 && xCID > 0) {
                    if ((mMCC > 0) && (mMNC > 0)) {
                        requestMmapLocation(mMCC, mMNC, xLAC, xCID, 1);
                    } else if ((nMCC > 0) && (nMNC > 0)) {
                        requestMmapLocation(nMCC, nMNC, xLAC, xCID, 1);
                    } else {
                        requestMmapLocation(sMCC, sMNC, xLAC, xCID, 1);
                    }
                } else if (TAC > 0 && CI > 0) {
                    if (DBG) Log.e(TAG, "Using LTE cell location " + TAC + ":" + CI + " instead of GSM");
                    if ((mMCC > 0) && (mMNC > 0)) {
                        requestMmapLocation(mMCC, mMNC, TAC, CI, 4);
                    } else if ((nMCC > 0) && (nMNC > 0)) {
                        requestMmapLocation(nMCC, nMNC, TAC, CI, 4);
                    } else {
                        requestMmapLocation(sMCC, sMNC, TAC, CI, 4);
                    }
                }

                // getRegisteredInfo runs only when the network MNC or the LAC has changed since
                // the last GSM location, not on every cell change.
                if ((nMNC != nMNCold) || xLAC != xLACold) {
                    getRegisteredInfo();
                    nMNCold = nMNC;
                    xLACold = xLAC;
                }
                // The old values are updated only after the direction above has been computed from
                // them. Updating them earlier would hide every cell change from that comparison.
                if (xCID != xCIDold) xCIDold = xCID;
                if (sectorDigit != sectorDigitOld) sectorDigitOld = sectorDigit;

                mCellConnectionType = 1;

                // From API 24 on, LAC, CID and PSC are not set here. Below it they change only
                // when both LAC and CID are valid, so an invalid location keeps the previous
                // values.
                if (Build.VERSION.SDK_INT < 24 && xLAC > 0 && xCID > 0) {
                    LAC = xLAC;
                    CID = xCID;
                    PSC = xPSC;
                }

            } else if (cellLocation instanceof CdmaCellLocation) {
                phoneType = 2;
                CdmaCellLocation cdmaCL = (CdmaCellLocation)cellLocation;
                if (DBG) Log.v(TAG, "CdmaCellLocation: " + cdmaCL);
                if (bDebugFlag) writeCellString("// (CDMA) " + TAG + " " + cdmaCL + "\n");

                int xBID = cdmaCL.getBaseStationId();
                int xNID = cdmaCL.getNetworkId();
                int xSID = cdmaCL.getSystemId();

                // An unknown base position arrives as Integer.MAX_VALUE and is passed to
                // convertLatLong unchanged.
                bsLatRaw = cdmaCL.getBaseStationLatitude();
                bsLonRaw = cdmaCL.getBaseStationLongitude();

                // Before API 21, TAC and CI come from the reflected getters. A null getter leaves
                // its value unchanged. Any invoke or unboxing failure is logged, and values not
                // yet assigned keep their previous contents.
                if (Build.VERSION.SDK_INT < 21) {
                    try {
                        if (mGetLteTac != null)
                            TAC = (Integer) mGetLteTac.invoke(cdmaCL);
                        if (mGetLteCellId != null)
                            CI = (Integer) mGetLteCellId.invoke(cdmaCL);
                        if (mGetLteTac != null && mGetLteCellId != null && DBG) Log.w(TAG, "TAC: " + TAC + " CI: " + CI);
                    } catch (Exception ex) {
                        Log.e(TAG, "LTE methods TAC or CI", ex);
                    }
                }

                convertLatLong(bsLatRaw, bsLonRaw);

                LAC = CID = 0;
                PSC = -1;

                sectorDigit = guessSectorDigit_cdma(xSID, xBID);

                // A new SID or NID, or an unknown sector digit, resets the direction.
                if (xSID != xSIDold || xNID != xNIDold || sectorDigit <= 0) {
                    passingSense = 0;
                }
                else if (xBID != xBIDold) {
                    // This is the same rule as for GSM, with BID in place of CID: a BID that
                    // changes only in mMask bits is a sector change at the same base station.
                    if (((xBIDold ^ xBID) & ~mMask) == 0) {
                        passingSense = sectorDigit - sectorDigitOld;
                        if (passingSense < -1) passingSense += 3;
                        else if (passingSense > 1) passingSense -= 3;
                    } else {
                        passingSense = 0;
                    }
                }

                if (xSID > 0 && xNID > 0 && xBID > 0) {
                    if (mMCC > 0) {
                        // For CDMA, SID takes the MNC slot and NID and BID take the LAC and CID
                        // slots, with type 2. Only the MCC falls back through m, n and s.
                        requestMmapLocation(mMCC, xSID, xNID, xBID, 2);
                    } else if (nMCC > 0) {
                        requestMmapLocation(nMCC, xSID, xNID, xBID, 2);
                    } else {
                        requestMmapLocation(sMCC, xSID, xNID, xBID, 2);
                    }
                } else if (TAC > 0 && CI > 0) {
                    if (DBG) Log.e(TAG, "Using LTE cell location " + TAC + ":" + CI + " instead of CDMA");
                    if ((mMCC > 0) && (mMNC > 0)) {
                        requestMmapLocation(mMCC, mMNC, TAC, CI, 4);
                    } else if ((nMCC > 0) && (nMNC > 0)) {
                        requestMmapLocation(nMCC, nMNC, TAC, CI, 4);
                    } else {
                        requestMmapLocation(sMCC, sMNC, TAC, CI, 4);
                    }
                }

                if (xSID != xSIDold || xNID != xNIDold) {
                    getRegisteredInfo();
                    xSIDold = xSID;
                    xNIDold = xNID;
                }

                if (xBID != xBIDold) xBIDold = xBID;
                if (sectorDigit != sectorDigitOld) sectorDigitOld = sectorDigit;

                mCellConnectionType = 2;

                if (xSID > 0 && xBID > 0 && xBID > 0) {
                    SID = xSID;
                    NID = xNID;
                    BID = xBID;
                }
            } else {
                Log.e(TAG, "not GSM or CDMA class " + cellLocation.getClass());
                Log.e(TAG, "not an instance of CdmaCellLocation or GsmCellLocation " + cellLocation);
                if (bDebugFlag) writeCellString("// " + TAG + " " + cellLocation + "\n");
                LAC = CID = 0;
                PSC = -1;
                SID = NID = BID = 0;
                if (DBG) Log.e(TAG, "CDMA reset: " + SID + ":" + NID + ":" + BID);
                mCellConnectionType = 0;
                if (DBG) writeCellString("// ERROR: " + TAG + " " + cellLocation + "\n");
                return;
            }

            // Only GSM and CDMA locations reach this point.
            showLine1(true, mCellConnectionType);
            showLine6(2);

            String ID = null;
            if (bBaseCoordinateFlag) {
                ID = makeID(phoneType);
            }
            showBaseOnMap(bBaseCoordinateFlag, sectorDigit, ID);
            // A row is written only while cell writing is on and the output file is open.
            if (bCellWriteFlag && dataCellOut != null) writeCellRow(Reason.BASE);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrengths) {
            final String TAG = "onSigStrChanged";
            String sType;
            super.onSignalStrengthsChanged(signalStrengths);

            if (signalStrengths == null) {
                if (DBG) Log.w(TAG, "signalStrenghts null");
                return;
            }

            // isGsm() is true for both GSM and LTE, and bPhoneGsmFlag tells them apart. "???"
            // marks a non-GSM reading on a phone flagged as GSM.
            bIsGsmOrLte = signalStrengths.isGsm();

            if (bIsGsmOrLte) {
                if (bPhoneGsmFlag) {
                    sType = "GSM";
                } else {
                    sType = "LTE";
                }
            } else if (bPhoneGsmFlag) {
                sType = "???";
            } else {
                sType = "CDMA";
            }

            // Ignore repeated calls
            if (signalStrengths.equals(oldSignalStrengths)) {
                if (DBG) Log.w(TAG, "Ignoring repeated " + signalStrengths);
                return;
            }
            if (DBG) Log.v(TAG, signalStrengths.toString() + " " + sType);
            oldSignalStrengths = signalStrengths;
            if (bDebugFlag) writeCellString("// " + TAG + " " + signalStrengths + "\n");
            sTime = mTime = System.currentTimeMillis();

            gsmSignalStrength = signalStrengths.getGsmSignalStrength();
            // A negative or Integer.MAX_VALUE reading is stored as 99, the unknown value. CDMA
            // values are kept raw; only EVDO SNR maps MAX_VALUE to -1.
            if (gsmSignalStrength == Integer.MAX_VALUE || gsmSignalStrength < 0)
                gsmSignalStrength = 99;

            gsmBitErrorRate = signalStrengths.getGsmBitErrorRate();
            if (gsmBitErrorRate == Integer.MAX_VALUE || gsmBitErrorRate < 0)
                gsmBitErrorRate = 99;

            cdmaDbm = signalStrengths.getCdmaDbm();
            cdmaEcio = signalStrengths.getCdmaEcio();

            evdoDbm = signalStrengths.getEvdoDbm();
            evdoSnr = signalStrengths.getEvdoSnr();
            if (evdoSnr == Integer.MAX_VALUE) evdoSnr = -1;

            evdoEcio = signalStrengths.getEvdoEcio();

            extractSignalStrengthLteSS(signalStrengths);

            // LTE is judged from the network type last set by onDataConnectionStateChanged, not
            // from this signal reading.
            boolean newIsLte = (mNetworkType == TelephonyManager.NETWORK_TYPE_LTE);
            if (newIsLte != bIsLte && DBG) Log.w(TAG, "bIsLte " + bIsLte + " (NetworkType)");
            bIsLte = newIsLte;

            showLine1(false, mCellConnectionType);
            showLine2(mCellConnectionType);
            showLine3(true);
            // The LTE lines are redrawn while on LTE and once more on the first update after
            // leaving it. bIsLteOld is updated only after that use.
            if (bIsLte) {
                showLine10();
                showLine11(false, false);
            } else if (bIsLteOld) {
                showLine10();
                showLine11(false, false);
            }
            if (bCellWriteFlag && dataCellOut != null) writeCellRow(Reason.SSI);
            bIsLteOld = bIsLte;

            // At most one delayed getAllCellInfo call is pending. The flag blocks new posts until
            // the runnable clears it 30000 ms (30 s) later.
            if (bIsLte && bGetAllCellInfoFlag) {
                if (!bWaitingCellInfos) {
                    mHandler.removeCallbacks(mGetAllCellInfos);
                    mHandler.postDelayed(mGetAllCellInfos, 30000);
                    if (DBG) Log.i(TAG, "Posting call to mGetAllCellInfos from " + TAG + " 30 sec");
                    bWaitingCellInfos = true;
                }
                if (bRequestUpdateFlag) {
                    CellLocation.requestLocationUpdate();
                }
            }
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfos) {
            final String TAG = "onCellInfoChanged";
            if (cellInfos == null) {
                if (DBG) Log.w(TAG, "Null cellInfos");
                if (bDebugFlag) writeCellString("// " + TAG + " Null cellInfos\n");
            } else {
                if (DBG) Log.w(TAG, "Info for " + cellInfos.size() + " cells");
                processCellInfos(cellInfos, false);
            }
    }

        private int notifyConnection(int state, int nType) {
            int nTone = 0;

            // This returns -1 when sound is off, and 0 when the state or network type has no tone.
            if (!bSoundFlag) return -1;

            if (state == TelephonyManager.DATA_CONNECTED) {
                switch (nType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A: nTone = 6; break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT: nTone = 3; break;
                    case TelephonyManager.NETWORK_TYPE_LTE: nTone = 91; break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD: nTone = 90; break;
                    default:
                        break;
                }
            } else if (state == TelephonyManager.DATA_DISCONNECTED) {
                switch (nType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A: nTone = 4; break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT: nTone = 1; break;
                    case TelephonyManager.NETWORK_TYPE_LTE: nTone = 86; break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD: nTone = 94; break;
                    default:
                        break;
                }
            }
            return nTone;
        }

        // Only logs the data activity
        @Override
        public void onDataActivity(int direction) {
            final String TAG = "onDataActivity";
            String debugstr;
            switch (direction) {
                case TelephonyManager.DATA_ACTIVITY_NONE:
                    debugstr = "DATA_ACTIVITY_NONE ";
                    debugstr += mConnectionState;
                    if (mConnectionState == TelephonyManager.DATA_CONNECTED) {
                        if (DBG) Log.i(TAG, debugstr);
                    } else {
                        if (DBG) Log.i(TAG, debugstr);
                    }
                    break;

                case TelephonyManager.DATA_ACTIVITY_IN:
                    debugstr = "DATA_ACTIVITY_IN ";
                    debugstr += mConnectionState;
                    if (mConnectionState == TelephonyManager.DATA_CONNECTED) {
                        if (DBG) Log.i(TAG, debugstr);
                    } else {
                        if (DBG) Log.i(TAG, debugstr);
                    }
                    break;

                case TelephonyManager.DATA_ACTIVITY_OUT:
                    debugstr = "DATA_ACTIVITY_OUT ";
                    debugstr += mConnectionState;
                    if (mConnectionState == TelephonyManager.DATA_CONNECTED) {
                        if (DBG) Log.i(TAG, debugstr);
                    } else {
                        if (DBG) Log.i(TAG, debugstr);
                    }
                    break;

                case TelephonyManager.DATA_ACTIVITY_INOUT:
                    debugstr = "DATA_ACTIVITY_INOUT ";
                    debugstr += mConnectionState;
                    if (mConnectionState == TelephonyManager.DATA_CONNECTED) {
                        if (DBG) Log.i(TAG, debugstr);
                    } else {
                        if (DBG) Log.i(TAG, debugstr);
                    }
                    break;

                default:
                    break;
            }
        }


        @Override
        public void onDataConnectionStateChanged(int state, int nType) {
            final String TAG = "onDataConnectionState";
            super.onDataConnectionStateChanged(state, nType);

            nTime = mTime = System.currentTimeMillis();

            // mNetworkType decides bIsLte in onSignalStrengthsChanged.
            mNetworkType = nType;
            mConnectionState = state;

            String debugstr="DATA ";
            debugstr += decodeConnectionState(state) + " " + decodeNetworkType(nType);

            int nTone = -1;
            // nTone stays -1 when sound is off and is passed to makeToast either way.
            if (bSoundFlag) nTone = notifyConnection(state, nType);

            makeToast(debugstr, Toast.LENGTH_LONG, nTone);
            if (DBG) Log.i(TAG, debugstr);

            // Outside LTE, the LTE readings are reset to -1 so stale values are not shown. On LTE,
            // bIsLte is set at once, without waiting for the next signal update.
            if (mNetworkType != TelephonyManager.NETWORK_TYPE_LTE) {
                mSignalStrength = mRSRP = mRSRQ = mRSSNR = mCQI = -1;
            } else {
                bIsLte = true;
            }
            if (bCellWriteFlag && dataCellOut != null) writeCellRow(Reason.DATA);
            showLine3(true);
            showLine10();
            showLine11(true, false);
        }
    };
}
