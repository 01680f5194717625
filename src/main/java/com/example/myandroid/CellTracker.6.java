package com.example.myandroid;
import android.Manifest;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.FileOutputStream;
import java.util.Locale;

public class CellTracker extends FragmentActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static boolean DBG = false;
    private static boolean bNewLocationFlag = true; // use GoogleApiClient Interface or Android LocationManager Interface
    private static boolean bCellWriteFlag = true;
    private static boolean bGpsWriteFlag = true;
    private static boolean bSoundFlag = false;
    private static boolean bDebugFlag = false;
    private static final int[] USCellularSIDs = {271, 427, 445, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482};
    private static final int[] VerizonSIDs = {2, 28, 60, 119, 300, 428, 1746, 1748, 2020};
    private static final int[] SprintSIDs = {4106};

    private static double dLatitude = 0.0, dLongitude = 0.0; // current actual position
    private double bsLatitude, bsLongitude; // current base station position
    private boolean bBaseCoordinateFlag; // true if base station lat, lon non-zero
    private int sectorDigit;
    private int mMask; // mask of the cell ID digit expected to match the sector
    private boolean bCenterView = true;

    private TelephonyManager mTelephonyManager = null;
    private boolean bTelephonyListenerEnabled = false;
    private int mCellConnectionType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    private String mNetworkOperatorName = "";
    private int nMCC = -1;
    private boolean mVerizonFlag = false;
    private boolean mSprintFlag = false;
    private boolean mUSCellularFlag = false;
    // parameters from the CellInfo
    private int SID = 0, NID = 0, BID = 0; // CDMA
    /**
     * Integer.MAX_VALUE means no base station position is known.
     */
    private int bsLatRaw=Integer.MAX_VALUE, bsLonRaw=Integer.MAX_VALUE;
    private int cdmaDbm = 0, cdmaEcio = 0;
    private int LAC = 0, CID = 0, PSC = -1; // GSM, UMTS and LTE
    private int evdoDbm = 0, evdoEcio = 0, evdoSnr = 0;
    private int mArfcn = -1, mBsic = -1, mUarfcn = -1, mEarfcn = -1;

    private boolean bGpsFlag = false, bNetworkFlag = false, bFusedFlag = false, bWiFiFlag = false;
    private boolean bGpsOldFlag = false, bFusedOldFlag = false;
    private String sNLT = null;
    private LocationManager mLocationManager = null;
    private boolean bLocationManagerEnabled = false, bNewLocationManagerEnabled = false;
    private double mAltitude = -1.0;
    private float mAccuracy = -1.0f, mSpeed = -1.0f, mBearing = -1.0f;
    private String mProvider = "none";

    private double dLatitudeOld = 0.0, dLongitudeOld = 0.0; // previous position used for shift decision
    private double dShift = 0.0; // distance travelled between 2 last points
    private int mLocationIgnored = 0; // number updates ignored because no significant change
    private long mTime = 0, gTime = 0;

    private boolean bGpsListening = false;
    private FileOutputStream dataCellOut = null;
    private FileOutputStream dataGpsOut = null;
    private ToneGenerator toneG = null;
    private GpsStatus.Listener mGpsStatusListener = event -> { };
    private GnssStatus.Callback mGnssStatusCallback = null;

    private void analyzeLocation(String TAG, Location location) {
        if (location == null) {
            return;
        }
        mProvider = location.getProvider();
        sNLT = null;
        bGpsFlag = mProvider.compareTo("gps") == 0;
        bFusedFlag = mProvider.compareTo("fused") == 0;
        bNetworkFlag = mProvider.compareTo("network") == 0;
        // Any provider other than gps, fused or network is counted as Wi-Fi.
        bWiFiFlag = !bGpsFlag && !bFusedFlag && !bNetworkFlag;
        gTime = location.getTime();
        dLatitude = location.getLatitude();
        dLongitude = location.getLongitude();
        mAltitude = -1.0;
        if (location.hasAltitude()) {
            mAltitude = location.getAltitude();
        }
        mAccuracy = -1.0f;
        if (location.hasAccuracy()) {
            mAccuracy = location.getAccuracy();
        }
        mSpeed = -1.0f;
        if (location.hasSpeed()) {
            mSpeed = location.getSpeed();
        }
        mBearing = -1.0f;
        if (location.hasBearing()) {
            mBearing = location.getBearing();
        }
        if (DBG) {
            Log.v(TAG, mProvider + " " + dLatitude + " " + dLongitude + " alt " + mAltitude + " acc " + mAccuracy
                    + " vel " + mSpeed + " bea " + mBearing);
        }
        String LL = "(Location Listener)";
        // Network and other fixes skip the shift test and do not move dLatitudeOld. They still
        // clear the old-provider flags below, so the next GPS or fused fix is always accepted.
        if (!bGpsFlag && !bFusedFlag) {
            if (DBG) {
                String str;
                if (bNetworkFlag) {
                    str = "NETWORK";
                } else if (bWiFiFlag) {
                    str = "WIFI";
                } else {
                    str = "UNKNOWN";
                }
                str += " " + makeStringFromLatLong(dLatitude, dLongitude) + " acc " + mAccuracy + " deltaT " + (gTime - mTime);
                Log.v(TAG, str + " " + LL);
            }
        } else {
            // The first fix is never skipped, because both old-provider flags start false.
            if (dLatitude == dLatitudeOld && dLongitude == dLongitudeOld) {
                dShift = 0.0;
            } else {
                dShift = earthDistance(dLatitudeOld, dLongitudeOld, dLatitude, dLongitude);
            }
            // skip small shifts, at most 8 in a row, if the previous fix was also GPS or fused
            if (dShift < mAccuracy / 10.0f && mLocationIgnored++ < 8 && (bGpsOldFlag || bFusedOldFlag)) {
                if (DBG) {
                    Log.w(TAG, "Ignoring location update " + dShift + " < " + mAccuracy + "/10 " + mLocationIgnored
                            + " (" + Math.round((dLatitude - dLatitudeOld) * 1E07) + ", "
                            + Math.round((dLongitude - dLongitudeOld) * 1E07) + ") * 1E-7 degrees");
                }
                // Returning here leaves dLatitudeOld and the old-provider flags untouched, writes
                // no rows and does no recentering.
                return;
            }
            dLatitudeOld = dLatitude;
            dLongitudeOld = dLongitude;
            mLocationIgnored = 0;
            showLine4(true);
            if (mAltitude >= 0.0 || mAccuracy >= 0.0f || mSpeed >= 0.0f) {
                showLine5(true);
            }
            if (bGpsWriteFlag && dataGpsOut != null) {
                StringBuilder sb = new StringBuilder(128);
                sb.append("GNSS LL ");
                sb.append(makeStringFromTime(gTime));
                sb.append(" ");
                sb.append(makeStringFromLatLong(dLatitude, dLongitude));
                sb.append(" alt ");
                if (isInteger(mAltitude)) {
                    sb.append((int) mAltitude);
                } else {
                    sb.append(mAltitude);
                }
                sb.append(" acc ");
                if (isInteger(mAccuracy)) {
                    sb.append((int) mAccuracy);
                } else {
                    sb.append(mAccuracy);
                }
                sb.append(" vel ");
                if (isInteger(mSpeed)) {
                    sb.append((int) mSpeed);
                } else {
                    sb.append(mSpeed);
                }
                sb.append(" bea ");
                if (isInteger(mBearing)) {
                    sb.append((int) mBearing);
                } else {
                    sb.append(mBearing);
                }
                sb.append("\n");
                writeGpsRow(sb.toString());
            }
        }
        bGpsOldFlag = bGpsFlag;
        bFusedOldFlag = bFusedFlag;
        showLine1(false, mCellConnectionType);
        if (bBaseCoordinateFlag) {
            showLine6(2);
        }
        if (bCellWriteFlag && dataCellOut != null) {
            Reason reason;
            if (bGpsFlag) {
                reason = Reason.GPS;
            } else if (bWiFiFlag) {
                reason = Reason.WIFI;
            } else if (bNetworkFlag) {
                reason = Reason.NETWORK;
            } else if (bFusedFlag) {
                reason = Reason.FUSED;
            } else {
                reason = Reason.NOREASON;
            }
            writeCellRow(reason);
        }
        if (bCenterView) {
            recenterPoint(TAG, dLatitude, dLongitude);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (DBG) {
            Log.e("CellTracker", "Connection failed " + connectionResult);
        }
        // bNewLocationFlag is static, so the fallback to LocationManager outlives this activity
        // instance. shutDown only removes LocationManager updates while this flag is false.
        bNewLocationFlag = false;
        bNewLocationManagerEnabled = false;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (DBG) {
            Log.e("CellTracker", "Connection suspended " + cause);
        }
        bNewLocationFlag = false;
        bNewLocationManagerEnabled = false;
    }

    // Close up things
    private void shutDown() {
        String TAG = "shutDown";
        if (mTelephonyManager != null && bTelephonyListenerEnabled) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            bTelephonyListenerEnabled = false;
        }
        if (!bNewLocationFlag && mLocationManager != null && bLocationManagerEnabled) {
            if (checkMyPermission(Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
                mLocationManager.removeUpdates(mLocationListener);
                bLocationManagerEnabled = false;
            } else {
                Log.e(TAG, "ACCESS_FINE_LOCATION permission not granted");
            }
        }
        // GnssStatus.Callback exists from API 24 on, and earlier releases use the GpsStatus
        // listener. The unregistration must match the way the listener was registered.
        if (mLocationManager != null && bGpsWriteFlag && bGpsListening) {
            if (Build.VERSION.SDK_INT >= 24) {
                mLocationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
            } else {
                mLocationManager.removeGpsStatusListener(mGpsStatusListener);
            }
            bGpsListening = false;
        }
    }

    private void notifySound(int nTone, int nTime) {
        // Plays only when sound is enabled and a ToneGenerator exists. nTime is the duration in
        // milliseconds.
        if (bSoundFlag && toneG != null) {
            toneG.startTone(nTone, nTime); // ToneGenerator object
        }
    }

    /**
     * Returns (0, 0) when bsLatRaw is zero or the geo location is (0, 0), and callers must read
     * (0, 0) as no result. The parameter shadows the field of the same name, so the field is never
     * changed here.
     */
    private Pair<Integer, Integer> sgxLocationFix(int bsLatRaw, double geoLocLatitude, double geoLocLongitude) {
        String TAG = "sgxLocationFix";
        // convert geo location latitudes and longitudes to quarter seconds
        // bsLatRaw holds the low 16 bits of the base station longitude (high half) and latitude (low half);
        // complete each with the high bits that bring it closest to the geo location
        if (bsLatRaw == 0 || (geoLocLatitude == 0 && geoLocLongitude == 0)) {
            return Pair.create(0, 0);
        }
        int iLat = decDegreesToQuartSec(geoLocLatitude);
        int iLon = decDegreesToQuartSec(geoLocLongitude);
        // Unsigned shift, so a set top bit does not spread sign bits into the longitude half.
        int bsLonLow = (bsLatRaw >>> 16);
        int bsLatLow = (bsLatRaw & 0xFFFF);
        bsLatRaw = tweak(iLat, bsLatLow);
        int bsLonRaw = tweak(iLon, bsLonLow);
        if (DBG) {
            Log.w(TAG, "Corrected bsLat " + bsLatRaw + "  corrected bsLon " + bsLonRaw);
        }
        return Pair.create(bsLatRaw, bsLonRaw);
    }

    /**
     * Rebuilds a full angle from its low 16 bits. It borrows the high 16 bits of the nearby
     * reference angle iAng, then tries one step of 0x10000 up or down and keeps whichever result
     * lands closer. Example: iAng 0x00012345 (74565) and bsAngLow 0xFFF0 give 0x0001FFF0 (131056),
     * which is 56491 away. 0x0000FFF0 (65520) is only 9045 away, so it wins.
     */
    private int tweak(int iAng, int bsAngLow) {
        // The mask keeps the sign bits of a negative iAng, so southern and western angles are
        // completed the same way.
        int bsAng = (bsAngLow | (iAng & 0xFFFF0000));
        int dAng = Math.abs(bsAng - iAng);
        if (bsAng < iAng) {
            int bsAngAlt = bsAng + 0x10000;
            int dAngAlt = Math.abs(bsAngAlt - iAng);
            if (dAngAlt < dAng) {
                bsAng = bsAngAlt;
            }
        } else {
            int bsAngAlt = bsAng - 0x10000;
            int dAngAlt = Math.abs(bsAngAlt - iAng);
            if (dAngAlt < dAng) {
                bsAng = bsAngAlt;
            }
        }
        return bsAng;
    }

    private void guessCarrier_cdma(int SID) {
        mVerizonFlag = false;
        mUSCellularFlag = false;
        mSprintFlag = false;

        if (mNetworkOperatorName.contains("Verizon")) {
            mVerizonFlag = true;
        }
        if (mNetworkOperatorName.contains("U.S. Cellular")) {
            mUSCellularFlag = true;
        }
        if (mNetworkOperatorName.contains("Sprint")) {
            mSprintFlag = true;
        }

        // Checked in the order Sprint, Verizon, U.S. Cellular, stopping at the first SID hit. A
        // flag set from the operator name stays set, so more than one flag can be true.
        for (int nSID : SprintSIDs) {
            if (SID == nSID) {
                mSprintFlag = true;
                return;
            }
        }

        for (int nSID : VerizonSIDs) {
            if (SID == nSID) {
                mVerizonFlag = true;
                return;
            }
        }

        for (int nSID : USCellularSIDs) {
            if (SID == nSID) {
                mUSCellularFlag = true;
                return;
            }
        }
    }

    private int guessSectorDigit_cdma(int SID, int BID) {
        String TAG = "guessSectorDigit_cdma";
        // Verizon Wireless, U.S. Cellular and Sprint USA ONLY
        guessCarrier_cdma(SID);
        // The carrier flags are refreshed before this check. On a zero SID or BID, sectorDigit and
        // mMask keep their previous values.
        if (SID == 0 || BID == 0) {
            return 0;
        }
        if (mVerizonFlag || mSprintFlag) {
            // Third hex digit from the right, e.g. BID 0x1234 gives 2.
            sectorDigit = (BID >>> 8) & 15;
            mMask = 0xf00;
        } else if (mUSCellularFlag) {
            // Last hex digit, e.g. BID 0x1A3 gives 3.
            sectorDigit = BID & 15;
            mMask = 0xf;
        } else {
            sectorDigit = 0;
            mMask = 0;
        }

        String sTextCDMA = "sectorDigit (CDMA) " + sectorDigit + " " + BID + " (0x" +
                Integer.toHexString(BID).toUpperCase(Locale.US) + ") ";
        if (mVerizonFlag) {
            sTextCDMA += " (verizon)";
        }
        if (mSprintFlag) {
            sTextCDMA += " (SPRINT)";
        }
        if (mUSCellularFlag) {
            sTextCDMA += " (US Cellular)";
        }
        if (DBG) {
            if (sectorDigit >= 1 && sectorDigit <= 3) {
                Log.i(TAG, sTextCDMA);
            } else {
                Log.w(TAG, sTextCDMA);
            }
        }
        // Only 1 to 3 are kept as sectors, and 0 means unknown.
        if (sectorDigit > 3) {
            sectorDigit = 0; // also rejects 0xF
        }
        return sectorDigit;
    }

    // guess the sector from the last decimal digit or the last hex digit of the cell ID
    private int guessSectorDigit_gsm(int CID) {
        String TAG = "guessSectorDigit_gsm";
        // Below 65535 the last decimal digit is used, e.g. CID 12343 gives 3. Exactly 65535 falls
        // to the hex branch and gives 15, which is rejected later. Negative CIDs give 0.
        if (CID >= 0 && CID < 65535) {
            int decDigit = CID % 10;
            sectorDigit = decDigit % 15;
            mMask = 0; // unknown
        } else if (CID >= 0 && CID < 0xffffff) {
            // Last hex digit, e.g. CID 0xABC12 gives 2.
            sectorDigit = CID & 15;
            mMask = 15;
        } else {
            sectorDigit = 0;
            mMask = 0;
        }
        String sTextGSM = "sectorDigit (GSM) " + sectorDigit + " " + CID + " (0x" + Integer.toHexString(CID).toUpperCase(Locale.US) + ") ";
        if (DBG) {
            if (sectorDigit >= 1 && sectorDigit <= 3) {
                Log.i(TAG, sTextGSM);
            } else {
                Log.w(TAG, sTextGSM);
            }
        }
        if (sectorDigit > 3) {
            sectorDigit = 0; // also rejects 0xF
        }
        return sectorDigit;
    }

    private void processCellInfo(CellInfoCdma nCell, int kcell) {
        String TAG = "processCellInfo Cdma";
        boolean cellInfoFirst = (kcell == 0);
        boolean bRegistered = nCell.isRegistered();
        CellIdentityCdma nCid = nCell.getCellIdentity();
        if (DBG) Log.i(TAG, "CDMA " + kcell + ((bRegistered) ? " (reg) " : " (not reg) ") + nCid);
        if (bDebugFlag) writeCellString("// " + TAG + " CDMA " + kcell + (bRegistered ? " (reg " : " (not reg) ") + nCid + "\n");
        int xSID = nCid.getSystemId();
        int xNID = nCid.getNetworkId();
        int xBID = nCid.getBasestationId();

        bsLatRaw = nCid.getLatitude(); // positive N, negative S
        bsLonRaw = nCid.getLongitude();
        // Integer.MAX_VALUE from the cell identity means unavailable and becomes 0, which the
        // checks below treat as missing.
        if (xSID == Integer.MAX_VALUE) xSID = 0;
        if (xNID == Integer.MAX_VALUE) xNID = 0;
        if (xBID == Integer.MAX_VALUE) xBID = 0;
        // Quarter seconds of arc: 90 degrees is 90 * 3600 * 4 = 1296000, and 180 degrees is
        // 2592000. Anything outside these ranges is marked unknown with Integer.MAX_VALUE.
        if (bsLatRaw > 1296000 || bsLatRaw < -1296000) bsLatRaw = Integer.MAX_VALUE; // illegal
        if (bsLonRaw > 2592000 || bsLonRaw < -2592000) bsLonRaw = Integer.MAX_VALUE; // illegal
        // A registered cell lacking an ID is not stored, but its signal strength is still read
        // below.
        if (bRegistered && (xBID == 0 || xNID == 0 || xSID == 0)) { // missing vital info
            if (DBG) {
                Log.e(TAG, "CDMA:  " + xSID + ":" + xNID + ":" + xBID);
            }
        } else {
            // if registered, is reliable source of information for this parameter
            // else only use if serving station not seen yet
            if (bRegistered || cellInfoFirst) {
                BID = xBID;
                NID = xNID;
                SID = xSID;
                if (SID == 0 && NID == 0 && BID == 0) {
                    Log.e(TAG, "CDMA: " + SID + ":" + NID + ":" + BID);
                }
                // Identifiers from other cell types are reset before the CDMA values are shown and
                // written.
                mUarfcn = -1;
                mBsic = -1;
                mArfcn = -1;
                CID = 0;
                LAC = 0;
                PSC = -1;
                mCellConnectionType = TelephonyManager.PHONE_TYPE_CDMA;
                showLine1(true, mCellConnectionType);
                // A single cell can write up to three rows: identity, base station position and
                // signal.
                if (bCellWriteFlag && dataCellOut != null) {
                    writeCellRow(Reason.CELLINFO);
                }
            }
            if (cellInfoFirst) {
                requestMmapLocation(nMCC, SID, NID, BID, TelephonyManager.PHONE_TYPE_CDMA);
            }
            // Zero counts as no position, as Integer.MAX_VALUE does.
            if (bsLatRaw != Integer.MAX_VALUE && bsLatRaw != 0 && bsLonRaw != Integer.MAX_VALUE && bsLonRaw != 0) {
                convertLatLong(bsLatRaw, bsLonRaw);
                showLine6(3); // base station position
                if (bCellWriteFlag && dataCellOut != null) {
                    writeCellRow(Reason.CELLINFO);
                }
            }
            if (DBG) {
                Log.i(TAG, "CDMA " + kcell + ((bRegistered) ? " (reg) " : " (not reg) ") + xSID + ":" + xNID + ":" + xBID + " " + bsLatitude + " " + bsLongitude);
            }
        }
        CellSignalStrengthCdma nCdma = nCell.getCellSignalStrength();
        if (DBG) Log.i(TAG, "CDMA " + kcell + ((bRegistered) ? " (reg) " : " (not reg) ") + nCdma);
        if (bDebugFlag) writeCellString("// " + TAG + " CDMA " + kcell + ((bRegistered) ? " (reg) " : " (not reg) ") + nCdma + "\n");
        cdmaDbm = nCdma.getCdmaDbm();
        cdmaEcio = nCdma.getCdmaEcio();
        evdoDbm = nCdma.getEvdoDbm();
        evdoEcio = nCdma.getEvdoEcio();
        evdoSnr = nCdma.getEvdoSnr();
        if (bRegistered || cellInfoFirst) {
            // Integer.MAX_VALUE marks an unavailable value, and -120 dBm or weaker is treated as
            // no usable signal.
            if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE) {
                showLine2(mCellConnectionType);
                if (bCellWriteFlag && dataCellOut != null) {
                    writeCellRow(Reason.CELLINFO);
                }
            } else {
                if (DBG) Log.w(TAG, "No useful CDMA SIGNAL info cdmaDBm=" + cdmaDbm + " cdmaEcio=" + cdmaEcio);
            }
            if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) {
                showLine3(true);
                if (bCellWriteFlag && dataCellOut != null) {
                    writeCellRow(Reason.CELLINFO);
                }
            } else if (mArfcn < 0 && mUarfcn < 0 && mEarfcn < 0) {
                showLine3(true);
            }
        }
    }

}
