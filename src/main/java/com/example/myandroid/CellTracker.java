/*
 * Tracks the phone's serving cell, signal strength, data connection and position in one map
 * activity. It shows them on eleven screen text lines and two map markers, appends CSV rows to a
 * cell log and text rows to a GPS log. Telephony callbacks and processCellInfos fill shared
 * identity and signal fields such as LAC/CID, SID/NID/BID, TAC/CI and mRSRP, and location
 * callbacks fill dLatitude, dLongitude and the accuracy fields; makeRow snapshots all of them for
 * each row. A new cell starts requestMmapLocation, whose background thread posts its result back
 * through mHandler. onResume opens files and registers listeners and receivers; onPause and
 * onDestroy remove them and save preferences.
 */
package com.example.myandroid;

import static android.telephony.TelephonyManager.PHONE_TYPE_CDMA;
import static android.telephony.TelephonyManager.PHONE_TYPE_GSM;
import static android.telephony.TelephonyManager.PHONE_TYPE_NONE;
import static android.telephony.TelephonyManager.PHONE_TYPE_SIP;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * CELLULAR INFO TRACKER
 */
@SuppressWarnings("MagicNumber")
public class CellTracker extends FragmentActivity
        implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {



    /**
     * Static switches. DBG turns on extra logging; the others enable row writing on touch, timed
     * cell info fetches and location update requests.
     */
    // configurable
    private static boolean DBG = false;

    // warning sound to be played when we go off grid
    // enable verbose http debug logging
    private static boolean bSoundFlag = false, bDebugFlag = false;

    // write cell data to file
    // Write Cell Data file
    /**
     * Static, so these settings outlive a recreated activity for as long as the process lives.
     */
    // enable local cell log
    private static boolean bCellWriteFlag = true;


    // get information about all cells (may not be supported on the device)
    private static boolean bGetAllCellInfoFlag = true;

    // request cell location data be refreshed
    private static boolean bRequestUpdateFlag = true;


    // Tower coordinate world
    private boolean bBaseCoordinateFixed;

    // true if base station lat, lon non-zero
    private boolean bBaseCoordinateFlag;
    /**
     * Set only by the table branch of convertLatLong, when the base station table returns a
     * non-zero position for SID:NID:BID; showLine6 then tags the position (TBL). It is cleared
     * together with bBaseCoordinateFixed at every new CellLocation and at the start of each
     * convertLatLong call.
     */
    private boolean bBaseCoordinateOracle;

    // MMAP stuff
    double dMmapLatitude;
    /**
     * Position from the last cell lookup in decimal degrees, which readMmapData derives from
     * microdegrees. Zero in both means no result: showLine7 then draws nothing and makeRow leaves
     * the mmap columns empty. onCellLocationChanged and requestMmapLocation zero them before a new
     * lookup, so rows written in the meantime don't carry the previous cell's position.
     */
    double dMmapLongitude;

    // mask of the cell ID digit expected to match the sector
    private int mMask;
    private int sectorDigit;
    /**
     * Sector of the previous cell location; passingSense is the difference sectorDigit minus this.
     */
    private int sectorDigitOld;

    /**
     * True while a fetch is queued on mHandler.
     */
    // delayed task pending to get all the cell infos
    private boolean bWaitingCellInfos = false;
    /**
     * Radio family of the latest cell data: 0 for none, 1 (PHONE_TYPE_GSM) for GSM and WCDMA, 2
     * (PHONE_TYPE_CDMA) for CDMA. showLine1, showLine2 and makeRow's connection column switch on
     * it, and getPhoneType seeds it from the phone type so the first redraws have a format before
     * any cell data arrives.
     */
    private int mCellConnectionType = 0;

    // output file
    private FileOutputStream dataCellOut = null;

    /**
     * True when getPhoneType found a GSM phone; onSignalStrengthsChanged combines it with
     * SignalStrength.isGsm() to label a reading GSM, LTE, CDMA or ???.
     */
    private boolean bPhoneGsmFlag = false;
    /**
     * Result of SignalStrength.isGsm() for the latest reading; together with bPhoneGsmFlag it
     * chooses the label logged for that reading.
     */
    private boolean bIsGsmOrLte = false;
    private boolean bIsLte = false;
    private boolean bIsLteOld = false;


    // parameters from the CellInfo
    // CDMA
    // CDMA System ID
    // CDMA Network ID
    // CDMA Base Station ID
    // cell
    private int SID = 0, NID = 0, BID = 0;
    /**
     * Identity of the previous CDMA cell location. A change of SID or NID resets passingSense and
     * refreshes operator data through getRegisteredInfo; a change of BID alone is checked for a
     * sector move.
     */
    private int xSIDold = 0, xNIDold = 0, xBIDold = 0;
    /**
     * Direction of the last move between sectors of one site: -1, 0 or 1 after wrap-around.
     * showLine1 maps it through passing[passingSense + 1] to R, blank or L. For example a move
     * from sector 3 to sector 1 gives 1 - 3 = -2, which wraps to 1 and shows L.
     */
    private int passingSense = 0;

    /**
     * Raw base station latitude reported by CDMA, in quarter arc-seconds; Integer.MAX_VALUE means
     * not reported. Both raw values are reset for every new CellLocation, checked for range in
     * processCellInfo and turned into bsLatitude and bsLongitude by convertLatLong.
     */
    private int bsLatRaw = Integer.MAX_VALUE;
    private int bsLonRaw = Integer.MAX_VALUE;


    // GSM, UMTS and LTE
    // GSM / WCDMA
    // GSM Location Area Code
    // GSM Cell ID
    // GSM Primary Scrambling Code
    private int LAC = 0, CID = 0, PSC = -1;
    /**
     * LAC and CID of the previous GSM cell location. A LAC change resets passingSense and
     * refreshes operator data; a CID change within one LAC is checked for a sector move.
     */
    private int xLACold = 0, xCIDold = 0;
    

    /**
     * These stay -1 until parseOperator stores a value, and it stores -1 again when the operator
     * string is too short.
     */
    // GSM Mobile Country Code
    // SIM MCC / MNC
    private int nMCC = -1, sMCC = -1;

    // GSM Mobile Network Code
    private int nMNC = -1, sMNC = -1, nMNCold = -1;


    // GSM / WCDMA / LTE
    private int mMCC = -1, mMNC = -1;

    // LTE
    private int TAC = 0, CI = 0;


    // GSM / WCDMA
    // used for Gsm and Wcdma
    private int gsmSignalStrength = 0, gsmBitErrorRate = 0;

    /**
     * CDMA and EvDo readings as the platform reports them. The -120 dBm and -160 Ec/Io floors in
     * showLine2, showLine3 and makeRow mark a reading as unusable.
     */
    private int cdmaDbm = 0, cdmaEcio = 0;

    // EvDO
    private int evdoDbm = 0, evdoEcio = 0, evdoSnr = 0;


    /**
     * LTE signal strength taken from SignalStrength or CellSignalStrengthLte. It is -1 when the
     * data network is not LTE and 99 when extraction found no value; showLine10 and showLine11
     * print LTE details only when it is above 0.
     */
    private int mSignalStrength = -1;
    /**
     * LTE RSRP, RSRQ, RSSNR and CQI. The extract methods turn Integer.MAX_VALUE into -1, and all
     * of them go to -1 whenever the network type is not LTE.
     */
    private int mRSRP = -1, mRSRQ = -1, mRSSNR = -1, mCQI = -1;

    /**
     * Data network type (TelephonyManager.NETWORK_TYPE_*) from onDataConnectionStateChanged or
     * getRegisteredInfo; decodeNetworkType and decodeNetworkClass turn it into a name and a
     * generation digit for the screen and the NetworkType column.
     */
    private int mNetworkType = 0;
    /**
     * Last data connection state from onDataConnectionStateChanged; onDataActivity only adds it to
     * log text.
     */
    private int mConnectionState = 0;


    /**
   * Wall-clock milliseconds of the latest fused fix; 0 until the first one arrives.
   */
    // time stamps
    private long mTime = 0L, cTime = 0L, sTime = 0L, nTime = 0L;


    // used to initiate requests for all cell information in the 'all cells' list
    private Handler mHandler = null;

    // Reflected LTE getters of CdmaCellLocation, used before API 21
    private Method mGetLteCellId = null;
    /**
     * Both stay null from API 21 up, because getByReflection fetches them only below that level;
     * onCellLocationChanged invokes each only when it is non-null.
     */
    private Method mGetLteTac = null;

    // Last values seen, to ignore repeated calls
    private SignalStrength oldSignalStrengths = null;
    /**
     * Last CellLocation and SignalStrength handled. The callbacks compare new ones with equals()
     * and return on a match, so a repeated report writes no extra row and redraws nothing.
     */
    private CellLocation oldCellLocation = null;


    /**
     * Runs on mHandler 30 s after a counted touch or a dim.
     */
    // delayed task reference
    private Runnable mGetAllCellInfos = CellTrackerCellInfosRunnable.create(this);

    /**
     * Reads the whole cell list at once and hands it to processCellInfos with getAllCellInfoFlag
     * false, so the API 24 identity reset there doesn't happen. Clearing bWaitingCellInfos first
     * lets the next touch, screen dim, resume or LTE signal update post another delayed fetch; a
     * missing manager or a null list simply ends the cycle.
     */
    final void fetchAllCellInfos() {
        bWaitingCellInfos = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
            if (cellInfos != null) processCellInfos(cellInfos, false);
        }
    }


    /*
     * google GNSS list
     */
    private final String[] sType = {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO"};

    /**
     * Telephony callbacks, registered in startUpListeners for data connection, cell location,
     * signal strength and cell info changes, and removed in shutDown. Each callback updates the
     * shared identity or signal fields, redraws its screen lines and, while cell logging is on,
     * appends a row tagged with its own Reason.
     */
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
            // A lookup result belongs to the previous cell; zeroing it keeps rows written before
            // the new lookup finishes from carrying the old position.
            dMmapLatitude = dMmapLongitude = 0.0;

            if (DBG) Log.v(TAG, "CellLocation:     " + cellLocation);
            oldCellLocation = cellLocation;

            // cTime and mTime share one clock reading, so makeRow's c_dt is 0 for rows written
            // from this callback.
            cTime = mTime = System.currentTimeMillis();

            // Format selector for makeID: 1 for GSM, 2 for CDMA, and 4 when the GSM location
            // carries a PSC; makeID prints TAC:CI for 4.
            int phoneType = 0;

            // Raw coordinates and all three base flags are reset for every cell. Only the CDMA
            // branch fills them again, so after a GSM location bBaseCoordinateFlag stays false, ID
            // stays null and showBaseOnMap removes marker A.
            bsLatRaw = bsLonRaw = Integer.MAX_VALUE;

            bBaseCoordinateFlag = false;
            bBaseCoordinateFixed = bBaseCoordinateOracle = false;

            if (cellLocation instanceof GsmCellLocation) {
                phoneType = 1;
                GsmCellLocation gsmCL = (GsmCellLocation)cellLocation;
                if (DBG) Log.v(TAG, "GsmCellLocation: " + gsmCL);
                if (bDebugFlag) writeCellString("// (GSM) " + TAG + " " + gsmCL + "\n");

                int xCID = gsmCL.getCid();
                // The code treats Integer.MAX_VALUE as an unknown field; turning it into -1 lets
                // the > 0 tests below reject it.
                if (xCID == Integer.MAX_VALUE) xCID = -1;

                int xLAC = gsmCL.getLac();
                if (xLAC == Integer.MAX_VALUE) xLAC = -1;

                int xPSC = gsmCL.getPsc();
                if (xPSC == Integer.MAX_VALUE) xPSC = -1;

                if (xPSC != -1) phoneType = 4;

                // A GSM cell has no CDMA identity, so SID, NID and BID are cleared and makeRow
                // leaves those columns empty.
                SID = NID = BID = 0;

                // Also sets mMask, which the CID comparison below depends on.
                sectorDigit = guessSectorDigit_gsm(xCID);

                // A new LAC or an unknown sector resets passingSense. Otherwise a CID change
                // counts as a sector move only when the two IDs agree outside mMask. With mMask
                // 15, 0x12341 to 0x12343 XOR to 0x2, nothing outside the mask, so the sense is 3 -
                // 1 = 2, wrapped to -1 (R). With mMask 0 the inverted mask keeps every bit, so any
                // CID change resets the sense.
                if ((xLAC != xLACold) || sectorDigit <= 0) {
                    passingSense = 0;
                }
                else if (xCID != xCIDold) {
                    if (((xCIDold ^ xCID) & ~mMask) == 0) {
                        passingSense = sectorDigit - sectorDigitOld;
                        if (passingSense < -1) passingSense += 3;
                        else if (passingSense > 1) passingSense -= 3;
                    } else {
                        passingSense = 0;
                    }
                }
                // Network code priority for the lookup: MCC and MNC from the last CellInfo, then
                // the registered network operator, then the SIM. When the GSM IDs are unusable but
                // CellInfo left a TAC and CI, those are looked up instead as type 4.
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

                // Operator data is re-read only when the network code or the LAC changes. nMNCold
                // and xLACold are updated together, so the next location compares against this
                // one.
                if ((nMNC != nMNCold) || xLAC != xLACold) {
                    getRegisteredInfo();
                    nMNCold = nMNC;
                    xLACold = xLAC;
                }
                // Stored only after the passingSense check above, which needs the previous values.
                if (xCID != xCIDold) xCIDold = xCID;
                if (sectorDigit != sectorDigitOld) sectorDigitOld = sectorDigit;

                mCellConnectionType = 1;

                // From API 24 on this callback leaves LAC, CID and PSC to the CellInfo handlers;
                // below it, it is their source, and only for positive LAC and CID.
                if (Build.VERSION.SDK_INT < 24 && xLAC > 0 && xCID > 0) {
                    LAC = xLAC;
                    CID = xCID;
                    PSC = xPSC;
                }

            } else if (cellLocation instanceof CdmaCellLocation) {
                // CDMA branch: reads SID, NID and BID plus the base station's raw coordinates,
                // which convertLatLong turns into the marker position at the end.
                phoneType = 2;
                CdmaCellLocation cdmaCL = (CdmaCellLocation)cellLocation;
                if (DBG) Log.v(TAG, "CdmaCellLocation: " + cdmaCL);
                if (bDebugFlag) writeCellString("// (CDMA) " + TAG + " " + cdmaCL + "\n");

                int xBID = cdmaCL.getBaseStationId();
                int xNID = cdmaCL.getNetworkId();
                int xSID = cdmaCL.getSystemId();

                bsLatRaw = cdmaCL.getBaseStationLatitude();
                bsLonRaw = cdmaCL.getBaseStationLongitude();

                // Below API 21 the reflected LTE getters of CdmaCellLocation supply TAC and CI; a
                // failed call is logged and the older values remain.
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

                // A CDMA cell has no GSM identity; PSC -1 is the no-code value that showLine1 and
                // makeRow skip.
                LAC = CID = 0;
                PSC = -1;

                // Also sets the carrier flags and mMask, which the BID comparison below and
                // showLine10 use.
                sectorDigit = guessSectorDigit_cdma(xSID, xBID);

                // Same rule as the GSM branch, keyed on SID and NID instead of LAC. Example with
                // mMask 0xf00: BID 0x1230 to 0x1330 XOR to 0x0100, inside the mask, sectors 2 and
                // 3 give sense 1 (L).
                if (xSID != xSIDold || xNID != xNIDold || sectorDigit <= 0) {
                    passingSense = 0;
                }
                else if (xBID != xBIDold) {
                    if (((xBIDold ^ xBID) & ~mMask) == 0) {
                        passingSense = sectorDigit - sectorDigitOld;
                        if (passingSense < -1) passingSense += 3;
                        else if (passingSense > 1) passingSense -= 3;
                    } else {
                        passingSense = 0;
                    }
                }

                // A CDMA lookup sends SID, NID and BID in the places of MNC, LAC and CID; only the
                // country code is chosen, from CellInfo, then the network, then the SIM.
                if (xSID > 0 && xNID > 0 && xBID > 0) {
                    if (mMCC > 0) {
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

                // Operator data is refreshed only when SID or NID changes; a BID change within one
                // network doesn't need it.
                if (xSID != xSIDold || xNID != xNIDold) {
                    getRegisteredInfo();
                    xSIDold = xSID;
                    xNIDold = xNID;
                }

                if (xBID != xBIDold) xBIDold = xBID;
                if (sectorDigit != sectorDigitOld) sectorDigitOld = sectorDigit;

                mCellConnectionType = 2;

                // Only a fully known identity replaces SID, NID and BID, so a partial report keeps
                // the last complete cell for the screen and the rows.
                if (xSID > 0 && xNID > 0 && xBID > 0) {
                    SID = xSID;
                    NID = xNID;
                    BID = xBID;
                }
                // The table lookup in convertLatLong uses this cell's SID, NID and BID.
                convertLatLong(bsLatRaw, bsLonRaw);
            } else {
                // Any other CellLocation class clears the GSM and CDMA identities and returns
                // before any redraw or row.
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

            showLine1(true, mCellConnectionType);
            showLine6(2);

            // makeID gives the marker title, needed only when there is a base position to mark.
            String ID = null;
            if (bBaseCoordinateFlag) {
                ID = makeID(phoneType);
            }
            showBaseOnMap(bBaseCoordinateFlag, sectorDigit, ID);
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

            // The label only feeds the log line: GSM phone with a GSM reading gives GSM, another
            // phone with a GSM reading gives LTE, a non-GSM reading on a GSM phone ???, otherwise
            // CDMA.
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
            // sTime feeds makeRow's s_dt, so rows written here show 0.
            sTime = mTime = System.currentTimeMillis();

            // 99 is the GSM "unknown" value: dbmFromSignalStrengthI shows it as -120 and makeRow
            // leaves the column empty. Negative and Integer.MAX_VALUE readings are folded into it.
            gsmSignalStrength = signalStrengths.getGsmSignalStrength();
            if (gsmSignalStrength == Integer.MAX_VALUE || gsmSignalStrength < 0)
                gsmSignalStrength = 99;

            gsmBitErrorRate = signalStrengths.getGsmBitErrorRate();
            if (gsmBitErrorRate == Integer.MAX_VALUE || gsmBitErrorRate < 0)
                gsmBitErrorRate = 99;

            cdmaDbm = signalStrengths.getCdmaDbm();
            cdmaEcio = signalStrengths.getCdmaEcio();

            evdoDbm = signalStrengths.getEvdoDbm();
            evdoSnr = signalStrengths.getEvdoSnr();
            // -1 marks an unknown EvDo SNR; makeRow writes the SNR only when it is positive.
            if (evdoSnr == Integer.MAX_VALUE) evdoSnr = -1;

            evdoEcio = signalStrengths.getEvdoEcio();

            // Overwrites the LTE fields from the reflected SignalStrength getters; getters that
            // weren't found leave earlier values.
            extractSignalStrengthLteSS(signalStrengths);

            // bIsLte follows the data network type set by onDataConnectionStateChanged or
            // getRegisteredInfo, not this reading.
            boolean newIsLte = (mNetworkType == TelephonyManager.NETWORK_TYPE_LTE);
            if (newIsLte != bIsLte && DBG) Log.w(TAG, "bIsLte " + bIsLte + " (NetworkType)");
            bIsLte = newIsLte;

            showLine1(false, mCellConnectionType);
            showLine2(mCellConnectionType);
            showLine3(true);
            if (bIsLte) {
                showLine10();
                showLine11(false, false);
            } else if (bIsLteOld) {
                showLine10();
                showLine11(false, false);
            }
            if (bCellWriteFlag && dataCellOut != null) writeCellRow(Reason.SSI);
            bIsLteOld = bIsLte;

            // On LTE a full cell info fetch is posted 30 s ahead. bWaitingCellInfos blocks further
            // posts until fetchAllCellInfos clears it, and removeCallbacks drops any queued copy
            // first so only one is pending.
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

        // Cell info pushed by the platform is processed like a timed fetch, with
        // getAllCellInfoFlag false.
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

        // Chooses a ToneGenerator tone for a data connect or disconnect on EvDo-A, 1xRTT, LTE or
        // eHRPD. It returns -1 when sound is off and 0 for any other state or type; makeToast
        // plays a tone only for a value above 0, so both mean silence.
        private int notifyConnection(int state, int nType) {
            int nTone = 0;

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

            mNetworkType = nType;
            mConnectionState = state;

            String debugstr="DATA ";
            debugstr += decodeConnectionState(state) + " " + decodeNetworkType(nType);

            int nTone = -1;
            if (bSoundFlag) nTone = notifyConnection(state, nType);

            makeToast(debugstr, Toast.LENGTH_LONG, nTone);
            if (DBG) Log.i(TAG, debugstr);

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


    /**
     * Number of uncaught exceptions seen; static, so a second exception while the crash file is
     * written exits at once.
     */
    private static int exceptionCount = 0;
    /**
     * Whether log files are wanted at all; cleared when the user refuses write permission, so
     * getPermissions stops asking.
     */
    private static boolean bLogWriteFlag = true;
    /**
     * Whether READ_PHONE_STATE is requested; with false, getPermissions neither asks for it nor
     * sets its granted flag.
     */
    private static boolean bReadPhoneStateFlag = false;

    private ActionBar actionBar;
    private String outCrashFilename;

    private GoogleMap gMap = null;
    private PackageManager mPackageManager = null;
    private String mPackageName = null;
    
    /**
     * Set by checkGooglePlayServices at the end of onCreate; the marker drawing methods do nothing
     * while it is false.
     */
    private boolean bGooglePlayFlag = false;
    private boolean bNetworkFlag    = false;
    private boolean bFusedFlag      = false;               // Fused Location Provider
    private boolean bWiFiFlag       = false;
    private String sNLT = null;
    /**
     * Provider of the last analysed fix, such as gps, fused or network; none after a provider was
     * disabled.
     */
    private String mProvider = "none";
    /**
     * Map type toggles; googleMapCode turns them into a map type, and both are kept in preferences
     * and instance state.
     */
    private boolean bSatellite = false;
    private boolean bTerrain = false;
    /**
     * Fix time in milliseconds of the last analysed location (Location.getTime). makeRow's g_dt is
     * mTime minus it, and onLocationChanged uses it for the 200 s hold-off of other providers.
     */
    private long gTime = 0l;
    private int gCount = 0;

    /**
     * Installed as the process-wide default handler at the end of onCreate, so uncaught exceptions
     * on any thread end up in handleUncaughtException.
     */
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler =
            CellTrackerUncaughtHandler.create(this);

    /**
     * Writes the exception and its whole cause chain with stack frames to a new crash file, notes
     * the crash in the cell log and exits. A second entry exits at once, so a failure inside this
     * handler can't recurse.
     */
    final void handleUncaughtException(Thread t, Throwable ex) {

	    /*
	     * Catch uncaught exceptions, write as much info as possible to a crash file,
	     * then exit.
	     */

	    String TAG = "Unhandled exception";
	    if (exceptionCount++ > 0) {
		// Don't re-enter -- avoid infinite loops
		Runtime.getRuntime().exit(0);
	    }

	    // Failures while writing the crash file are logged and dropped so that the exit still
	    // happens. setupCrashFile opens nothing without write permission; writeCrashString still
	    // sends every line to the log.
	    try {
		setupCrashFile("crash");
	        writeCrashString("CellTracker " + versionInfo() + "\n\n");
		Throwable ez = ex;
		// Follows getCause() until null; the first throwable is labelled Exception and each cause
		// Caused by.
		while (ez != null) {
		    if (ez == ex) {
			writeCrashString("Exception: ");
		    } else {
			writeCrashString("Caused by: ");
		    }
		    writeCrashString(ez + "\n\n");
		    StackTraceElement[] elements = ez.getStackTrace();
		    for (StackTraceElement element : elements) {
			writeCrashString(element.getFileName() + ":" + element.getLineNumber() + ">> "
				+ element.getMethodName() + "()\n");
		    }
		    writeCrashString("\n");
		    ez = ez.getCause();
		}
		closeCrashFile();
	    } catch (Exception ex2) {
		Log.e(TAG, "Exception", ex2);
	    }

	    if (bCellWriteFlag) {
		if (dataCellOut != null) {
		    writeCellString("// Uncaught Exception " + ex + " wrote to " + outCrashFilename + "\n");
		}
	    }
	    // exitApp writes an EXIT row, closes both logs, saves preferences and, with a null reason,
	    // ends the process at once.
	    exitApp(null, Reason.EXIT);
    }

    /**
     * Receives fixes from the GPS and network providers on the path without Google location
     * services; startUpListeners and setGPSParams register it. Fixes go to analyzeLocation unless
     * a non-GPS, non-fused fix arrives within 200 s of a GPS or fused one.
     */
    private LocationListener mLocationListener = new LocationListener() {
	@Override
	public void onLocationChanged(Location location) {
	    String TAG = "onLocationChanged";
	    String LL = "(Location Listener)";
	    // This local copy shadows the field; analyzeLocation sets the field from the same provider
	    // later.
	    String mProvider = location.getProvider();
	    sNLT = null;
	    Bundle extraBundle = location.getExtras();
	    if (extraBundle != null) {
		int size = extraBundle.size();
		if (size > 0) {
		    Log.i(TAG, "EXTRA BUNDLE for " + mProvider + " " + extraBundle + " size " + size
			    + " keySet " + extraBundle.keySet());
		    String sTravelState = extraBundle.getString("travelState");
		    if (sTravelState != null) {
			Log.i(TAG, "travelState " + sTravelState + " " + LL);
		    }
		    // Number of satellites from the provider's extras; Bundle.getInt returns 0 when the
		    // key is absent.
		    xSatellites = extraBundle.getInt("satellites");
		    sNLT = extraBundle.getString("networkLocationType");
		    // These flags are recomputed from the provider name by analyzeLocation, which
		    // overrides them for accepted fixes.
		    bWiFiFlag = sNLT != null && sNLT.compareTo("wifi") == 0;
		    bNetworkFlag = sNLT != null && sNLT.compareTo("network") == 0;
		    Log.i(TAG, "bWiFiFlag " + bWiFiFlag + " bNetworkFlag " + bNetworkFlag
			    + " (networkLocationType " + sNLT + ")");
		}
	    } else {
		if (DBG) Log.w(TAG, "EXTRA BUNDLE for Provider " + mProvider + " is NULL");
	    }
	    mTime = System.currentTimeMillis();
	    // Example: after a GPS fix with time gTime, a network fix arriving while the clock reads
	    // less than gTime + 200000 ms is dropped and bGpsFlag stays set; a later network fix, or
	    // any GPS or fused fix, reaches analyzeLocation.
	    boolean nGpsFlag = mProvider.compareTo("gps") == 0;
	    boolean nFusedFlag = mProvider.compareTo("fused") == 0;
	    // Prefer recent GPS / fused updates over other providers
	    if (!nGpsFlag && !nFusedFlag && (bGpsFlag || bFusedFlag) && mTime < gTime + 200000L) {
		if (DBG) Log.v(TAG, "Ignoring location update soon after update");
	    } else {
		bGpsFlag = nGpsFlag;
		bFusedFlag = nFusedFlag;
		analyzeLocation(TAG, location);
	    }
	}

	// Only logs the provider status and the satellite count from its extras.
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	    String TAG = "onStatusChanged";
	    int nSatellites = -1;
	    if (extras != null) {
		int size = extras.size();
		if (size > 0) {
		    nSatellites = extras.getInt("satellites");
		}
	    }
	    if (DBG) Log.v(TAG, "Provider: " + provider + " status: " + decodeProviderStatus(status)
		    + " (" + status + ") " + nSatellites + " satellites");
	}

	@Override
	public void onProviderEnabled(String provider) {
	    String TAG = "onProviderEnabled";
	    if (DBG) Log.i(TAG, provider + " enabled");
	}

	// Losing a provider sets position and motion fields to their N/A values and gTime to 0, so
	// makeRow writes empty altitude, accuracy, speed and bearing and a g_dt of 0.
	@Override
	public void onProviderDisabled(String provider) {
	    String TAG = "onProviderDisabled";
	    if (DBG) Log.i(TAG, provider + " disabled");
	    mProvider = "none";
	    dLatitude = 0.d;
	    dLongitude = 0.d;
	    dLatitudeOld = 0.d;
	    dLongitudeOld = 0.d;
	    mAltitude = -1.d;
	    mAccuracy = -1.f;
	    mSpeed = -1.f;
	    mBearing = -1.f;
	    gTime = 0l;
	    gCount = 0;
	}
    };
    /**
     * Built on first use by setupGnssCallback, on API 24 and up.
     */
    private GnssStatus.Callback mGnssStatusCallback = null;
    /**
     * Numbers written into each lookup request and compared with each reply; writeMmapData
     * rewrites mmap_n3 according to the phone type.
     */
    int mmap_n2 = 27;
    int mmap_n3 = 4;
    /**
     * Default server addresses for the cell lookup and for the external IP query; restoreState
     * replaces them with the MmapUrl and WhatsMyIP preferences when those exist.
     */
    String mmap_url = "https://www.google.com/glm/mmap";
    String whatsmyIP = "http://www.icanhazip.com";

    @Override
    public void onCreate(Bundle savedInstanceState) {
	String TAG = "onCreate";
	if (DBG) Log.i(TAG, "******************************************** onCreate");
	if (DBG) Log.i(TAG, "in [onCreate()]... " + savedInstanceState);
	// Debug file lines need DBG; bDebugFlag is static, so a recreated activity drops it whenever
	// DBG is off.
	if (!DBG) {
	    bDebugFlag = false;
	}
	super.onCreate(savedInstanceState);
	// Must run before anything reads the restored flags, such as the map type applied in
	// onMapReady.
	if (savedInstanceState != null) {
	    recoverInstanceState(savedInstanceState);
	}
	setContentView(R.layout.main);
	SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
	// The map arrives later in onMapReady; gMap stays null until then.
	mapFragment.getMapAsync(this);

	mPrefs = getPreferences(MODE_PRIVATE);
	mHandler = new Handler();
	mPackageManager = getPackageManager();
	mPackageName = getPackageName();
	if (DBG) Log.d(TAG, "PackageName " + mPackageName);

	// Permissions come first; on API 23 and up the answers arrive in onRequestPermissionsResult,
	// which calls setupManagers again after a location grant.
	getPermissions();
	initializetxt();
	setupManagers();
	getDeviceInfo();

	actionBar = getActionBar();
	if (actionBar != null) {
	    actionBar.setDisplayShowTitleEnabled(false);
	}

	View view;
	view = findViewById(R.id.txt_message_1);
	view.setOnLongClickListener(CellTrackerFirstLongClickA.create(this));
	view = findViewById(R.id.txt_message_2);
	view.setOnLongClickListener(CellTrackerFirstLongClickB.create(this));
	view = findViewById(R.id.txt_message_3);
	view.setOnLongClickListener(CellTrackerFirstLongClickC.create(this));
	view = findViewById(R.id.txt_message_9);
	view.setOnLongClickListener(CellTrackerLastLongClickA.create(this));
	view = findViewById(R.id.txt_message_10);
	view.setOnLongClickListener(CellTrackerLastLongClickB.create(this));
	view = findViewById(R.id.txt_message_11);
	view.setOnLongClickListener(CellTrackerLastLongClickC.create(this));

	// Keep the screen on
	getWindow().addFlags(128);
	getWindow().getDecorView();

	// On the Google path the client is built here and connected in onStart; createLocationRequest
	// starts a settings check whose result comes back through mSetupLocationCallback.
	if (bNewLocationFlag) {
	    createGoogleApiClient();
	    createLocationRequest();
	}
	Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
	// false: the handles are looked up but not logged.
	getByReflection(false);
	// Last, since on failure it may put the Play services error dialog over the activity.
	bGooglePlayFlag = checkGooglePlayServices();
    }

    /**
     * Returns true when Play services are available. Otherwise it logs the error text and, when
     * the user can fix it, shows the platform's error dialog with request code 10. The version
     * lookup on success only feeds the log.
     */
    private boolean checkGooglePlayServices() {
	
	/*
	 * Checks whether Google Play services are available
	 */
	String TAG = "GooglePlayServices";
	boolean bReturnFlag = false;
	
	GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
	int status = apiAvailability.isGooglePlayServicesAvailable(getBaseContext());
	if (DBG) Log.v(TAG,"status " + status);
	if (status != ConnectionResult.SUCCESS) {
	    Log.e(TAG, GooglePlayServicesUtil.getErrorString(status));   // deprecated
	    Log.e(TAG, apiAvailability.getErrorString(status));          // not deprecated
	    int requestCode = 10;
	    if (apiAvailability.isUserResolvableError(status)) {
		Dialog dialog = apiAvailability.getErrorDialog(CellTracker.this, status, requestCode);
		if (dialog != null) dialog.show();
	    }
	} else {
	    try {
		PackageInfo pi = getPackageManager().getPackageInfo("com.google.android.gms", 0);
		int version = pi.versionCode;
		if (DBG) Log.v(TAG,"version " + version);
	    } catch (Exception ex) {
		Log.e(TAG,"Exception " + ex);
	    }
	    bReturnFlag = true;
	}
	    
	return bReturnFlag;
    }
    
    /**
     * Maps the two toggles to a map type: satellite with terrain gives satellite, satellite alone
     * hybrid, terrain alone terrain, neither normal.
     */
    private int googleMapCode(boolean bSatellite, boolean bTerrain) {
	if (bSatellite) {
	    if (bTerrain) {
		return GoogleMap.MAP_TYPE_SATELLITE;
	    } else {
		return GoogleMap.MAP_TYPE_HYBRID;
	    }
	} else if (bTerrain) {
	    return GoogleMap.MAP_TYPE_TERRAIN;
	}
	// Default
	return GoogleMap.MAP_TYPE_NORMAL;
    }
    
    /**
     * Runtime check from API 23, the package manager's install-time check below it; both return
     * PackageManager.PERMISSION_GRANTED, which is 0, so some callers compare with 0.
     */
    private int checkMyPermission(String sMyPermission) {
	
	int nPermission;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    nPermission = checkSelfPermission(sMyPermission);
	} else {
	    nPermission = mPackageManager.checkPermission(sMyPermission, mPackageName);
	}
	return nPermission;
    }
    
    /**
     * Keeps the map, turns on the my-location layer when fine location is granted and disables
     * rotation, tilt, compass and indoor picker while keeping zoom and the toolbar. It then
     * applies the saved map type and zoom and, with centring on, moves to the last position.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        
	String TAG = "onMapReady";
        gMap = googleMap;
        // Will crash without permission!
        if (checkMyPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            gMap.setMyLocationEnabled(true);
        } else {
            Log.e(TAG, "ACCESS_FINE_LOCATION permission not granted");
        }
        if (DBG) Log.w(TAG,"in onMapReady()");
        
        UiSettings mUiSettings = null;
        mUiSettings = gMap.getUiSettings();
        
        mUiSettings.setIndoorLevelPickerEnabled(false);
        mUiSettings.setRotateGesturesEnabled(false);
        mUiSettings.setTiltGesturesEnabled(false);
        mUiSettings.setCompassEnabled(false);
        mUiSettings.setMapToolbarEnabled(true);
        mUiSettings.setMyLocationButtonEnabled(true);
        mUiSettings.setZoomControlsEnabled(true);
        mUiSettings.setZoomGesturesEnabled(true);
        
        gMap.setMapType(googleMapCode(bSatellite, bTerrain));
        // Returning true consumes the click, so the map's default move to the user's location does
        // not happen.
        gMap.setOnMyLocationButtonClickListener(CellTrackerMyLocationButtonListener.create(this));
	    
        gMap.moveCamera(CameraUpdateFactory.zoomTo(mZoom));
	if (bCenterView) {
	    recenterPoint(TAG,dLatitude,dLongitude);
	}
    }
    
    /**
     * Location use is wanted; cleared when the user refuses either location permission, after
     * which getPermissions asks no more for them.
     */
    private static boolean bUseLocationFlag                     = true;     // allow using location

    // permission to get google location data
    private static boolean bFineLocationPermissionGranted       = false;    // ACCESS_FINE_LOCATION
    private static boolean bCoarseLocationPermissionGranted     = false;    // ACCESS_COARSE_LOCATION

    // permission to write log files
    private static boolean bWritePermissionGranted              = false;    // WRITE_EXTERNAL_STORAGE
    private static boolean bPhoneStatePermissionGranted         = false;    // READ_PHONE_STATE

    /**
     * From API 23 it collects every wanted permission not yet granted and asks for all of them in
     * one call with request code 0; granted ones set their flag now, the rest are settled in
     * onRequestPermissionsResult. Below API 23 permissions are granted at install, so each wanted
     * flag is set directly.
     */
    private void getPermissions() {
	
	/*
	 *  Manifest entries alone are not enough -- must also request dangerous permissions
	 */
	String TAG = "getPermissions";
	if (DBG) Log.v(TAG,"in getPermissions()");
	
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    
	    // Room for five, though the four checks below add at most four; the array is trimmed to
	    // the count before the request.
	    String[] sPermissions = new String[5];
	    int nPermissions = 0;
	    
	    if (bUseLocationFlag) {
		if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
		    bCoarseLocationPermissionGranted = true;
		} else {
		    sPermissions[nPermissions++] = Manifest.permission.ACCESS_COARSE_LOCATION;
		}
	    }
	    if (bUseLocationFlag) {
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
	            bFineLocationPermissionGranted = true;
	        } else {
	            sPermissions[nPermissions++] = Manifest.permission.ACCESS_FINE_LOCATION;
	        }
	    }
	    if (bLogWriteFlag) {
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	                    == PackageManager.PERMISSION_GRANTED) {
	            bWritePermissionGranted = true;
	        } else {
	            sPermissions[nPermissions++] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	        }
	    }
	    if (bReadPhoneStateFlag) {
		if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED) {
		    bPhoneStatePermissionGranted = true;
		} else {
		    sPermissions[nPermissions++] = Manifest.permission.READ_PHONE_STATE;
		}
	    }
	    if (nPermissions > 0) {
		if (DBG) Log.d(TAG, "Need to ask for " + nPermissions + " permissions");
		if (nPermissions < sPermissions.length) {
		    sPermissions = Arrays.copyOf(sPermissions, nPermissions);
		}
		if (DBG) for (String sPermission2 : sPermissions) {
		    Log.w(TAG, sPermission2);
		}
		requestPermissions(sPermissions, 0);
	    }
	    
	} else {
	    /*
	     * Permissions granted at install for versions < 23
	     */
	    if (bUseLocationFlag) {
		bFineLocationPermissionGranted = true;
	    }
	    if (bUseLocationFlag) {
		bCoarseLocationPermissionGranted = true;
	    }
	    if (bLogWriteFlag) {
		bWritePermissionGranted = true;
	    }
	    if (bReadPhoneStateFlag) {
		bPhoneStatePermissionGranted = true;
	    }
	    
	}
	
    }

    
    /**
     * Handles the answers to request code 0. A fine location grant sets up managers and, on the
     * Google path, builds the client and request and calls onConnected directly; a write grant
     * opens the log files. A refusal clears the matching wish flag and shows a toast. Other
     * request codes go to the superclass.
     */
    @Override
	    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
					   @NonNull int[] grantResults) {
	String TAG = "onRequestPermitResult";
	if (DBG) Log.w(TAG,"in onRequestPermissionsResult(...) ("+ requestCode + ")");
	switch (requestCode) {
	    case 0:
	
		int count = grantResults.length;
		if (DBG) Log.w(TAG,"requestCode=" + requestCode + " for " + count + " permissions");
		for (int i = 0; i < count; i++) {
	    	    switch (permissions[i]) {
	    		case Manifest.permission.ACCESS_FINE_LOCATION:
	    		    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
	    		        if (DBG) Log.w(TAG, "ACCESS_FINE_LOCATION Permission granted ("+ i + ")");
	    	    	        bFineLocationPermissionGranted = true;
	    	    	        
	    	    	        setupManagers();    
	    	    	        if (bNewLocationFlag) {
	    			    createGoogleApiClient();
	    			    createLocationRequest();
				    onConnected(null);
	    	                }
	    	    	        if (gMap != null && checkMyPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				    gMap.setMyLocationEnabled(true);
				}
	                    } else {
	                	// Clearing bUseLocationFlag means getPermissions asks for location no more
	                	// in this process.
	                	bUseLocationFlag = false;
	                	String message = "You must grant ACCESS_FINE_LOCATION permission to get fine location";
	    		        Log.e(TAG, message);
	    		        makeToast(message, Toast.LENGTH_LONG, -1);
	                    }
	                    break;
	    	  
	    	  	case Manifest.permission.ACCESS_COARSE_LOCATION:
	    	  	    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
	    		        if (DBG) Log.w(TAG, "ACCESS_COARSE_LOCATION Permission granted ("+ i + ")");
	    	    	        bCoarseLocationPermissionGranted = true;
	                    } else {
	                	bUseLocationFlag = false;
	                	String message = "You must grant ACCESS_COARSE_LOCATION permission to get coarse location";
	    		        Log.e(TAG, message);
	    		        makeToast(message, Toast.LENGTH_LONG, -1);
	                    }
	                    break;
	    	  
	    	  	case Manifest.permission.WRITE_EXTERNAL_STORAGE:
	    	  	    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
	    		        if (DBG) Log.w(TAG, "WRITE_EXTERNAL_STORAGE permission granted ("+ i + ")");
	    		        // The logs couldn't open in onResume without this grant, so they are
	    		        // opened as soon as it arrives.
	    		        bWritePermissionGranted = true;
				// Set up files for output log
				setupLogFiles();
	                    } else {
	                	bLogWriteFlag = false;
	                	String message = "You should grant WRITE_EXTERNAL_STORAGE permission to write log files";
	    		        Log.e(TAG, message);
	    		        makeToast(message, Toast.LENGTH_LONG, -1);
	                    }
	                    break;

	    	  	case Manifest.permission.READ_PHONE_STATE:
	    		    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
	    			if (DBG) Log.w(TAG, "READ_PHONE_STATE permission granted ("+ i + ")");
	    			bPhoneStatePermissionGranted = true;
	    		    } else {
	    			bReadPhoneStateFlag = false;
	    			String message = "You should grant READ_PHONE_STATE permission to read phone state";
	    			Log.e(TAG, message);
	    			makeToast(message, Toast.LENGTH_LONG, -1);
	    		    }
	    		    break;    
	    		
	    		default:
	    	  	    break;
	            }
	        }
	    
		break;
	
	    default:
	        Log.e(TAG, "Unexpected requestCode " + requestCode);
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        break;
	}
        
    }

    private TelephonyManager mTelephonyManager = null;
    /**
     * Time of the last dimming long click; setupScreenBright ignores touches for 1 s after it, and
     * screenDimTaskRun clears it.
     */
    private long mLongClickTime = 0;
    /**
     * Event time of the previous touch, for the 1 s throttle in dispatchTouchEvent.
     */
    private long mTouchTime = 0;
    /**
     * Reflected handles filled by getByReflection. Each stays null when its lookup fails or the
     * API level skips it, and callers test for null before using the handles they check.
     */
    private Method mGetTimeStampType = null;
    private Method mTimeStampTypeToString = null;
    private Method mGetNetworkTypeName = null;
    private Method mGetNetworkClass = null;
    private Method mGetCurrentPhoneType = null;
    private Method mGetLteSS = null;
    private Method mGetLteRsrp = null;
    private Method mGetLteRsrq = null;
    private Method mGetLteRssnr = null;
    private Method mGetLteCqi = null;
    private Method mGetTdScdmaDbm = null;
    private Method mGetArfcn = null;
    private Method mGetBsic = null;
    private Method mGetEarfcn = null;
    private Method mGetUarfcn = null;
    private Field fSignalStrength = null;
    private Field fRsrp = null;
    private Field fRsrq = null;
    private Field fRssnr = null;
    private Field fCqi = null;
    private Field fLteTimingAdvance = null;
    private Field fGsmSignalStrength = null;
    private Field fGsmBitErrorRate = null;
    private Field fGsmTimingAdvance = null;
    private Field fWcdmaSignalStrength = null;
    private Field fWcdmaBitErrorRate = null;
    /**
     * Marker and circle options reused for each redraw; the Marker and Circle handles are the
     * objects on the map, removed before each redraw so at most one of each is shown.
     */
    MarkerOptions markerA = new MarkerOptions();
    Marker markA = null;
    MarkerOptions markerB = new MarkerOptions();
    Marker markB = null;
    CircleOptions markerC = new CircleOptions();
    Circle markC = null;
    /**
     * Looks up hidden SignalStrength getters, private CellSignalStrength fields, the
     * CdmaCellLocation LTE getters, TelephonyManager and CellInfo helpers and the API 23 frequency
     * getters. Lookups are grouped in try blocks, so a failure leaves that member and the later
     * ones of its group null while other groups go on. Private fields and the converter are made
     * accessible so they can be read or invoked.
     */
    private void getByReflection(boolean bVerboseMark) {
        String TAG = "getByReflection";
        // Verbose logging needs both the argument and DBG.
        if ( !DBG ) { bVerboseMark = false; }
        try { // SignalStrength
            mGetLteSS = SignalStrength.class.getDeclaredMethod("getLteSignalStrength");
            if ( bVerboseMark ) { Log.v(TAG, mGetLteSS.toString()); }
            mGetLteRsrp = SignalStrength.class.getDeclaredMethod("getLteRsrp");
            if ( bVerboseMark ) { Log.v(TAG, mGetLteRsrp.toString()); }
            mGetLteRsrq = SignalStrength.class.getDeclaredMethod("getLteRsrq");
            if ( bVerboseMark ) { Log.v(TAG, mGetLteRsrq.toString()); }
            mGetLteRssnr = SignalStrength.class.getDeclaredMethod("getLteRssnr");
            if ( bVerboseMark ) { Log.v(TAG, mGetLteRssnr.toString()); }
            mGetLteCqi = SignalStrength.class.getDeclaredMethod("getLteCqi");
            if ( bVerboseMark ) { Log.v(TAG, mGetLteCqi.toString()); }
            mGetTdScdmaDbm = SignalStrength.class.getDeclaredMethod("getTdScdmaDbm");
            if ( bVerboseMark ) { Log.v(TAG, mGetTdScdmaDbm.toString()); }
        } catch (Exception ex) { Log.e(TAG, "Exception SignalStrength class", ex); }

        try { // CellSignalStrengthLte
            fSignalStrength = CellSignalStrengthLte.class.getDeclaredField("mSignalStrength");
            fSignalStrength.setAccessible(true);
            if ( bVerboseMark ) { Log.v(TAG, fSignalStrength.toString()); }
            fRsrp = CellSignalStrengthLte.class.getDeclaredField("mRsrp");
            fRsrp.setAccessible(true);
            if ( bVerboseMark ) { Log.v(TAG, fRsrp.toString()); }
            fRsrq = CellSignalStrengthLte.class.getDeclaredField("mRsrq");
            fRsrq.setAccessible(true);
            if ( bVerboseMark ) { Log.v(TAG, fRsrq.toString()); }
            fRssnr = CellSignalStrengthLte.class.getDeclaredField("mRssnr");
            fRssnr.setAccessible(true);
            if ( bVerboseMark ) { Log.v(TAG, fRssnr.toString()); }
            fCqi = CellSignalStrengthLte.class.getDeclaredField("mCqi");
            fCqi.setAccessible(true);
            if ( bVerboseMark ) { Log.v(TAG, fCqi.toString()); }
            fLteTimingAdvance = CellSignalStrengthLte.class.getDeclaredField("mTimingAdvance");
            fLteTimingAdvance.setAccessible(true);
            if ( bVerboseMark ) { Log.v(TAG, fLteTimingAdvance.toString()); }
        } catch (Exception ex) { Log.e(TAG, "Exception CellSignalStrengthLte class", ex); }

        try { // CellSignalStrengthGsm
            fGsmSignalStrength = CellSignalStrengthGsm.class.getDeclaredField("mSignalStrength");
            fGsmSignalStrength.setAccessible(true);
            if ( bVerboseMark ) { Log.v(TAG, fGsmSignalStrength.toString()); }
            fGsmBitErrorRate = CellSignalStrengthGsm.class.getDeclaredField("mBitErrorRate");
            fGsmBitErrorRate.setAccessible(true);
            if ( bVerboseMark ) { Log.v(TAG, fGsmBitErrorRate.toString()); }
            // mTimingAdvance is looked up from API 24 only.
            if ( Build.VERSION.SDK_INT >= 24 ) {
                fGsmTimingAdvance = CellSignalStrengthGsm.class.getDeclaredField("mTimingAdvance");
                fGsmTimingAdvance.setAccessible(true);
                if ( bVerboseMark ) { Log.v(TAG, fGsmTimingAdvance.toString()); }
            }
        } catch (Exception ex) { Log.e(TAG, "Exception CellSignalStrengthGsm class", ex); }

        if ( Build.VERSION.SDK_INT >= 18 ) {
            try { // CellSignalStrengthWcdma
                fWcdmaSignalStrength = CellSignalStrengthWcdma.class.getDeclaredField("mSignalStrength");
                fWcdmaSignalStrength.setAccessible(true);
                if ( bVerboseMark ) { Log.v(TAG, fWcdmaSignalStrength.toString()); }
                fWcdmaBitErrorRate = CellSignalStrengthWcdma.class.getDeclaredField("mBitErrorRate");
                fWcdmaBitErrorRate.setAccessible(true);
                if ( bVerboseMark ) { Log.v(TAG, fWcdmaBitErrorRate.toString()); }
            } catch (Exception ex) { Log.e(TAG, "Exception CellSignalStrengthWcdma class", ex); }
        }

        // Fetched only below API 21, the range in which onCellLocationChanged invokes them.
        if ( Build.VERSION.SDK_INT < 21 ) { // CdmaCellLocation
            try {
                mGetLteCellId = CdmaCellLocation.class.getDeclaredMethod("getLteCellId");
                if ( bVerboseMark ) { Log.v(TAG, mGetLteCellId.toString()); }
            } catch (Exception ex) { Log.e(TAG, "Exception CdmaCellLocation class", ex); }
            try {
                mGetLteTac = CdmaCellLocation.class.getDeclaredMethod("getLteTac");
                if ( bVerboseMark ) { Log.v(TAG, mGetLteTac.toString()); }
            } catch (Exception ex) { Log.e(TAG, "Exception CdmaCellLocation class", ex); }
        }

        try { // TelephonyManager
            mGetNetworkClass = TelephonyManager.class.getDeclaredMethod("getNetworkClass", int.class);
            if ( bVerboseMark ) { Log.v(TAG, mGetNetworkClass.toString()); }
            mGetNetworkTypeName = TelephonyManager.class.getDeclaredMethod("getNetworkTypeName", int.class);
            if ( bVerboseMark ) { Log.v(TAG, mGetNetworkTypeName.toString()); }
            mGetCurrentPhoneType = TelephonyManager.class.getDeclaredMethod("getCurrentPhoneType");
            if ( bVerboseMark ) { Log.v(TAG, mGetCurrentPhoneType.toString()); }
        } catch (Exception ex) { Log.e(TAG, "Exception TelephonyManager class", ex); }

        try { // CellInfo
            mGetTimeStampType = CellInfo.class.getDeclaredMethod("getTimeStampType");
            if ( bVerboseMark ) { Log.v(TAG, mGetTimeStampType.toString()); }
            // Only the converter is made accessible; the getter is invoked as found.
            mTimeStampTypeToString = CellInfo.class.getDeclaredMethod("timeStampTypeToString", int.class); // hidden or private!
            mTimeStampTypeToString.setAccessible(true);
            if ( bVerboseMark ) { Log.v(TAG, mTimeStampTypeToString.toString()); }
        } catch (Exception ex) { Log.e(TAG, "Exception CellInfo class", ex); }

        // On API 23 the frequency getters come by reflection; from API 24 processCellInfo calls
        // the public methods instead.
        try { // CellIdentityGsm
            if ( Build.VERSION.SDK_INT >= 23 ) {
                mGetArfcn = CellIdentityGsm.class.getDeclaredMethod("getArfcn");
                if ( bVerboseMark ) { Log.v(TAG, mGetArfcn.toString()); }
                mGetBsic = CellIdentityGsm.class.getDeclaredMethod("getBsic");
                if ( bVerboseMark ) { Log.v(TAG, mGetBsic.toString()); }
            }
        } catch (Exception ex) { Log.e(TAG, "Exception CellIdentityGsm class", ex); }

        try { // CellIdentityLte
            if ( Build.VERSION.SDK_INT >= 23 ) {
                mGetEarfcn = CellIdentityLte.class.getDeclaredMethod("getEarfcn");
                if ( bVerboseMark ) { Log.v(TAG, mGetEarfcn.toString()); }
            }
        } catch (Exception ex) { Log.e(TAG, "Exception CellIdentityLte class", ex); }

        try { // CellIdentityWcdma
            if ( Build.VERSION.SDK_INT >= 23 ) {
                mGetUarfcn = CellIdentityWcdma.class.getDeclaredMethod("getUarfcn");
                if ( bVerboseMark ) { Log.v(TAG, mGetUarfcn.toString()); }
            }
        } catch (Exception ex) { Log.e(TAG, "Exception CellIdentityWcdma class", ex); }
    }
    // End of getByReflection

    private double quartSecToDecDegrees ( int quartSec ) {
        // microdegrees = quartSec * 1e6 / 14400 = quartSec * 625 / 9
        return ( quartSec*625/9 / 1e6 );
    }
    /**
     * Inverse of quartSecToDecDegrees, rounded to the nearest unit: 4 * 3600 quarter seconds per
     * degree, so 10.0 degrees gives 144000 and -0.5 gives -7200. The other direction uses integer
     * arithmetic: 144000 * 625 / 9 = 10000000 microdegrees, 10.0 degrees, truncated to whole
     * microdegrees.
     */
    private int decDegreesToQuartSec ( double degrees ) {
        return (int) Math.round( degrees * 4 * 3600 );
    }
    /**
     * Replaces base station marker A with one at the given position, titled ID, with the
     * coordinates as snippet and anchored at its centre. Direction 1, 2 or 3 selects the sector
     * icon, anything else the plain one. Needs Play services and a ready map.
     */
    private void showOverlayA( double dLat, double dLng, String title, int direction ){
        String TAG = "showOverlayA";
        if ( bGooglePlayFlag && gMap != null ) {
            String snippet = "(" + makeStringFromLatLong(dLat, dLng) + ")";
            LatLng currentLatLng = new LatLng( dLat, dLng );
            if ( markA != null ) { markA.remove(); }
            markA = null;
            markerA.position( currentLatLng );
            markerA.anchor(0.5f, 0.5f);
            markerA.title( title );
            markerA.snippet( snippet );
            switch (direction ) {
                case 1: markerA.icon( BitmapDescriptorFactory.fromResource( R.drawable.circlered_small_030 ) ); break;
                case 2: markerA.icon( BitmapDescriptorFactory.fromResource( R.drawable.circlered_small_150 ) ); break;
                case 3: markerA.icon( BitmapDescriptorFactory.fromResource( R.drawable.circlered_small_270 ) ); break;
                default: markerA.icon( BitmapDescriptorFactory.fromResource( R.drawable.circlered_small    ) );
            }
            markA = gMap.addMarker( markerA );
            if ( DBG ) { Log.i(TAG, title + " " + dLat + " " + dLng + " direction " + direction); }
        }
    }

    /**
     * Replaces lookup marker B and its accuracy circle C, a translucent blue disc whose radius is
     * the accuracy in metres. The circle is clickable and the click listener is set here each
     * time.
     */
    private void showOverlayB( double dLat, double dLng, String title, int direction, int accuracy ){
        String TAG = "showOverlayB";
        if ( bGooglePlayFlag ) {
            String snippet = "(" + makeStringFromLatLong(dLat, dLng) + ")";
            LatLng currentLatLng = new LatLng( dLat, dLng );
            if ( markB != null ) { markB.remove(); }
            markB = null;
            markerB.position( currentLatLng );
            markerB.anchor(0.5f, 0.5f);
            markerB.title( title );
            markerB.snippet( snippet );
            switch (direction ) {
                case 1: markerB.icon( BitmapDescriptorFactory.fromResource( R.drawable.cat_favicon_030 ) ); break;
                case 2: markerB.icon( BitmapDescriptorFactory.fromResource( R.drawable.cat_favicon_150 ) ); break;
                case 3: markerB.icon( BitmapDescriptorFactory.fromResource( R.drawable.cat_favicon_270 ) ); break;
                default: markerB.icon( BitmapDescriptorFactory.fromResource( R.drawable.cat_favicon_transparent) );
            }
            markB = gMap.addMarker( markerB );
            if ( DBG ) { Log.i(TAG, title + " " + dLat + " " + dLng + " direction " + direction + " accuracy " + accuracy ); }
            if ( markC != null ) { markC.remove(); }
            markC = null;
            // Alpha 40 of 255 keeps the map visible under the fill.
            int fillColor =  Color.argb(40, 0, 0, 250);
            markerC.center( currentLatLng );
            markerC.radius( accuracy );
            markerC.strokeColor(Color.TRANSPARENT);
            markerC.fillColor( fillColor );
            markerC.clickable(true);
            markC = gMap.addCircle( markerC );
            gMap.setOnCircleClickListener(CellTrackerCircleClickListener.create(this));
        }
    }

    /**
     * Centres on the circle when centring is on and toasts its centre and radius in metres.
     */
    public void onClickCircle (Circle circle){
        String TAG = "onClickCircle";
        LatLng center = circle.getCenter();
        double radius = circle.getRadius();
        double lat = center.latitude;
        double lng = center.longitude;
        if ( bCenterView ) {
            recenterPoint( TAG, lat, lng );
        }
        makeToast("(" + lat + ", " + lng + ")\n" + radius + " m", Toast.LENGTH_LONG, -1);
    }

    /**
     * Restores automatic brightness and restarts the 60 s dim timer, unless a dimming long click
     * happened less than 1 s ago. Example: a long click at t sets mLongClickTime to t; a touch at
     * t + 400 ms leaves the screen dark, one at t + 1200 ms brightens it.
     */
    private void setupScreenBright() {
        String TAG = "setupScreenBright";
        if ((mLongClickTime <= 0) || (System.currentTimeMillis() >= mLongClickTime + 1000)) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; // -1 is automatic, 0-1 is percent
            getWindow().setAttributes(lp);

            mHandler.removeCallbacks(screenDimTask);
            mHandler.postDelayed(screenDimTask, 60000);
            if ( DBG ) { Log.i(TAG, "Screen dimmer timer set for 60 sec"); }
        }
    } // End of setupScreenBright
    /**
     * Toggles the action bar; returning true consumes the long click.
     */
    public boolean mLongClickFirstListener( View v ) {
        String TAG = "LongClickFirstListener";
        if ( DBG ) { Log.i(TAG, "actionBar.isShowing " + actionBar.isShowing()  ); }
        if (actionBar.isShowing()) { actionBar.hide(); }
        else { actionBar.show(); }
        return true;
    }

    /**
     * Toasts the map's current location and, with centring on, moves there; returning true stops
     * the map's own move. A null location is only logged.
     */
    public boolean myLocationButtonListener() {
        String TAG = "myLocationButton";
        Location location = gMap.getMyLocation();
        if ( location != null ) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            String sLatLng = "(" + makeStringFromLatLong( lat, lng ) + ")";
            makeToast(sLatLng, Toast.LENGTH_LONG,0);
            if ( DBG ) { Log.w(TAG, sLatLng); }
            if ( bCenterView ) {
                recenterPoint( TAG, lat, lng );
            }
        }
        else {
            Log.e(TAG, "Location is null");
        }
        return true;
    };


    // delayed task reference
    private Runnable screenDimTask = CellTrackerScreenDimRunnable.create(this);

    /**
     * Dims the screen to brightness 0 while keeping it on, clears the long-click time so the next
     * touch brightens at once, and uses the moment to post a full cell info fetch in 30 s and ask
     * for a cell location update.
     */
    final void screenDimTaskRun() {
        String TAG = "screenDimTaskRun";
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.screenBrightness = 0; // -1 is automatic, 0-1 is percent
        getWindow().setAttributes(lp);

        mLongClickTime = 0;
        if ( DBG ) { Log.i(TAG, "Screen dimmed"); }
        if ( bGetAllCellInfoFlag ) {
            if (!bWaitingCellInfos) {
                mHandler.removeCallbacks(mGetAllCellInfos);
                mHandler.postDelayed( mGetAllCellInfos, 30000);
                if (DBG) {
                    Log.i(TAG, "Posting call to mGetAllCellInfos from " + TAG + " 30 sec");
                }
                bWaitingCellInfos = true;
            }
            if ( bRequestUpdateFlag ) {
                CellLocation.requestLocationUpdate();
            }
        }
    }

    /**
     * Dims the screen at once and cancels the pending dim task; recording the time makes
     * setupScreenBright ignore the touches of this press for 1 s.
     */
    public boolean mLongClickLastListener( View v ) {
        String TAG = "mLongClickLastListener";
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.screenBrightness = 0; // -1 is automatic, 0-1 is percent
        getWindow().setAttributes(lp);
        mHandler.removeCallbacks( screenDimTask );
        mLongClickTime = System.currentTimeMillis();
        if ( DBG ) { Log.i(TAG, "Screen Dimmed"); }
        return true;
    }

    /**
     * Every event is passed on, but only a touch that comes more than 1 s after the previous one
     * (by event time) acts: it writes a TOUCH row, brightens the screen and schedules a full cell
     * info fetch. Example: touches at 1000, 1500, 2600 and 3100 ms act at 1000 and 2600.
     */
    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        String TAG = "dispatchTouchEvent";
        float x = ev.getX();
        float y = ev.getY();
        long mTime = ev.getEventTime();
        if ( (mTouchTime == 0) || (mTime > mTouchTime + 1000) ) {
            if ( DBG ) { Log.v(TAG, "touch at x " + x + " y " + y + " t " + mTime); }
            if ((bCellWriteFlag) && (dataCellOut != null)) {
                writeCellRow(Reason.TOUCH);
            }
            setupScreenBright();
            if (bGetAllCellInfoFlag) {
                if (!bWaitingCellInfos) {
                    mHandler.removeCallbacks(mGetAllCellInfos);
                    mHandler.postDelayed(mGetAllCellInfos, 30000);
                    if (DBG) { Log.i(TAG, "Posting call to mGetAllCellInfos from " + TAG + " 30 sec"); }
                    bWaitingCellInfos = true;
                }
                if (bRequestUpdateFlag) { CellLocation.requestLocationUpdate(); }
            }
        }
        // Updated for every event, acted on or not, so a steady drag keeps being ignored.
        mTouchTime = mTime;
        return super.dispatchTouchEvent(ev);
    }
    /**
     * File name timestamp in the pattern yyyyMMdd_kkmmss: eight date digits, an underscore and six
     * time digits, with hours 01 to 24 (kk).
     */
    private String makeStringFromTime() { long mTime = System.currentTimeMillis(); String fStrng = "yyyyMMdd_kkmmss"; SimpleDateFormat formatter = new SimpleDateFormat (fStrng, Locale.getDefault()); return formatter.format(mTime); }
    /**
     * Readable timestamp with milliseconds for GPS log lines, using the same kk hours.
     */
    private String makeStringFromTime( long mTime ) { String fStrng = "yyyy-MM-dd kk:mm:ss.SSS"; SimpleDateFormat formatter = new SimpleDateFormat (fStrng, Locale.getDefault()); return formatter.format(mTime); }
    /**
     * Returns the CellTracker folder on external storage, creating it when missing, or null when
     * it still isn't a directory. The storage root is cached in fExternalStorage for makeSubDir.
     */
    public static File makeAppDir() {
        String TAG = "makeAppDir";
        if ( fExternalStorage == null ) {
            fExternalStorage = Environment.getExternalStorageDirectory();
        }
        if ( DBG ) Log.v(TAG, "ExternalStorage " + fExternalStorage );
        String dirPath = fExternalStorage.getAbsolutePath();
        if ( DBG ) Log.v(TAG, "dirPath " + dirPath );
        String dirName = dirPath + File.separator + "CellTracker";
        if ( DBG ) Log.v(TAG, "dirName " + dirName );
        File fDir = new File(dirName);
        if (fDir.exists() ) { if ( DBG ) { Log.v(TAG, "OK, folder exists " + fDir); } }
        else if (fDir.mkdirs() ) { Log.i( TAG, "Made new directory " + dirName); }
        else {
            Log.e(TAG, "Failed to make directory " + dirName);
        }

        if ( !fDir.isDirectory() ) {
            Log.e(TAG, dirName + " is not a directory");
            fDir = null;
        }
        return( fDir );
    }


    /**
     * Static, so the folders are resolved once per process and reused when later files open.
     */
    public static File fExternalStorage = null;
    public static File fAppDir = null;
    public static File fCellDir = null;
    public static File fGpsDir = null;
    public static File fCrashDir = null;

    private static final String[] compass = {"  ", "SW", "NW", "E "};
    /**
     * Open log files, kept so the close methods can hand them to makeFileDiscoverable.
     */
    private File cellFile;
    private File gpsFile;
    private File crashFile;
    private String outCellFilename;
    private String outGpsFilename;
    /**
     * Registered network operator data from getRegisteredInfo; the name also drives the CDMA
     * carrier guess.
     */
    private String mNetworkCountryCode = "";
    private String mNetworkOperator = "";
    private String mNetworkOperatorName = "";
    private String localIP = null;

    private ConnectivityManager mConnectivityManager = null;

    private LocationManager mLocationManager = null;
    /**
     * Rows in the current GPS file; reset when a file opens, and writeGpsRow starts a new file
     * after 6666.
     */
    private int gps_row_count = 0;

    /**
     * Returns CellTracker/subDirName on external storage, making the app folder first through
     * makeAppDir. Null when the app folder is unavailable or the sub folder is still not a
     * directory.
     */
    private static File makeSubDir(String subDirName)
    {
        String TAG = "makeSubDir";
        File fDir = null;
        if (null == fAppDir) fAppDir = makeAppDir();
        if (null != fAppDir) {
            String dirName = fExternalStorage.getAbsolutePath() + File.separator + "CellTracker" + File.separator + subDirName;
            fDir = new File(dirName);
            if (fDir.exists()) {
                if (DBG) Log.v(TAG, "OK, folder exists " + fDir);
            } else {
// Try to create the directory if it does not exist.
                if (fDir.mkdirs()) {
                    Log.i(TAG, "Made new directory " + dirName);
                } else {
                    Log.e(TAG, "Failed to make directory " + dirName);
                }
            }
            if (!fDir.isDirectory()) {
                Log.e(TAG, dirName + " is not a directory");
                fDir = null;
            }
        }
        return fDir;
    }

    /**
     * Opens crash_time.txt in the crash folder when write permission is granted and no crash file
     * is open; true only when a stream was opened. The prefix doubles as the folder name.
     */
    private boolean setupCrashFile(String sCrashFilename)
    {
        String TAG = "setupCrashFile";
        boolean bStatus = false;
        if (bWritePermissionGranted && dataCrashOut == null) {
            outCrashFilename = sCrashFilename + "_" + makeStringFromTime() + ".txt";
            if (DBG) Log.w(TAG, "Will write to " + outCrashFilename);
            if (fCrashDir == null) fCrashDir = makeSubDir(sCrashFilename);
            if (fCrashDir != null) {
                crashFile = new File(fCrashDir, outCrashFilename);
                try {
                    dataCrashOut = new FileOutputStream(crashFile);
                    bStatus = true;
                } catch (IOException e) {
                    Log.e(TAG, "Unable to open " + outCrashFilename, e);
                    dataCrashOut = null;
                }
            }
        }
        return bStatus;
    }

    /**
     * Opens prefix_time.csv in the folder of the same name, resets the row count and writes the
     * column header; a failed header write closes the file again. Does nothing when a file is
     * already open or write permission is missing.
     */
    private boolean setupCellFile(String sCellFilename)
    {
        String TAG = "setupCellFile";
        boolean bStatus = false;
        String str;
        if (bWritePermissionGranted && dataCellOut == null) {
            if (DBG) Log.d(TAG, "in [setupCellFile()]...");
            outCellFilename = sCellFilename + "_" + makeStringFromTime() + ".csv";
            if (fCellDir == null) fCellDir = makeSubDir(sCellFilename);
            if (fCellDir != null) {
                cellFile = new File(fCellDir, outCellFilename);
                try {
                    dataCellOut = new FileOutputStream(cellFile);
                    if (DBG) Log.d(TAG, "Opened: " + fCellDir + File.separator + outCellFilename);
                } catch (IOException e) {
// FileNotFoundException
                    Log.e(TAG, "Unable to open " + sCellFilename, e);
                    dataCellOut = null;
                    return false;
                }
                // cell_row_count counts rows per file for rotation; cell_row_id keeps counting
                // across files.
                cell_row_count = 0;
                if (bCellWriteFlag && dataCellOut != null) {
                    str = makeCellHeadline();
                    if (!writeCellString(str)) {
                        closeCellFile();
                        return false;
                    }
                }
                bStatus = true;
            }
        }
        return bStatus;
    }

    /**
     * GPS counterpart of setupCellFile, for a .txt log without a header line.
     */
    private boolean setupGpsFile(String sGpsFilename)
    {
        String TAG = "setupGpsFile";
        boolean bStatus = false;
        if (bWritePermissionGranted && dataGpsOut == null) {
            if (DBG) Log.d(TAG, "in [setupGpsFile()]...");
            outGpsFilename = sGpsFilename + "_" + makeStringFromTime() + ".txt";
            if (fGpsDir == null) fGpsDir = makeSubDir(sGpsFilename);
            if (fGpsDir != null) {
                gpsFile = new File(fGpsDir, outGpsFilename);
                try {
                    dataGpsOut = new FileOutputStream(gpsFile);
                    if (DBG) Log.d(TAG, "Opened: " + fGpsDir + File.separator + outGpsFilename);
                } catch (IOException e) {
// FileNotFoundException
                    Log.e(TAG, "Unable to open " + sGpsFilename, e);
                    dataGpsOut = null;
                    return false;
                }
                gps_row_count = 0;
                bStatus = true;
            }
        }
        return bStatus;
    }

    /**
     * Closes the cell log and asks the media scanner to index it. A failed close drops the stream
     * and returns false without the scan.
     */
    private boolean closeCellFile()
    {
        boolean bStatus = false;
        String TAG = "closeCellFile";
        if (dataCellOut != null) {
            try {
                dataCellOut.close();
                if (DBG) Log.d(TAG, "Closed: " + fCellDir
                        + File.separator + outCellFilename + " with " + cell_row_count + " rows");
            } catch (IOException e) {
                Log.e(TAG, "Cell data file close failed", e);
                dataCellOut = null;
                return false;
            }
            dataCellOut = null;
            makeFileDiscoverable(cellFile);
            bStatus = true;
        }
        return bStatus;
    }

    /**
     * Same steps as closeCellFile, for the GPS log.
     */
    private boolean closeGpsFile()
    {
        boolean bStatus = false;
        String TAG = "closeGpsFile";
        if (dataGpsOut != null) {
            try {
                dataGpsOut.close();
                if (DBG) Log.d(TAG, "Closed: " + fGpsDir
                        + File.separator + outGpsFilename + " with " + gps_row_count + " rows");
            } catch (IOException e) {
                Log.e(TAG, "GPS file close failed", e);
                dataGpsOut = null;
                return false;
            }
            dataGpsOut = null;
            makeFileDiscoverable(gpsFile);
            bStatus = true;
        }
        return bStatus;
    }

    /**
     * Same steps as closeCellFile, for the crash file.
     */
    private boolean closeCrashFile()
    {
        boolean bStatus = false;
        String TAG = "closeCrashFile";
        if (dataCrashOut != null) {
            try {
                dataCrashOut.close();
                if (DBG) Log.d(TAG, "Closed: " + fCrashDir + File.separator + outCrashFilename);
            } catch (IOException e) {
                Log.e(TAG, "Crash data file close failed", e);
                dataCrashOut = null;
                return false;
            }
            dataCrashOut = null;
            makeFileDiscoverable(crashFile);
            bStatus = true;
        }
        return bStatus;
    }

    /**
     * Broadcasts a media scan request for the file's URI.
     */
    public void makeFileDiscoverable(File file)
    {
        String TAG = "makeFileDiscoverable";
        Uri contentUri = Uri.fromFile(file);
        if (DBG) Log.i(TAG, "contentUri " + contentUri);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Fetches each system manager once; repeated calls keep the ones already held, as when
     * onRequestPermissionsResult calls it again.
     */
    private void setupManagers()
    {
        if (null == mTelephonyManager)
            mTelephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

        if (null == mConnectivityManager)
            mConnectivityManager =
                    (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null == mLocationManager)
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

/**
 * Distance in metres between two points, from Location.distanceBetween.
 */
public float earthDistance(double startLat, double startLng, double endLat, double endLng)
{
    float[] results = new float[1];
    Location.distanceBetween(startLat, startLng, endLat, endLng, results);
    return results[0];
}

/**
 * Compass point from start to end. The initial bearing from Location.distanceBetween (-180 to 180)
 * is moved to 0 to 360 and bucketed in 45 degree steps centred on each point; the ninth entry
 * catches bearings from 337.5 up. Example: -100 becomes 260, (260 + 22.5) / 45 = 6.3, index 6, W;
 * 350 gives 8.3, index 8, N.
 */
public String earthDirection(double startLat, double startLng, double endLat, double endLng) {
    final String[] compass = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
    float[] results = new float[2];
    Location.distanceBetween(startLat, startLng, endLat, endLng, results);
    float azimuth = results[1];
    if (azimuth < 0) {
        azimuth += 360;
    }
    int indx = (int) ((azimuth + 22.5) / 45);
    return compass[indx];
}

    /**
     * Draws marker A at bsLatitude and bsLongitude when the base position is known, otherwise
     * removes it.
     */
    private void showBaseOnMap(boolean known, int direction, String ID)
    {
        if (known) {
            showOverlayA(bsLatitude, bsLongitude, ID, direction);
        } else {
            removeOverlayA();
        }
    }

    /**
     * Draws or removes lookup marker B and its circle, with mmapAccuracy as radius.
     */
    private void showMmapOnMap(boolean known, int direction, String ID)
    {
        if (known) {
            showOverlayB(dMmapLatitude, dMmapLongitude, ID, direction, mmapAccuracy);
        } else {
            removeOverlayB();
        }
    }

    /**
     * Marker title for the current cell, or null when its identity is all zero. GSM and type 4
     * prefer MCC:MNC from CellInfo, then from the network, then omit it; CDMA uses SID:NID:BID.
     */
    private String makeID(int phoneType)
    {
        String TAG = "makeID";
        String str = null;
    switch (phoneType) {
        case TelephonyManager.PHONE_TYPE_GSM:
                if (LAC == 0 && CID == 0) {
                    if (DBG) Log.e(TAG, "GSM: " + LAC + ":" + CID);
                } else if (mMCC > 0 && mMNC > 0) {
                    str = "GSM: " + mMCC + ":" + mMNC + "  " + LAC + ":" + CID;
            } else if (nMCC > 0 && nMNC > 0) {
                    str = "GSM: " + nMCC + ":" + nMNC + "  " + LAC + ":" + CID;
                } else str = "GSM: " + LAC + ":" + CID;
            break;
        case TelephonyManager.PHONE_TYPE_CDMA:
                if (SID == 0 && NID == 0 && BID == 0) {
                    if (DBG) Log.e(TAG, "CDMA: " + SID + ":" + NID + ":" + BID);
                } else {
                    str = "CDMA: " + SID + ":" + NID + ":" + BID;
                }
            break;
        case 4: // LTE
                if (TAC == 0 && CI == 0) {
                    if (DBG) Log.e(TAG, "LTE: " + TAC + ":" + CI);
                } else if (mMCC > 0 && mMNC > 0) {
                    str = "LTE: " + mMCC + ":" + mMNC + "  " + TAC + ":" + CI;
                } else if (nMCC > 0 && nMNC > 0) {
                    str = "LTE: " + nMCC + ":" + nMNC + "  " + TAC + ":" + CI;
                } else str = "LTE: " + TAC + ":" + CI;
            break;
    }
        return str;
    }

    private void removeOverlayA()
    {
        if (markA != null) {
            markA.remove();
        }
        markA = null;
    }

    private void removeOverlayB()
    {
        if (markB != null) {
            markB.remove();
        }
        markB = null;
        if (markC != null) {
            markC.remove();
        }
        markC = null;
    }

    /**
     * Logs build data under DBG. Screen size in inches is pixels over dpi on each axis, then the
     * diagonal: 1080 px at 540 dpi by 1920 px at 480 dpi is 2.0 by 4.0, diagonal about 4.47.
     */
    private void getDeviceInfo()
    {
        String TAG = "getDeviceInfo";
        if (DBG) {
            Log.i(TAG, "API: " + android.os.Build.VERSION.SDK_INT
                    + " Android: " + android.os.Build.VERSION.RELEASE);
            Log.i(TAG, "Model: " + android.os.Build.MODEL + " Build: " + android.os.Build.DISPLAY);
            Log.i(TAG, "Device: " + android.os.Build.DEVICE + " Product:" + android.os.Build.PRODUCT +
                    " Board: " + android.os.Build.BOARD + " Brand: " + android.os.Build.BRAND);
            Log.i(TAG, "Fingerprint: " + android.os.Build.FINGERPRINT);
            Log.i(TAG, "Host: " + android.os.Build.HOST);
        }
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        int screenWidth = mDisplayMetrics.widthPixels;
        int screenHeight = mDisplayMetrics.heightPixels;
        float screenXdpi = mDisplayMetrics.xdpi;
        float screenYdpi = mDisplayMetrics.ydpi;
        float screenX = screenWidth / screenXdpi;
        float screenY = screenHeight / screenYdpi;
        float screenSize = (float) Math.sqrt(screenX * screenX + screenY * screenY);
        if (DBG) Log.i(TAG, "Screen  " + screenWidth + " x " + screenHeight +
                " (" + screenXdpi + " x " + screenYdpi + " dpi)" +
                " (" + screenX + "\" x " + screenY + "\" diag " + screenSize + "\")");
    }

    private void getPhoneType()
    {
        String TAG = "getPhoneType";
        if (mTelephonyManager != null) {
            mPhoneType = mTelephonyManager.getPhoneType();
            if (mGetCurrentPhoneType != null) {
                try {
                    mPhoneType = (Integer) mGetCurrentPhoneType.invoke(mTelephonyManager);
                    if (DBG) Log.i(TAG, "CurrentPhoneType " + decodePhoneType(mPhoneType));
                } catch (Exception e) {
                    if (DBG) Log.e(TAG, "CurrentPhoneType", e);
                }
            }
            bPhoneGsmFlag = (mPhoneType == TelephonyManager.PHONE_TYPE_GSM);
            mCellConnectionType = mPhoneType;
        }
    }

    private void getPhoneInfo()
    {
        String TAG = "getPhoneInfo";
        if (mTelephonyManager != null) {
            String mSimCountryCode = mTelephonyManager.getSimCountryIso();
            String mSimOperator = mTelephonyManager.getSimOperator();
            String mSimOperatorName = mTelephonyManager.getSimOperatorName();
            if (DBG) Log.d(TAG, "SimOperator: \"" + mSimOperator +
                    "\" SimOperatorName: \"" + mSimOperatorName + "\" SimCountryCode: \"" + mSimCountryCode + "\"");
            parseOperator(mSimOperator, true);
            if (DBG) Log.d(TAG, "SIM PhoneType: " + decodePhoneType(mPhoneType)
                    + " MCC:MNC " + sMCC + ":" + sMNC);
        }
    }

    private void getRegisteredInfo()
    {
        String TAG = "getRegisteredInfo";
        mNetworkCountryCode = mTelephonyManager.getNetworkCountryIso();
        mNetworkOperator = mTelephonyManager.getNetworkOperator();
        mNetworkOperatorName = mTelephonyManager.getNetworkOperatorName();
        if (mNetworkOperatorName.equals("Searching for Service")) {
            makeToast(mNetworkOperatorName, Toast.LENGTH_LONG, 2);
        }
        if (DBG) Log.d(TAG, "NetworkOperator: \"" + mNetworkOperator +
                "\" NetworkOperatorName: \"" + mNetworkOperatorName + "\" NetworkCountryCode: \"" + mNetworkCountryCode + "\"");
        parseOperator(mNetworkOperator, false);
        if (DBG) Log.d(TAG, "Network PhoneType: " + decodePhoneType(mPhoneType)
                + " MCC:MNC " + nMCC + ":" + nMNC);
        mNetworkType = mTelephonyManager.getNetworkType();
        if (DBG) Log.d(TAG, "Network Data: " + decodeNetworkType(mNetworkType) + " (" + mNetworkType + ")");
        if (mNetworkType != TelephonyManager.NETWORK_TYPE_LTE) {
            mCQI = -1;
            mRSSNR = -1;
            mRSRQ = -1;
            mRSRP = -1;
            mSignalStrength = -1;
            showLine10();
            showLine11(true, false);
        } else {
            bIsLte = true;
        }
    }

    /**
     * Splits an operator string into MCC (first three digits) and MNC (the rest): "310410" gives
     * 310 and 410, "310" gives 310 and -1, "31" gives -1 and -1. A parse failure leaves the values
     * not yet parsed at -1. An empty string returns -1 and stores nothing; otherwise the pair goes
     * to the SIM or network fields and 0 is returned.
     */
    private int parseOperator(String operator, boolean simFlag)
    {
        String TAG = "parseOperator";
        int MCC = -1;
        int MNC = -1;
        int n = operator.length();

        if (n == 0) {
            if (DBG) Log.e(TAG, "operator " + operator + " string " + n + " length");
            return -1;
        } else {
            try {
                if (n >= 3) {
                    MCC = Integer.parseInt(operator.substring(0, 3));
                }
                if (n >= 4) {
                    MNC = Integer.parseInt(operator.substring(3));
                }
            } catch (NumberFormatException ex1) {
                Log.e(TAG, "NumberFormatException", ex1);
            } catch (StringIndexOutOfBoundsException ex2) {
                Log.e(TAG, "SubString", ex2);
            }
            if (DBG) Log.v(TAG, "MCC " + MCC + " MNC " + MNC + " (" + operator + ") "
                    + ((simFlag == true) ? "SIM" : "NET"));
        }
        if (simFlag) {
            sMCC = MCC;
            sMNC = MNC;
        } else {
            nMCC = MCC;
            nMNC = MNC;
        }
        return 0;
    }

    /**
     * Under DBG logs every network from API 21, or the mobile, wifi and active networks below it;
     * without DBG it does nothing.
     */
    private void getNetworkingInfo()
    {
        String TAG = "getNetworkingInfo";
        NetworkInfo netInfo;
        String sTemp;

        if (mConnectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (DBG) {
                    Network[] networks = mConnectivityManager.getAllNetworks();
                    Log.i(TAG, "There are " + networks.length + " networks:");
                    for (Network network : networks) {
                        netInfo = mConnectivityManager.getNetworkInfo(network);
                        sTemp = extractNetType(netInfo, true);
                        Log.i(TAG, sTemp);
                    }
                }
            } else {
                if (DBG) {
                    netInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (netInfo == null) {
                        Log.e(TAG, "getNetworkInfo(TYPE_MOBILE) returned null");
                    } else {
                        sTemp = extractNetType(netInfo, true);
                        Log.d(TAG, "Mobile " + sTemp);
                    }
                    netInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (netInfo == null) {
                        Log.e(TAG, "getNetworkInfo(TYPE_WIFI) returned null");
                    } else {
                        sTemp = extractNetType(netInfo, true);
                        Log.d(TAG, "WiFi   " + sTemp);
                    }
                    netInfo = mConnectivityManager.getActiveNetworkInfo();
                    if (netInfo == null) {
                        Log.e(TAG, "getActiveNetworkInfo() returned null");
                    } else {
                        sTemp = extractNetType(netInfo, true);
                        Log.d(TAG, "Active " + sTemp);
                    }
                }
            }
        }
    }

    /**
     * One-line summary of a NetworkInfo: type, subtype, availability, connection, roaming,
     * failover and state; verbose mode adds extra info, reason and detailed state. A null
     * NetworkInfo reads "no connection".
     */
    private String extractNetType(NetworkInfo netInfo, boolean bVerboseFlag)
    {
        if (netInfo == null) {
            return "no connection";
        }
        boolean bAvailable = netInfo.isAvailable();
        boolean bConnected = netInfo.isConnected();
        boolean bRoaming = netInfo.isRoaming();
        boolean bIsFailover = netInfo.isFailover();
        String sNetTypeName = netInfo.getTypeName();
        String sNetSubtypeName = netInfo.getSubtypeName();
        String str = "NetType: " + sNetTypeName + " " + sNetSubtypeName + " "
                + (bAvailable ? "(available) " : "(not available) ")
                + (bConnected ? "(connected) " : "(not connected) ")
                + (bRoaming ? "(roaming) " : "")
                + (bIsFailover ? "(failover) " : "")
                + "state: " + netInfo.getState() + " ";
        if (bVerboseFlag) { // extended
            String sExtraInfo = netInfo.getExtraInfo();
            if (sExtraInfo != null)
                str += "extrainfo: " + sExtraInfo + " ";
            String sReason = netInfo.getReason();
            if (sReason != null)
                str += "reason: " + sReason + " ";
            String sDetailedState = netInfo.getDetailedState().toString();
            if (sDetailedState != null)
                str += "details: " + sDetailedState + " ";
        }
        return str;
    }

    private void getIpInfo()
    {
        String TAG = "getIpInfo";
        localIP = getAndroidIP();
        if (localIP != null) Log.i(TAG, "Local IP " + localIP);
        if (localIP != null) showLine8();
        getCurrentIP();
    }

// private static variables
  private static String baseFileName = "base_station_coordinates.csv" ;                                                                                                                     // base station coordinates file


  // use GoogleApiClient Interface or Android LocationManager Interface
  private static boolean bNewLocationFlag = true ;                                                                                                                                          // request google location data

  // initialize whether write phone GPS
  private static boolean bGpsWriteFlag = true ;                                                                                                                                             // write gps data to file

// dynamic state
  private boolean bCenterView = true ;                                                                                                                                                      // centre map on current location and keep that way
  /**
   * Set on registration in onResume and cleared in onPause, so the receiver is not unregistered
   * twice.
   */
  private boolean broadcastReceiverRegistered = false ;
// resources
  private SharedPreferences mPrefs = null ;
  private boolean bTelephonyListenerEnabled = false ;                                                                                                                                       // indicates whether mPhoneStateListener successfully added to monitor the TelephonyManager
  /**
   * -1 until the base station table is loaded once in onResume; convertLatLong consults the table
   * only when this isn't 0.
   */
  private int nBaseStations = - 1;
  private BaseStation.BaseStations baseStations = null ;
  private boolean bLocationManagerEnabled = false ;                                                                                                                                         // indicates whether both our location listeners have been successfully requested from the locationManager
  private boolean bNewLocationManagerEnabled = false ;                                                                                                                                      // indicates whether the google LocationHandler has been successfully requested
// stored state
  private float mZoom = 11.0f ;
  /**
   * bLargeStep and bLongTime select 100 m instead of 20 m and 20 s instead of 5 s between
   * LocationManager updates; bLongTime also sets the fused request interval.
   */
  private boolean bLargeStep = false ;
  private boolean bLongTime = false ;                                                                                                                                                       // infrequent gps

  /**
   * True while a GNSS callback or GPS status listener is registered, so startUpListeners and
   * shutDown register and unregister it once each.
   */
  private boolean bGpsListening = false ;
  private ToneGenerator toneG = null ;                                                                                                                                                      // used to generate sounds when going off grid

// core
  private GoogleApiClient mGoogleApiClient = null ;
  /**
   * Built by createLocationRequest; startNewLocationUpdates passes it to the fused provider.
   */
  private LocationRequest mLocationRequest = null;


  @SuppressWarnings ("FieldCanBeLocal")
  private ResultCallback<LocationSettingsResult> mSetupLocationCallback = CellTrackerLocationSettingsCallback.create(this);

  @SuppressWarnings ("FieldCanBeLocal")
  private com.google.android.gms.location.LocationListener mNewLocationListener = CellTrackerLocationListener.create(this);

  @SuppressWarnings ("FieldCanBeLocal")
  private GpsStatus.Listener mGpsStatusListener = CellTrackerGpsStatusListener.create(this);

  /**
   * Connects the Google client when it exists and isn't connected; onStop disconnects it, so the
   * connection spans start to stop.
   */
  @Override
  public void onStart() {
    if (DBG) { Log.d ("onStart", "in [onStart()]...") ; }
                                                               // we disconnect / reconnect only on start/stop

    if (bNewLocationFlag) {
      if ((mGoogleApiClient != null) && (! mGoogleApiClient.isConnected())) {
        mGoogleApiClient.connect () ;

        }
      }

    super.onStart() ;
    }

  /**
   * Reloads preferences, prepares the tone generator, opens logs, brightens the screen, starts
   * telephony and location listeners, registers broadcasts, loads the base station table once,
   * refreshes phone, network and IP data and posts a cell info fetch in 2 s. onPause undoes the
   * listeners, receivers and pending tasks.
   */
  @Override
  public void onResume() {
    final String TAG = "onResume" ;

    if (DBG) { Log.d (TAG, "in [onResume()]...") ; }

    super.onResume() ;

    // restoreState first, since bSoundFlag, the write flags and bLongTime read below come from
    // preferences.
    restoreState () ;
    testLambda();

    if (bSoundFlag) {                                                                                                                                                                       // we really only need a tone generator if the sound flag is set
      if (toneG == null) {
        toneG = new ToneGenerator (AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME) ;
        }
      }

    if (bWritePermissionGranted) { setupLogFiles(); }

    setupScreenBright() ;

    // Without fine location the telephony and LocationManager listeners don't start here; the
    // permission result handler doesn't call startUpListeners, so they wait for the next resume.
    if (bFineLocationPermissionGranted) { startUpListeners() ; }                                                                                                                            // setup handlers to listen for location change

    if (! broadcastReceiverRegistered) {
      registerBroadcastReceiver();
    } else { Log.e (TAG, "broadcastReceiver already registered!") ; }

    // Set even when already registered, matching the error log above.
    broadcastReceiverRegistered = true ;

    // Loaded once per activity instance; nBaseStations is non-negative afterwards.
    if (nBaseStations < 0) {
      baseStations = new BaseStation.BaseStations (baseFileName) ;
      nBaseStations = baseStations.length() ;

      if (DBG) { Log.i (TAG, "nBaseStations " + nBaseStations) ; }

      }

    // getPhoneType comes before getPhoneInfo and getRegisteredInfo, whose logs decode mPhoneType;
    // getRegisteredInfo also fills nMCC and nMNC for the lines drawn next.
    getPhoneType () ;

    getPhoneInfo() ;
    getNetworkingInfo() ;
    getRegisteredInfo () ;
    getIpInfo() ;

    // The shorter 2 s delay here gets cell info on screen soon after resuming.
    if (bGetAllCellInfoFlag) {
      if (! bWaitingCellInfos) {
        mHandler.removeCallbacks (mGetAllCellInfos) ;                                                                                                                                       // remove any previous instance of getAllCellInfo
        mHandler.postDelayed (mGetAllCellInfos, 2000) ;
        if (DBG) { Log.i (TAG, "Posting call to mGetAllCellInfos from " + TAG + " 2 sec") ; }

        bWaitingCellInfos = true ;
        }

      if (bRequestUpdateFlag) {
        CellLocation.requestLocationUpdate () ;                                                                                                                                             // ask for a position update
        }
      }
    }

  /**
   * Opens each enabled log that isn't open yet and writes a RESUME row when the cell log is open;
   * onResume and the write permission grant both call it, and a second call opens nothing new.
   */
  private void setupLogFiles() {
    if (bWritePermissionGranted) {
      if (bCellWriteFlag) {
        if (dataCellOut == null) { setupCellFile ("cell") ; }
        }

      if (bGpsWriteFlag) {
        if (dataGpsOut == null) { setupGpsFile ("gps") ; }
        }

      if (bCellWriteFlag) {
        // only force a write of the cell file if we have already succeeded in opening

        if (dataCellOut != null) {
          writeCellRow (Reason.RESUME) ;
          }
        }
      }
    }

  /**
   * Registers the phone state listener for four events, the LocationManager listener for GPS and
   * network only on the non-Google path, and the GNSS callback (API 24 up) or GPS status listener
   * when GPS logging is on. Each registration sets a flag, so repeated calls add nothing and
   * shutDown knows what to remove.
   */
  private void startUpListeners() {
    final String TAG = "startUpListeners" ;

    int cevts ;

                                                                                                                                                                                            // listen for data connection, cell location, signal strength and cell info changes
    cevts = PhoneStateListener.LISTEN_DATA_CONNECTION_STATE ;
    cevts |= PhoneStateListener.LISTEN_CELL_LOCATION ;
    cevts |= PhoneStateListener.LISTEN_SIGNAL_STRENGTHS ;
    cevts |= PhoneStateListener.LISTEN_CELL_INFO ;

    if ((mTelephonyManager != null) && (! bTelephonyListenerEnabled)) {
      mTelephonyManager.listen (mPhoneStateListener, cevts);
      bTelephonyListenerEnabled = true ;
      }

    if (! bNewLocationFlag) {                                                                                                                                                               // plain LocationManager updates
      if ((mLocationManager != null) && (! bLocationManagerEnabled)) {
                                                                                                                                                                                            // set up the parameters we want for our new listeners
                                                                                                                                                                                            // either for 'large step' or 'long times' or both
        int t = (bLongTime) ? (20 * 1000) : (5 * 1000) ;                                                                                                                                    // milliseconds (5 sec or 20 sec)
        // Same time and distance choices as setGPSParams.
        float d = (bLargeStep) ? 100.0f : 20.0f ;                                                                                                                                           // metres (100 or 20)

        // 0 is PackageManager.PERMISSION_GRANTED.
        if (checkMyPermission ("android.permission.ACCESS_FINE_LOCATION") == 0) {
          mLocationManager.requestLocationUpdates (LocationManager.GPS_PROVIDER, t, d, mLocationListener);
          mLocationManager.requestLocationUpdates (LocationManager.NETWORK_PROVIDER, t, d, mLocationListener);

          bLocationManagerEnabled = true ;
          }
        else {
          Log.e (TAG, "ACCESS_FINE_LOCATION permission not granted") ; }

        }

      }

    if (mLocationManager != null) {
      if (bGpsWriteFlag) {
        if (! bGpsListening) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mGnssStatusCallback == null) { setupGnssCallback() ; }

            mLocationManager.registerGnssStatusCallback (mGnssStatusCallback);
            }
          else {
            mLocationManager.addGpsStatusListener (mGpsStatusListener) ;
            }

          bGpsListening = true ;
          }

        }
      }
    }

  /**
   * Battery state goes to line 9 and a low battery to the cell log; every other registered action
   * is shown by its short name, and a connectivity change also refreshes the IP line.
   */
  private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
        int level = intent.getIntExtra (BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra (BatteryManager.EXTRA_SCALE, 100);
        // Example: level 45 of scale 100 gives 45 %, an EXTRA_VOLTAGE of 4123 gives 4.123 V and an
        // EXTRA_TEMPERATURE of 283 gives 28.3 C.
        mPercentage = level * 100 / scale;
        fVoltage = intent.getIntExtra (BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0f;                                                                                                          // millivolts
        fTemperature = intent.getIntExtra (BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;                                                                                                    // tenths of a degree C
        iPlugged = intent.getIntExtra (BatteryManager.EXTRA_PLUGGED, 0);
        sTechnology = intent.getStringExtra (BatteryManager.EXTRA_TECHNOLOGY);
        showLine9 (true);
        }
      else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
        if (bCellWriteFlag && dataCellOut != null) { writeCellRow (Reason.BLOW) ; }
        }
      else {
        makeToast (actionString (action), Toast.LENGTH_SHORT, -1) ;
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) { getIpInfo() ; }
        }
      }
    } ;

  /**
   * Each action gets its own filter on the one receiver; onPause removes the receiver with a
   * single unregisterReceiver call. The mode change action is added from API 19.
   */
  private void registerBroadcastReceiver() {
// register battery changes
    registerReceiver (mBroadcastReceiver, new IntentFilter (Intent.ACTION_BATTERY_CHANGED)) ;
    registerReceiver (mBroadcastReceiver, new IntentFilter (Intent.ACTION_BATTERY_LOW));
    registerReceiver (mBroadcastReceiver, new IntentFilter (Intent.ACTION_BATTERY_OKAY));
    registerReceiver (mBroadcastReceiver, new IntentFilter (Intent.ACTION_POWER_CONNECTED));
    registerReceiver (mBroadcastReceiver, new IntentFilter (Intent.ACTION_POWER_DISCONNECTED)) ;
    registerReceiver (mBroadcastReceiver, new IntentFilter (Intent.ACTION_AIRPLANE_MODE_CHANGED));

    registerReceiver (mBroadcastReceiver, new IntentFilter (ConnectivityManager.CONNECTIVITY_ACTION));     // "android.net.conn.CONNECTIVITY_CHANGE"
    registerReceiver (mBroadcastReceiver, new IntentFilter (LocationManager.PROVIDERS_CHANGED_ACTION));
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {                                                                                                                   // location mode change broadcast is only available from KitKat
      registerReceiver (mBroadcastReceiver, new IntentFilter (LocationManager.MODE_CHANGED_ACTION)) ;
      }

      }

  /**
   * Settings summary for the DBG logs of the save and restore methods.
   */
  private String stateSummary() {
    return (" Zoom: " + mZoom +
            " Satellite: " + bSatellite +
            " Terrain: " + bTerrain +
            " Center: " + bCenterView +
            " LongTime: " + bLongTime +
            " LargeStep: " + bLargeStep +
            " CellWrite: " + bCellWriteFlag +
            " GpsWrite: " + bGpsWriteFlag +
            " Sound: " + bSoundFlag +
            " Latitude: " + dLatitude +
            " Longitude: " + dLongitude) ;
    }

  /**
   * Stores the zoom (from the live camera when the map exists), the toggles and the last position
   * in the activity's preferences, applied asynchronously. Positions are stored as float, about
   * seven significant digits, so 12.3456789 comes back as about 12.345679.
   */
  private void saveState() {
    final String TAG = "saveState" ;

    if (mPrefs == null) { mPrefs = getPreferences (0) ; }

    SharedPreferences.Editor ed = mPrefs.edit() ;

    if (gMap != null) { mZoom = gMap.getCameraPosition().zoom ; }

    ed.putFloat ("Zoom", mZoom);
    ed.putBoolean ("Satellite", bSatellite) ;
    ed.putBoolean ("Terrain", bTerrain);
    ed.putBoolean ("Centering", bCenterView) ;
    ed.putBoolean ("LongTime", bLongTime) ;
    ed.putBoolean ("LargeStep", bLargeStep) ;
    ed.putBoolean ("CellWrite", bCellWriteFlag) ;
    ed.putBoolean ("GpsWrite", bGpsWriteFlag) ;
    ed.putBoolean ("Sound", bSoundFlag) ;
    ed.putFloat ("Latitude", (float) dLatitude) ;
    ed.putFloat ("Longitude", (float) dLongitude) ;

    ed.apply() ;                                                                                                                                                                            // async

    if (DBG) { Log.w (TAG, stateSummary()) ; }

    }

  /**
   * Reads back what saveState stored, each key defaulting to the current value, plus the two
   * server addresses, which saveState doesn't write. An exception such as a type mismatch is
   * logged and the keys after it keep their values.
   */
  private void restoreState() {
    final String TAG = "restoreState" ;

    if (mPrefs == null) { mPrefs = getPreferences (0) ; }

    try {
      mZoom = mPrefs.getFloat ("Zoom", mZoom);
      bSatellite = mPrefs.getBoolean ("Satellite", bSatellite) ;
      bTerrain = mPrefs.getBoolean ("Terrain", bTerrain);
      bCenterView = mPrefs.getBoolean ("Centering", bCenterView) ;
      bLongTime = mPrefs.getBoolean ("LongTime", bLongTime) ;
      bLargeStep = mPrefs.getBoolean ("LargeStep", bLargeStep) ;
      bCellWriteFlag = mPrefs.getBoolean ("CellWrite", bCellWriteFlag) ;
      bGpsWriteFlag = mPrefs.getBoolean ("GpsWrite", bGpsWriteFlag) ;
      bSoundFlag = mPrefs.getBoolean ("Sound", bSoundFlag) ;
      dLatitude = mPrefs.getFloat ("Latitude", (float) dLatitude) ;
      dLongitude = mPrefs.getFloat ("Longitude", (float) dLongitude) ;
      mmap_url = mPrefs.getString ("MmapUrl", mmap_url) ;                                                                                                                                  // tower lookup server
      whatsmyIP = mPrefs.getString ("WhatsMyIP", whatsmyIP) ;                                                                                                                              // external address server

      if (DBG) { Log.w (TAG, stateSummary()) ; }

      }
    catch (Exception ex) {
      Log.e (TAG, "Exception", ex) ;
      }
    }



  /**
   * Writes the same keys as saveState into the instance bundle; recoverInstanceState reads them
   * back in onCreate and onRestoreInstanceState.
   */
  @SuppressWarnings ("NullableProblems")
  @Override
  public void onSaveInstanceState(@NonNull Bundle bundle) {
    final String TAG = "onSaveInstanceState" ;

    super.onSaveInstanceState (bundle) ;

    if (gMap != null) { mZoom = gMap.getCameraPosition().zoom ; }                                                                                                                           // record the zoom in the bundle

    bundle.putFloat ("Zoom", mZoom) ;
    bundle.putBoolean ("Satellite", bSatellite) ;
    bundle.putBoolean ("Terrain", bTerrain) ;
    bundle.putBoolean ("Centering", bCenterView) ;
    bundle.putBoolean ("LongTime", bLongTime) ;
    bundle.putBoolean ("LargeStep", bLargeStep) ;
    bundle.putBoolean ("CellWrite", bCellWriteFlag) ;
    bundle.putBoolean ("GpsWrite", bGpsWriteFlag) ;
    bundle.putBoolean ("Sound", bSoundFlag) ;
    bundle.putFloat ("Latitude", (float) dLatitude) ;
    bundle.putFloat ("Longitude", (float) dLongitude) ;

    if (DBG) { Log.w (TAG, stateSummary()) ; }

    }

  /**
   * Mirror of onSaveInstanceState, with a logged exception leaving the remaining fields unchanged.
   */
  private void recoverInstanceState (Bundle savedInstanceState) {
    final String TAG = "recoverInstanceState" ;

    try {
      mZoom = savedInstanceState.getFloat ("Zoom", mZoom) ;
      bSatellite = savedInstanceState.getBoolean ("Satellite", bSatellite) ;
      bTerrain = savedInstanceState.getBoolean ("Terrain", bTerrain) ;
      bCenterView = savedInstanceState.getBoolean ("Centering", bCenterView) ;
      bLongTime = savedInstanceState.getBoolean ("LongTime", bLongTime) ;
      bLargeStep = savedInstanceState.getBoolean ("LargeStep", bLargeStep) ;
      bCellWriteFlag = savedInstanceState.getBoolean ("CellWrite", bCellWriteFlag) ;
      bGpsWriteFlag = savedInstanceState.getBoolean ("GpsWrite", bGpsWriteFlag) ;
      bSoundFlag = savedInstanceState.getBoolean ("Sound", bSoundFlag) ;
      dLatitude = savedInstanceState.getFloat ("Latitude", (float) dLatitude) ;
      dLongitude = savedInstanceState.getFloat ("Longitude", (float) dLongitude) ;

      if (DBG) { Log.w (TAG, stateSummary()) ; }

      }
    catch (Exception ex) {
      Log.e (TAG, "Exception", ex) ;
      }
    }




  @Override
  public void onRestoreInstanceState (@NonNull Bundle savedInstanceState) {                                                                                                                 // this is only for within session
    final String TAG = "onRestoreInstanceState" ;

    if (DBG) { Log.w (TAG, "in [onRestoreInstanceState()]..." + savedInstanceState) ; }

    super.onRestoreInstanceState (savedInstanceState) ;
    recoverInstanceState (savedInstanceState) ;
    }



  @Override
  public void onBackPressed() {
    final String TAG = "onBackPressed" ;

    if (DBG) { Log.w (TAG, "in [onBackPressed()]..."); }

    super.onBackPressed();
    }


  @Override
  public void onRestart() {
    final String TAG = "onRestart" ;

    if (DBG) { Log.w (TAG, "in [onRestart()]..."); }

    super.onRestart() ;
    }


  /**
   * Writes a PAUSE row, removes listeners, unregisters broadcasts, cancels the pending cell fetch
   * and dim task and saves preferences.
   */
  @Override
  public void onPause() {
    final String TAG = "onPause" ;

    if (DBG) { Log.d (TAG, "in [onPause()]..."); }

    if (bCellWriteFlag) {
      if (dataCellOut != null) {
        writeCellRow (Reason.PAUSE) ;
        }
      }

    shutDown();

    if (broadcastReceiverRegistered) { unregisterReceiver (mBroadcastReceiver); }                                                                                                        // undo the results of registerReceiver
    else { Log.e (TAG, "broadcastReceiver not registered?"); }

    broadcastReceiverRegistered = false ;

    // bWaitingCellInfos must be cleared with the removal; otherwise the dropped fetch would still
    // block every later post.
    mHandler.removeCallbacks (mGetAllCellInfos) ;
    bWaitingCellInfos = false ;

    mHandler.removeCallbacks (screenDimTask) ;

    saveState() ;

    super.onPause() ;
    }

  /**
   * Counterpart of onStart for the Google client.
   */
  @Override
  public void onStop() {
    final String TAG = "onStop" ;

    if (DBG) { Log.i (TAG, "in [onStop()]..."); }

    if (bNewLocationFlag) {
      if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
        mGoogleApiClient.disconnect () ;
        }
      }

    super.onStop() ;
    }

  /**
   * Writes a DESTROY row, closes both logs, removes listeners, saves preferences and releases the
   * tone generator.
   */
  @Override
  public void onDestroy() {
    final String TAG = "onDestroy" ;

    if (DBG) { Log.d (TAG, "in [onDestroy()]..."); }

    if (bCellWriteFlag) {
      if (dataCellOut != null) {
        writeCellRow (Reason.DESTROY) ;
        }
      }

    if (dataCellOut != null) {
      closeCellFile();
      }

    if (dataGpsOut != null) {
      closeGpsFile();
      }

    shutDown() ;
    saveState() ;
    if (toneG != null) { toneG.release() ; toneG = null ; }

    if (DBG) { Log.i (TAG, "******************************************** onDestroy"); }

    super.onDestroy() ;
    }


  @Override
  public void onLowMemory() {
    final String TAG = "onLowMemory" ;

    Log.e (TAG, "in [onLowMemory()]...");

    super.onLowMemory() ;
    }

  /**
   * Builds the client for the location services API once, with this activity as connection and
   * failure callback.
   */
  private void createGoogleApiClient() {
    if (mGoogleApiClient == null) {
      mGoogleApiClient = new GoogleApiClient.Builder (this)
                             .addConnectionCallbacks (this)
                             .addOnConnectionFailedListener (this)
                             .addApi (LocationServices.API)
                             .build() ;
      }
    }


  /**
   * Builds a high accuracy fused request every 5 s, or 20 s with bLongTime, with a 5 s fastest
   * interval, and starts a settings check for it.
   */
  protected void createLocationRequest() {
    mLocationRequest = new LocationRequest() ;

    int t = (bLongTime) ? (20 * 1000) : (5 * 1000) ;
    mLocationRequest.setInterval (t);
    mLocationRequest.setFastestInterval (5 * 1000);
    mLocationRequest.setPriority (LocationRequest.PRIORITY_HIGH_ACCURACY);

// build the new setting requests
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest (mLocationRequest);

// check to see if we can do it
    com.google.android.gms.common.api.PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings (mGoogleApiClient, builder.build());

    result.setResultCallback (mSetupLocationCallback);

    }

  /**
   * Result of the location settings check: success marks the fused path as enabled; under DBG the
   * presence and usability of each location source is logged.
   */
  final void onLocationSettingsResult(LocationSettingsResult loc_result) {
    final String TAG = "setupLocationCallback";

    Status status = loc_result.getStatus ();

    if (DBG) { Log.w (TAG, "Status " + status + " (" + status.getStatusMessage() + ") (" + status.getStatusMessage() + ")"); }

    bNewLocationManagerEnabled = (status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS); // i.e. = 0

    if (DBG) {
      LocationSettingsStates state = loc_result.getLocationSettingsStates ();
      Log.w (TAG, "Location " + (state.isLocationPresent() ? "present " : "not present ") + (state.isLocationUsable () ? "usable " : "not usable "));
      Log.w (TAG, "Network " + (state.isNetworkLocationPresent() ? "present " : "not present ") + (state.isNetworkLocationUsable () ? "usable " : "not usable "));
      Log.w (TAG, "BLE " + (state.isBlePresent() ? "present " : "not present ") + (state.isBleUsable () ? "usable " : "not usable "));
      Log.w (TAG, "GPS " + (state.isGpsPresent() ? "present " : "not present ") + (state.isGpsUsable () ? "usable " : "not usable "));
    }
  }

  /**
   * With fine location granted, reads the last known fused position into dLatitude and dLongitude
   * and starts fused updates. The position is only stored, not drawn, until a fix passes
   * analyzeLocation.
   */
  @Override
  public void onConnected (Bundle connectionHint) {
    final String TAG = "onConnected (gApi)" ;

    Location mLastLocation = null ;

    if (checkMyPermission ("android.permission.ACCESS_FINE_LOCATION") == 0) {
      mLastLocation = LocationServices.FusedLocationApi.getLastLocation (mGoogleApiClient);
      startNewLocationUpdates() ;
      }
    else {
      Log.e (TAG, "ACCESS_FINE_LOCATION permission not granted") ; }

    if (mLastLocation != null) {
      dLatitude = mLastLocation.getLatitude() ;
      dLongitude = mLastLocation.getLongitude() ;

      if (DBG) { Log.w (TAG, "LastLocation: Lat " + dLatitude + " Lng " + dLongitude) ; }

      }
    else {
      Log.e (TAG, "mLastLocation is null") ;
      }
    }


  /**
   * Requests fused updates with mLocationRequest, delivered to mNewLocationListener.
   */
  protected void startNewLocationUpdates() {
    if (checkMyPermission ("android.permission.ACCESS_FINE_LOCATION") == 0) {
      LocationServices.FusedLocationApi.requestLocationUpdates (mGoogleApiClient, mLocationRequest, mNewLocationListener);
      bNewLocationManagerEnabled = true ;
      }
    else {
      Log.e ("CellTracker", "ACCESS_FINE_LOCATION permission not granted") ; }
    }


  /**
   * Handles fused fixes: stamps mTime and sends them straight to analyzeLocation, without the
   * provider hold-off of mLocationListener.
   */
  final void onNewLocation(Location location) {
    final String TAG = "onNewLocationChanged" ;

    mTime = System.currentTimeMillis();

    analyzeLocation (TAG, location) ;

    }

    /**
     * SID tables for guessCarrier_cdma; a SID found in one of them sets that table's carrier flag.
     */
    private static final int[] USCellularSIDs = {271, 427, 445, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482};
    private static final int[] VerizonSIDs = {2, 28, 60, 119, 300, 428, 1746, 1748, 2020};
    private static final int[] SprintSIDs = {4106};


    /**
     * Static, so the last position outlives the activity object; it is also saved in preferences
     * and instance state.
     */
    private static double dLatitude = 0.0, dLongitude = 0.0; // current actual position
    /**
     * Base station position in degrees from convertLatLong, valid while bBaseCoordinateFlag is
     * set.
     */
    private double bsLatitude, bsLongitude; // current base station position
    /**
     * Carrier flags from guessCarrier_cdma; they decide which BID digit is the sector and whether
     * showLine10 derives a BID from the LTE cell ID.
     */
    private boolean mVerizonFlag = false;
    private boolean mSprintFlag = false;
    private boolean mUSCellularFlag = false;
    /**
     * Channel numbers and GSM base station code of the serving cell from CellInfo, -1 when
     * unknown; showLine3 shows the first known and makeRow writes it.
     */
    private int mArfcn = -1, mBsic = -1, mUarfcn = -1, mEarfcn = -1;
    /**
     * Provider kind of the previous analysed fix; small shifts are skipped only when it was GPS or
     * fused.
     */
    private boolean bGpsOldFlag = false, bFusedOldFlag = false;

    private double dLatitudeOld = 0.0, dLongitudeOld = 0.0; // previous position used for shift decision
    private double dShift = 0.0; // distance travelled between 2 last points
    private int mLocationIgnored = 0; // number updates ignored because no significant change

    private void analyzeLocation(String TAG, Location location) {
        if (location == null) {
            return;
        }
        mProvider = location.getProvider();
        sNLT = null;
        bGpsFlag = mProvider.compareTo("gps") == 0;
        bFusedFlag = mProvider.compareTo("fused") == 0;
        bNetworkFlag = mProvider.compareTo("network") == 0;
        // Any provider other than gps, fused or network counts as wifi here.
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
            // Example of the skip below: with 30 m accuracy, shifts under 3 m are dropped up to
            // eight times in a row and the ninth is kept, since mLocationIgnored++ has reached 8.
            // With accuracy -1 no shift is below the threshold.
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
                return;
            }
            // A kept fix becomes the reference for the next shift and resets the skip count.
            dLatitudeOld = dLatitude;
            dLongitudeOld = dLongitude;
            mLocationIgnored = 0;
            showLine4(true);
            if (mAltitude >= 0.0 || mAccuracy >= 0.0f || mSpeed >= 0.0f) {
                showLine5(true);
            }
            // GPS log line with fix time, position, altitude, accuracy, speed and bearing; whole
            // numbers lose their decimal part, so an unknown bearing appears as bea -1.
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
        // Remembered for the next fix's jitter check; network fixes overwrite them as well.
        bGpsOldFlag = bGpsFlag;
        bFusedOldFlag = bFusedFlag;
        showLine1(false, mCellConnectionType);
        if (bBaseCoordinateFlag) {
            showLine6(2);
        }
        // The Reason column records which provider triggered the row.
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

    /**
     * A failed or suspended connection switches to the LocationManager path for the rest of the
     * process, as the flag is static; those listeners start at the next startUpListeners.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (DBG) {
            Log.e("CellTracker", "Connection failed " + connectionResult);
        }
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
        // Unregisters the telephony listener, the LocationManager updates (non-Google path) and
        // the satellite status listener, each only when its flag says it is registered, and clears
        // the flags so startUpListeners can register again.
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
        if (mLocationManager != null && bGpsWriteFlag && bGpsListening) {
            if (Build.VERSION.SDK_INT >= 24) {
                mLocationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
            } else {
                mLocationManager.removeGpsStatusListener(mGpsStatusListener);
            }
            bGpsListening = false;
        }
    }

    /**
     * Plays tone nTone for nTime ms when sound is on and the generator exists.
     */
    private void notifySound(int nTone, int nTime) {
        if (bSoundFlag && toneG != null) {
            toneG.startTone(nTone, nTime); // ToneGenerator object
        }
    }

    /**
     * Returns 0,0 when the raw value is 0 or the phone has no position; otherwise a pair of
     * quarter-second latitude and longitude completed by tweak.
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
     * Combines the low 16 bits of a base angle with the upper bits of the phone's angle, then
     * tries the neighbouring 65536 block on the side towards the phone and keeps the closer
     * result. Example: phone 0x00051000 with low part 0xFF00 gives 0x0005FF00, 61184 away;
     * 0x0004FF00 is 4352 away and wins. One block is 65536 quarter seconds, about 4.55 degrees.
     */
    private int tweak(int iAng, int bsAngLow) {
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

    /**
     * Sets the carrier flags from the operator name, then from the SID tables. Name matches can
     * set several flags; the first table that holds the SID adds its flag and ends the search.
     */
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

    /**
     * Sector from the BID: one carrier group uses bits 8 to 11 with mask 0xf00, another the lowest
     * hex digit with mask 0xf, others give 0 with mask 0. Example: BID 0x1234 under the first rule
     * gives 2. Values above 3 become 0. A zero SID or BID returns 0 and leaves mMask as it was.
     */
    private int guessSectorDigit_cdma(int SID, int BID) {
        String TAG = "guessSectorDigit_cdma";
        // Verizon Wireless, U.S. Cellular and Sprint USA ONLY
        guessCarrier_cdma(SID);
        if (SID == 0 || BID == 0) {
            return 0;
        }
        if (mVerizonFlag || mSprintFlag) {
            sectorDigit = (BID >>> 8) & 15;
            mMask = 0xf00;
        } else if (mUSCellularFlag) {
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
        if (sectorDigit > 3) {
            sectorDigit = 0; // also rejects 0xF
        }
        return sectorDigit;
    }

    // guess the sector from the last decimal digit or the last hex digit of the cell ID
    private int guessSectorDigit_gsm(int CID) {
        // CIDs from 0 to 65534 use the last decimal digit with mask 0, so a CID change resets
        // passingSense rather than counting a move; CIDs up to 0xfffffe use the last hex digit
        // with mask 15. Example: 12343 gives 3, 0x12343 (74563) gives 3 with mask 15, 12348 gives
        // 8 and then 0. Negative CIDs give 0.
        String TAG = "guessSectorDigit_gsm";
        if (CID >= 0 && CID < 65535) {
            int decDigit = CID % 10;
            sectorDigit = decDigit % 15;
            mMask = 0; // unknown
        } else if (CID >= 0 && CID < 0xffffff) {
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
        if (xSID == Integer.MAX_VALUE) xSID = 0;
        if (xNID == Integer.MAX_VALUE) xNID = 0;
        if (xBID == Integer.MAX_VALUE) xBID = 0;
        // ±1296000 quarter seconds is ±90 degrees and ±2592000 is ±180.
        if (bsLatRaw > 1296000 || bsLatRaw < -1296000) bsLatRaw = Integer.MAX_VALUE; // illegal
        if (bsLonRaw > 2592000 || bsLonRaw < -2592000) bsLonRaw = Integer.MAX_VALUE; // illegal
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
                mUarfcn = -1;
                mBsic = -1;
                mArfcn = -1;
                CID = 0;
                LAC = 0;
                PSC = -1;
                mCellConnectionType = TelephonyManager.PHONE_TYPE_CDMA;
                showLine1(true, mCellConnectionType);
                if (bCellWriteFlag && dataCellOut != null) {
                    writeCellRow(Reason.CELLINFO);
                }
            }
            // Only the first entry starts a lookup, with the network MCC and the stored
            // SID:NID:BID.
            if (cellInfoFirst) {
                requestMmapLocation(nMCC, SID, NID, BID, TelephonyManager.PHONE_TYPE_CDMA);
            }
            // Zero counts as no position, as Integer.MAX_VALUE does. A neighbour's position is not
            // the serving base station's.
            if ((bRegistered || cellInfoFirst) && bsLatRaw != Integer.MAX_VALUE && bsLatRaw != 0 && bsLonRaw != Integer.MAX_VALUE && bsLonRaw != 0) {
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

    /**
     * GSM timing advance read by reflection; Integer.MAX_VALUE means unknown.
     */
    private int gsmTimingAdvance = 0;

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
        // GSM has no scrambling code, so PSC is stored as -1.
        int psc = -1;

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
        // Example: a registered cell with CID 70000 is rejected as above 65535, while the same CID
        // on an unregistered neighbour passes to the next test.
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
            if (first) requestMmapLocation(mMCC, mMNC, LAC, CID, 1);
        }

        CellSignalStrengthGsm cSS = cellInfo.getCellSignalStrength();
        if (DBG) Log.i(TAG2, "GSM  " + count + (registered ? " (reg) " : " (not reg) ") + cSS);
        if (bDebugFlag) writeCellString("// " + TAG2 +  " GSM  " + count + (registered ? " (reg) " : " (not reg) ") + cSS + "\n");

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
        if (gsmSignalStrength == Integer.MAX_VALUE || gsmSignalStrength < 0) gsmSignalStrength = 99;
        if (gsmBitErrorRate == Integer.MAX_VALUE || gsmBitErrorRate < 0) gsmBitErrorRate = 99;
        // BER 0 counts as no reading here, as in showLine2 and makeRow, so unknown strength with
        // BER 0 draws nothing.
        if ((registered || first) && 
                (gsmSignalStrength != 99 || (gsmBitErrorRate != 99 && gsmBitErrorRate != 0))) {
            showLine2(mCellConnectionType);
            if (bCellWriteFlag && dataCellOut != null)
                writeCellRow(Reason.CELLINFO);
        }
    }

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

        // A registered entry needs every ID and a PCI from 0 to 503; an unregistered one is used
        // when its four IDs are known.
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

        // dbm is only compared with the reflected RSRP for a log line.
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

        if (registered && (mSignalStrength == -1 || mRSRP == -1 || mRSRQ == -1)) {
            if (DBG) Log.w(TAG2, "BAD LTE " + count + " (reg)  SS " + mSignalStrength
                    + " RSRP " + mRSRP + " RSRQ " + mRSRQ + " RSSNR " + mRSSNR);
        } else {
            if (DBG) Log.i(TAG2, "LTE  " + count + (registered ? " (reg) " : " (not reg) ")
                    + "SS " + mSignalStrength + " RSRP " + mRSRP
                    + " RSRQ " + mRSRQ + " RSSNR " + mRSSNR);
        }
        // Display position: entry 0, or entry 1 when entry 0 was not LTE, since bJustLte is true
        // only when entry 0 was. Example: for [GSM, LTE] the LTE entry at count 1 is shown; for
        // [LTE, LTE] only entry 0.
        if (count == 0 || (count == 1 && !bJustLte)) {
            if (mSignalStrength > 0 && tac > 0 && ccid > 0) {
                showLine10();
                showLine11(true, true);
                if (bCellWriteFlag && dataCellOut != null)
                    writeCellRow(Reason.CELLINFO);
            }
        }
    }

    /**
     * Handles one WCDMA entry like a GSM one, also storing PSC, reading UARFCN for the serving
     * entry and putting its signal into the shared GSM fields. Needs API 18, where CellInfoWcdma
     * appeared.
     */
    @TargetApi(18)
    private void processCellInfo(CellInfoWcdma cellInfo, int count) {
        final String TAG2 = "processCellInfo Wcdma";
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
            // Registered entries with a missing ID or a PSC outside 0 to 511 are only logged.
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
        if ((registered || first) &&
                (gsmSignalStrength != 99 || (gsmBitErrorRate != 99 && gsmBitErrorRate != 0))) {
            showLine2(mCellConnectionType);
            if (bCellWriteFlag && dataCellOut != null)
                writeCellRow(Reason.CELLINFO);
        }
    }

    /**
     * Dispatches each entry of a cell list to the handler for its type with its position in the
     * list; the handlers treat entry 0 as serving when it isn't marked registered. Each entry's
     * timestamp becomes cTime and sTime. Null entries are skipped without counting; null and empty
     * lists return at once.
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
        // With a full fetch on API 24 and up, every identity is cleared first so only cells in
        // this list remain.
        if (Build.VERSION.SDK_INT >= 24 && getAllCellInfoFlag) {
            CID = LAC = 0;
            PSC = -1;
            BID = NID = SID = 0;
            CI = TAC = 0;
        }
        for (CellInfo cellInfo : cellInfos) {
            if (cellInfo == null) continue;
            final boolean registered = cellInfo.isRegistered();
            if (registered) ++numRegisteredCells;

            final long timeStamp = cellInfo.getTimeStamp();
            sTime = timeStamp;
            cTime = timeStamp;
            if (mGetTimeStampType != null && mTimeStampTypeToString != null) {
                getTimeStampType(cellInfo);
            }

            // CDMA, LTE and GSM are tried first and WCDMA from API 18; the final else runs only
            // below API 18, so other types on newer devices are passed over.
            if (cellInfo instanceof CellInfoCdma) {
                processCellInfo((CellInfoCdma) cellInfo, count);
            } else if (cellInfo instanceof CellInfoLte) {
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
        if (DBG) {
            if (numRegisteredCells == 0) Log.i(TAG2, "No registered cells");
            if (numRegisteredCells > 2) Log.e(TAG2, "More than two registered cells " + numRegisteredCells + " ?");
            else if (numRegisteredCells > 1) Log.i(TAG2, "Two registered cells");
        }
    }

    /**
     * Per-satellite lines in the GPS log are off.
     */
    private static boolean bWriteSatellites = false;
    private int mLteTimingAdvance = -1;
    private int xSatellitesOld = 0;
    private int nSatellitesOld = 0;


    /*  Decimal format to 0.00000 */
    DecimalFormat mLatFormat = new DecimalFormat("##0.00000");
    /**
     * Five decimals, about a metre of latitude; the default locale decides the decimal separator.
     */
    DecimalFormat mLonFormat = new DecimalFormat("##0.00000");

    /**
     * Returns the timestamp type name of a cell info entry through the reflected getter and
     * converter, or null when a call fails.
     */
    private String getTimeStampType(CellInfo cellInfo)
    {
        final String TAG = "getTimeStampType";
        String szTimeStampType = null;

        try
        {
            final int mTimeStampType = (Integer)mGetTimeStampType.invoke(cellInfo);
            szTimeStampType = (String)mTimeStampTypeToString.invoke(cellInfo, mTimeStampType);
        }
        catch (Exception eMethod)
        {
            Log.e (TAG, "Exception", eMethod);
        }

        return szTimeStampType;
    }

    /**
     * Sets bsLatitude, bsLongitude and the three base flags by the first rule that fits: in-range
     * quarter seconds convert directly; other values that are neither 0 nor Integer.MAX_VALUE are
     * completed from the phone's position by sgxLocationFix (FXD); otherwise the table is searched
     * by SID:NID:BID (TBL). Example: 160000 and -320000 give 11.111111 and -22.222222. If no rule
     * applies, bBaseCoordinateFlag stays false.
     */
    void convertLatLong(int bsLatRaw, int bsLonRaw)
    {
        final String TAG = "convertLatLong";

        bBaseCoordinateFixed = false;
        bBaseCoordinateOracle = false;
        bBaseCoordinateFlag = false;

        if (bsLatRaw >= -1296000 && bsLatRaw <= 1296000
                && bsLonRaw >= -2592000 && bsLonRaw <= 2592000) {
            // Latitude and Longitude are in valid format (units of quarter seconds)
            bsLatitude = quartSecToDecDegrees(bsLatRaw);          // convert
            bsLongitude = quartSecToDecDegrees(bsLonRaw); // convert
            bBaseCoordinateFlag = true;
        }
        else if (bsLatRaw != 0 && bsLatRaw != Integer.MAX_VALUE)      // not valid format
        {
            // Out of range: adjust the coordinates using the current GPS location
            if (dLatitude != 0.0 && dLongitude != 0.0) {// Wait for a valid GPS location fix
                // Needs a phone fix; without one the flags stay false until a later call.
                Pair<Integer, Integer> bsLocation =
                        sgxLocationFix(bsLatRaw, dLatitude, dLongitude);
                final int bsLat = bsLocation.first;
                final int bsLon = bsLocation.second;
                bsLatitude = quartSecToDecDegrees(bsLat);
                bsLongitude = quartSecToDecDegrees(bsLon);
                bBaseCoordinateFixed = true;
                bBaseCoordinateFlag = true;

                if (DBG) {
                    Log.w(TAG, "bsLat/bsLon Adjusted " + bsLat + " " + bsLon + " => " + bsLatitude + " " + bsLongitude);
                }
            }
        }
        else if (nBaseStations != 0 && SID > 0 && NID > 0 && BID > 0)
        {
            // A 0,0 answer from the table counts as not found.
            Pair<Double, Double> bsCoords = baseStations.findCoordinates(SID, NID, BID);
            bsLatitude = bsCoords.first;
            bsLongitude = bsCoords.second;
            if (bsLatitude != 0.0 && bsLongitude != 0.0)
            {
                bBaseCoordinateOracle = true;
                bBaseCoordinateFlag = true;
            }
        }
    }

    /**
     * Fills the LTE fields from the reflected SignalStrength getters; all run in one try, so a
     * throwing getter skips the rest, which keep older values. Afterwards Integer.MAX_VALUE
     * becomes -1 and a strength of 0 or Integer.MAX_VALUE becomes 99. The range checks only log.
     */
    void extractSignalStrengthLteSS(SignalStrength signalStrength)
    {
        final String TAG = "extractSigStrLteSS";

        try // special attempt for LTE provider
        {
            if (mGetLteSS != null)
                mSignalStrength = (Integer) mGetLteSS.invoke(signalStrength);
            if (mGetLteRsrp != null)
                mRSRP = (Integer) mGetLteRsrp.invoke(signalStrength);
            if (mGetLteRsrq != null)
                mRSRQ = (Integer) mGetLteRsrq.invoke(signalStrength);
            if (mGetLteRssnr != null)
                mRSSNR = (Integer) mGetLteRssnr.invoke(signalStrength);
            if (mGetLteCqi != null)
                mCQI = (Integer) mGetLteCqi.invoke(signalStrength);

            if (mGetTdScdmaDbm != null)
            {
                final int mTdScdmaDbm = (Integer) mGetTdScdmaDbm.invoke(signalStrength);
                if (mTdScdmaDbm != Integer.MAX_VALUE)
                    if (DBG) { Log.w(TAG, "TD-SCDMA Dbm " + mTdScdmaDbm); }
            }
        }
        catch (Exception eMethod)
        {
            Log.e (TAG, "Exception", eMethod);
        }

        if (mSignalStrength != 99 && mSignalStrength != Integer.MAX_VALUE) {
            if (DBG) {
                if (mSignalStrength < 0 || mSignalStrength > 31) {
                    Log.e(TAG, "SS " + mSignalStrength);
                }
                if (mRSRP < -140 || mRSRP > -44) {
                    Log.e(TAG, "RSRP " + mRSRP);
                }
                if (mRSRQ < -20 || mRSRQ > -3) {
                    Log.e(TAG, "RSRQ " + mRSRQ);
                }
                if (mRSSNR < -200 || mRSSNR > 300) {
                    Log.e(TAG, "RSSNR " + mRSSNR);
                }
                if (mCQI < 0 || mCQI > 15) {
                    Log.e(TAG, "CQI " + mCQI);
                }
            }
        }

        if (DBG) {
            if (mGetLteSS == null || mGetLteRsrp == null || mGetLteRsrq == null || mGetLteRssnr == null || mGetLteCqi == null)
                Log.w(TAG, "missing methods");
        }

        if (mSignalStrength != 99 && mSignalStrength != Integer.MAX_VALUE
                && mRSRP != Integer.MAX_VALUE && mRSRQ != Integer.MAX_VALUE) {
            if (DBG) {
                Log.i(TAG, "SS: " + mSignalStrength + " RSRP: " + mRSRP + " RSRQ: " + mRSRQ + " RSSNR: " + mRSSNR + " CQI: " + mCQI);
            }
        }

        // 0 and Integer.MAX_VALUE both count as unknown strength and become 99.
        if (mSignalStrength == Integer.MAX_VALUE || mSignalStrength == 0) {
            mSignalStrength = 99;
        }

        if (mRSRP == Integer.MAX_VALUE) {
            mRSRP = -1;
        }

        if (mRSRQ == Integer.MAX_VALUE) {
            mRSRQ = -1;
        }

        if (mRSSNR == Integer.MAX_VALUE) {
            mRSSNR = -1;
        }

        if (mCQI == Integer.MAX_VALUE) {
            mCQI = -1;
        }
    }

    /**
     * Same steps as extractSignalStrengthLteSS, but from CellSignalStrengthLte's private fields
     * and with timing advance.
     */
    void extractSignalStrengthLte(CellSignalStrengthLte cellSignalStrengthLte)
    {
        final String TAG = "extractSigStrLte";

        try
        {
            if (fSignalStrength != null)
                mSignalStrength = (Integer) fSignalStrength.get(cellSignalStrengthLte);
            if (fRsrp != null)
                mRSRP = (Integer) fRsrp.get(cellSignalStrengthLte);
            if (fRsrq != null)
                mRSRQ = (Integer) fRsrq.get(cellSignalStrengthLte);
            if (fRssnr != null)
                mRSSNR = (Integer) fRssnr.get(cellSignalStrengthLte);
            if (fCqi != null)
                mCQI = (Integer) fCqi.get(cellSignalStrengthLte);
            if (fLteTimingAdvance != null)
                mLteTimingAdvance = (Integer) fLteTimingAdvance.get(cellSignalStrengthLte);
        }
        catch (Exception eFields)
        {
            Log.e (TAG, "Fields LTE", eFields);
        }

        if (mSignalStrength != 99 && mSignalStrength != Integer.MAX_VALUE)
        {
            if (DBG)
            {
                if (mSignalStrength < 0 || mSignalStrength > 31)
                { Log.e(TAG, "SS " + mSignalStrength); }
                if (mRSRP < -140 || mRSRP > -44)
                { Log.e(TAG, "RSRP " + mRSRP ); }
                if (mRSRQ < -20 || mRSRQ > -3)
                { Log.e(TAG, "RSRQ " + mRSRQ); }
                if (mRSSNR  < -200 || mRSSNR > 300)
                { Log.e(TAG, "RSSNR " + mRSSNR); }
                if (mCQI < 0 || mCQI > 15)
                { Log.e(TAG, "CQI " + mCQI); }
            }
        }

        if (mSignalStrength == Integer.MAX_VALUE || mSignalStrength == 0) { mSignalStrength = 99; }

        if (mRSRP == Integer.MAX_VALUE) { mRSRP = -1; }

        if (mRSRQ == Integer.MAX_VALUE) { mRSRQ = -1; }

        if (mRSSNR == Integer.MAX_VALUE) { mRSSNR = -1; }

        if (mCQI == Integer.MAX_VALUE) { mCQI = -1; }

        if (mLteTimingAdvance == Integer.MAX_VALUE) { mLteTimingAdvance = -1; }
    }

    /**
     * Reads GSM strength, BER and timing advance from private fields; the caller folds unknown
     * values into 99.
     */
    void extractSignalStrengthGsm(CellSignalStrengthGsm cellSignalStrengthGsm)
    {
        final String TAG = "extractSigStrGsm";

        try
        {
            if (fGsmSignalStrength != null)
                gsmSignalStrength = (Integer) fGsmSignalStrength.get(cellSignalStrengthGsm);
            if (fGsmBitErrorRate != null)
                gsmBitErrorRate = (Integer) fGsmBitErrorRate.get(cellSignalStrengthGsm);
            if (fGsmTimingAdvance != null)
            {
                gsmTimingAdvance = (Integer) fGsmTimingAdvance.get(cellSignalStrengthGsm);

                if (gsmTimingAdvance != Integer.MAX_VALUE)
                    Log.e(TAG, "Gsm Timing Advance " + gsmTimingAdvance);
            }
        }
        catch (Exception eFields)
        {
            Log.e (TAG, "Fields GSM", eFields);
        }
    }

    void extractSignalStrengthWcdma(CellSignalStrengthWcdma cellSignalStrengthWcdma)
    {
        final String TAG = "extractSigStrWcdma";

        try
        {
            if (fWcdmaSignalStrength != null)
                gsmSignalStrength = (Integer) fWcdmaSignalStrength.get(cellSignalStrengthWcdma);
            if (fWcdmaBitErrorRate != null)
                gsmBitErrorRate = (Integer) fWcdmaBitErrorRate.get(cellSignalStrengthWcdma);
        }
        catch (Exception eFields)
        {
            Log.e (TAG, "Fields WCDMA", eFields);
        }
    }


    /**
     * Position text with five decimals each, separated by a space.
     */
    private String makeStringFromLatLong(double dLatitude, double dLongitude)
    {
        String sLatLong = mLatFormat.format(dLatitude) + " " + mLonFormat.format(dLongitude);
        return sLatLong;
    }


    final void onGpsStatusChanged(int event)
    {
        final String TAG = "onGpsStatusChanged";
        final String SL = "(Status Listener)";
        final String PR = "";

        String str;
        int nSat;
        float anglee;
        GpsStatus gpsStatus = null;

        final long mTime = System.currentTimeMillis();  // current time

        if (checkMyPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            gpsStatus = mLocationManager.getGpsStatus(null);
        }

        final Location location = getGpsLocation();              // get last GPS location

        switch (event)
        {
            case GpsStatus.GPS_EVENT_STARTED:
                xSatellites = 0;
                nSatellites = 0;
                str = "GPS SL " + makeStringFromTime(mTime) + " STARTED";
                if (DBG) { Log.v(TAG, str + " " + SL); }
                if (bGpsWriteFlag && dataGpsOut != null)
                {
                    writeGpsRow(str + "\n");
                }
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                xSatellites = 0;
                nSatellites = 0;
                str = "GPS SL " + makeStringFromTime(mTime) + " STOPPED";
                if (DBG) { Log.v(TAG, str + " " + SL); }
                if (bGpsWriteFlag && dataGpsOut != null)
                {
                    writeGpsRow(str + "\n");
                }
                break;

            case GpsStatus.GPS_EVENT_FIRST_FIX:
                if (gpsStatus != null)
                {
                    // getTimeToFirstFix is in milliseconds; 12345 is written as 12.345 sec.
                    final int iFirstFixTime = gpsStatus.getTimeToFirstFix();
                    str = "GPS SL " + makeStringFromTime(mTime) + " ";
                    if (location != null)
                    {
                        str += location.getLatitude() + ", " + location.getLongitude() + " ";
                    }
                    str += "TimetoFirstFix " + iFirstFixTime/1000.0 + " sec";
                    if (DBG) { Log.v(TAG, str + " " + SL); }
                    if (bGpsWriteFlag && dataGpsOut != null)
                    {
                        writeGpsRow(str + "\n");
                    }
                }
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                nSat = 0;
                int nUsedInFix = 0;
                int nHasAlmanac = 0;
                int nHasephemeris = 0;

                if (gpsStatus != null)
                {
                    Iterable<GpsSatellite>satellites = gpsStatus.getSatellites();
                    Iterator<GpsSatellite> satI = satellites.iterator();

                    while(satI.hasNext())
                    {
                        GpsSatellite satellite = satI.next();
                        if (satellite.usedInFix()) { ++nUsedInFix; }
                        if (satellite.hasAlmanac()) { ++nHasAlmanac; }
                        if (satellite.hasEphemeris()) { ++nHasephemeris; }
                        nSat += 1;
                    }

                    nSatellites = nSat;
                    xSatellites = nUsedInFix;     // number used in fix
                    str = "GPS SL " + makeStringFromTime(mTime) + " ";
                    if (location != null)
                    {
                        str += location.getLatitude() + ", " + location.getLongitude() + " ";
                    }
                    str += "List of " + nSatellites + " satellites (" + nUsedInFix + " used in fix):";

                    Log.v(TAG, str + " " + SL);
                    if (bGpsWriteFlag && dataGpsOut != null)
                    {
                        writeGpsRow(str + "\n");
                    }

                    if (bWriteSatellites && dataGpsOut != null) {
                        satellites = gpsStatus.getSatellites();
                        satI = satellites.iterator();

                        while (satI.hasNext()) {
                            GpsSatellite satellite = satI.next();
                            final StringBuilder sb = new StringBuilder(128);

                            final int prn = satellite.getPrn();
                            final float snr = satellite.getSnr();
                            final float azimuth = satellite.getAzimuth();
                            anglee = satellite.getElevation();
                            final boolean bUsedInFix = satellite.usedInFix();
                            final boolean bHasAlmanac = satellite.hasAlmanac();
                            final boolean bHasephemeris = satellite.hasEphemeris();

                            sb.append("GPS PR ");
                            if (prn < 10) {
                                sb.append(" ");
                            }
                            sb.append(prn);
                            sb.append(bHasAlmanac ? " A=Y " : " A=N ");

                            sb.append(bHasephemeris ? " E=Y " : " E=N ");

                            sb.append(bUsedInFix ? " U=Y " : " U=N ");

                            sb.append(" SNR ");

                            if (snr < 10.0) {
                                sb.append(" ");
                            }
                            sb.append(snr);
                            sb.append(" azi ");
                            if (azimuth < 100.0) {
                                sb.append("  ");
                            }

                            if (azimuth < 10.0) {
                                sb.append("  ");
                            } else if (azimuth < 100.0) {
                                sb.append(" ");
                            }

                            sb.append(azimuth);
                            sb.append(" ele ");

                            if (anglee < 10.0) {
                                sb.append(" ");
                            }
                            sb.append(anglee);

                            str = sb.toString();
                            Log.v(TAG, str + " " + PR);
                            if (bGpsWriteFlag && dataGpsOut != null) {
                                writeGpsRow(str + "\n");
                            }
                        }
                    }

                    // show to screen here
                    if (nSatellites != nSatellitesOld || xSatellites != xSatellitesOld)
                    {
                        showLine5(false);
                        nSatellitesOld = nSatellites;
                        xSatellitesOld = xSatellites;
                    }
                }
                break;

            default:
                break;
        }
    }


    /**
     * Spinner glyph appended to each screen line; each line has its own counter, and counter & 3
     * cycles 0, 1, 2, 3, so the glyph turns on every redraw.
     */
    private static final String[] mSpinner = new String[] { " |", " /", " -", " \\" };
    private static boolean bLogSatellites = false;

    private static int b1XRTT = 0;
    private static int bEVDOA = 0;
    private static int bEHRDP = 0;
    private static int bLTE = 0;

    private static int n1XRTT = 0;
    private static int nEVDOA = 0;
    private static int nEHRDP = 0;
    private static int nLTE = 0;
    /**
     * passingSense -1, 0 and 1 map through index passingSense + 1 to R, blank and L.
     */
    private static final String passing[] = { "R", " ", "L" };

    private TextView txtMessage1 = null;
    private TextView txtMessage2 = null;
    private TextView txtMessage3 = null;
    private TextView txtMessage4 = null;
    private TextView txtMessage5 = null;

    /*
     * Phone Type and Cell info
     *
     */
    private int mPhoneType = PHONE_TYPE_NONE;

    /*
     * Flags for location updates
     */

    private boolean bGpsFlag = false;


    // output file
    // output GPS data

    private FileOutputStream dataGpsOut = null;

    /*
     * Update Counters for progress bar
     */
    private int cell_row_count = 0;
    private int cCount = 0;
    private int sCount = 0;
    private int nCount = 0;
    private int fCount = 0;


    // no of satellites used
    /*
     * Satellite reception info
     */
    private int xSatellites = 0;

    /*
     * Text line storage in case cell info not current
     */

    private String str1Saved = "";
    private String str2Saved = "";
    private String str4Saved = "";
    private String str5Saved = "";

    DecimalFormat mSpeedFormat = new DecimalFormat("#0.00");

    /*
     * This is NOT the declaration of mGnssStatusCallback, but the declaration
     * of the actions which are executed in mGnssStatusCallback!!!
     */

    @TargetApi(Build.VERSION_CODES.N)

    private void setupGnssCallback() {

        //noinspection MissingPermission

        mGnssStatusCallback = new GnssStatus.Callback() {
            // GNSS status callback for API 24 and up, created once from startUpListeners; it
            // writes the same kinds of lines as onGpsStatusChanged, prefixed GNSS, and names each
            // constellation.
            String str;

            String TAG = "onGnssStatusChanged";
            String SL = "(Callback)";
            String PR = "";

            @Override
            public void onStarted() {
                long mTime = System.currentTimeMillis();
                nSatellites = xSatellites = 0;

                str = "GNSS SL " + makeStringFromTime(mTime) + " STARTED";
                if (DBG) Log.v(TAG, str + " " + SL);

                if (bGpsWriteFlag && dataGpsOut != null) writeGpsRow(str + "\n");
            }

            @Override
            public void onStopped() {
                long mTime = System.currentTimeMillis();
                nSatellites = xSatellites = 0;

                str = "GNSS SL " + makeStringFromTime(mTime) + " STOPPED";
                if (DBG) Log.v(TAG, str + " " + SL);

                if (bGpsWriteFlag && dataGpsOut != null) writeGpsRow(str + "\n");
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onFirstFix(int iFirstFixTime) {
                 long mTime = System.currentTimeMillis();
                Location location = getGpsLocation();

                 str = "GNSS SL " + makeStringFromTime(mTime) + " ";

                 if (location != null)
                     str += makeStringFromLatLong(location.getLatitude(), location.getLongitude()) + " ";

                 str += "TimetoFirstFix " + iFirstFixTime / 1000.0 + " sec";

                if (DBG) Log.v(TAG, str + " " + SL);

                if (bGpsWriteFlag && dataGpsOut != null) writeGpsRow(str + "\n");
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                int nUsedInFix = 0;
                int nHasEphemeris = 0;
                int nHasAlmanac = 0;
                int nSat;

                long mTime = System.currentTimeMillis();
                Location location = getGpsLocation();

                nSat = status.getSatelliteCount();

                for (int k = 0; k < nSat; k++) {
                    float azimuth = status.getAzimuthDegrees(k);
                    float elevation = status.getElevationDegrees(k);
                    float Cn0DbHz = status.getCn0DbHz(k);

                    int type = status.getConstellationType(k);
                    // Constellation types outside 0 to 6 print as UNKNOWN, the first of the seven
                    // names.
                    if (type < 0 || type > 6) type = 0;

                    int svid = status.getSvid(k);
                    boolean bHasAlmanac = status.hasAlmanacData(k);
                    boolean bHasEphemeris = status.hasEphemerisData(k);
                    boolean bUsedInFix = status.usedInFix(k);

                    if (bHasAlmanac)
                        nHasAlmanac++;
                    if (bHasEphemeris)
                        nHasEphemeris++;
                    if (bUsedInFix)
                        nUsedInFix++;

                    if (DBG && bLogSatellites) {
                            Log.w(TAG, k+ " " +sType[type] + "  " + svid +
                                    (bHasAlmanac? " A=Y " : " A=N ") +
                                    (bHasEphemeris? " E=Y ": " E=N ") +
                                    (bUsedInFix? " U=Y ": " U=N ") +
                                    " azi " + azimuth + " ele " + elevation + " cn0 " + Cn0DbHz);
                    }
                }

                nSatellites = nSat;
                xSatellites = nUsedInFix;
                String str =  "GNSS SL " + makeStringFromTime(mTime) + " ";

               if (location != null)
                str += makeStringFromLatLong(location.getLatitude(), location.getLongitude()) + " ";
                str +=  "of " + nSat + " satellites, ";
                str +=  nHasAlmanac + " have almanac, ";
                str +=  nHasEphemeris + " have ephemeris, ";
                str +=  nUsedInFix + " used ";

                if (DBG) Log.v(TAG, str + SL + "\n");

                if (bGpsWriteFlag && dataGpsOut != null) writeGpsRow(str + "\n");

                if (bWriteSatellites && dataGpsOut != null) {

                    for (int k = 0; k < nSat; k++) {
                        StringBuilder sb = new StringBuilder(128);

                        float azimuth = status.getAzimuthDegrees(k);
                        float elevation = status.getElevationDegrees(k);
                        float Cn0DbHz = status.getCn0DbHz(k);

                        int type = status.getConstellationType(k);
                        if (type < 0 || type > 6) type = 0;

                        int svid = status.getSvid(k);
                        boolean bHasAlmanac = status.hasAlmanacData(k);
                        boolean bHasEphemeris = status.hasEphemerisData(k);
                        boolean bUsedInFix = status.usedInFix(k);

                        sb.append("GNSS PR ");
                        sb.append(sType[type]);
                        sb.append(" ");
                        if (svid < 10) sb.append(" ");
                        sb.append(svid);

                        sb.append(bHasAlmanac ? " A=Y " : " A=N ");
                        sb.append(bHasEphemeris ? " E=Y " : " E=N ");
                        sb.append(bUsedInFix ? " U=Y " : " U=N ");

                        sb.append(" Cn0DbHz ");
                        if (Cn0DbHz < 10.0) sb.append(" ");
                        sb.append(Cn0DbHz);

                        sb.append(" azi ");
                        if (azimuth < 100.0) sb.append(" ");
                        if (azimuth < 10.0) sb.append(" ");
                        sb.append(azimuth);

                        sb.append(" ele ");
                        if (elevation < 10.0) sb.append(" ");
                        sb.append(elevation);

                        str = sb.toString();

                        Log.v(TAG, str + " " + PR);

                        if (bGpsWriteFlag && dataGpsOut != null) writeGpsRow(str + "\n");
                    }
                }

                if (nSatellites != nSatellitesOld || xSatellites != xSatellitesOld) {
                    showLine5(false);
                    nSatellitesOld = nSatellites;
                    xSatellitesOld = xSatellites;
                }
            }

        };

    }

    /**
     * Last known GPS provider location, or null without fine location; used for the position in
     * status lines.
     */
    private Location getGpsLocation() {

        Location location = null;

            if (checkMyPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)  {
                location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }  else {
                Log.e("CellTracker", "ACCESS_FINE_LOCATION permission not granted");
            }

         return location;
    }

    /**
     *  Show the first line based on valid connection
     */

    private void showLine1(boolean bLogFlag, int mCellConnectionType) {

        final String TAG = "showLine1";

        StringBuilder sb = new StringBuilder(64);

        int SSID = -1;

        if (bLogFlag) {

            switch(mCellConnectionType) {

                case PHONE_TYPE_NONE:
                    sb.append("NONE - no radio?");
                    break;
                case PHONE_TYPE_GSM:
                    sb.append("GSM  ");
                    if (LAC <= 0 || CID <= 0) {
                        if (DBG) Log.w(TAG, "GSM: " + nMCC + ":" + nMNC + " " + LAC + ":" + CID);
                        sb.append("N/A");
                        break;
                    } else {
                        if (nMCC > 0 && nMNC > 0) {
                            sb.append(nMCC); sb.append(":"); sb.append(nMNC); sb.append(" ");
                        }
                        sb.append(LAC); sb.append(":"); sb.append(CID);
                        SSID = CID;
                        if (PSC >= 0 && PSC != Integer.MAX_VALUE) {
                            sb.append(":"); sb.append(PSC);
                        }
                    }
                    break;
                case PHONE_TYPE_CDMA:
                    sb.append("CDMA ");

                    if (SID <= 0 || NID <= 0 || BID <= 0) {
                        if (DBG) Log.w(TAG, "CDMA: " + SID + ":" + NID + ":" + BID );
                        sb.append("N/A");
                        break;
                    } else {
                        sb.append(SID); sb.append(":"); sb.append(NID); sb.append(":"); sb.append(BID);
                        if (BID < 1000)  sb.append(" ");
                        SSID = BID;
                    }
                    break;

                case PHONE_TYPE_SIP:
                    sb.append("SIP  ");
                    break;

                default:
                    sb.append("PhoneType ");
                    sb.append(mPhoneType);
                    break;
            }

            // An ID with three hex digits gets one leading zero: 0x1A2 shows as 0x01A2, while
            // 0x12345 stays as is.
            if (SSID != -1) {
                String hexSSID = Integer.toHexString(SSID).toUpperCase(Locale.US);
                if (hexSSID.length() < 4 ) hexSSID = "0x0" + hexSSID;
                else hexSSID = "0x" + hexSSID;

                sb.append(" (");
                sb.append(hexSSID);
                sb.append(") ");

                if (sectorDigit >= 0 && sectorDigit <= 3) {
                    sb.append(compass[sectorDigit]);
                } else sb.append("  ");
                sb.append(" ");
                if (passingSense >= -1 && passingSense <= 1) {
                    sb.append(passing[passingSense+1]);
                } else sb.append(" ");
            }

            str1Saved = sb.toString();
        } else {
            sb.append(str1Saved);
        }

        sb.append(" ("); sb.append(cell_row_count); sb.append(")");
        sb.append(mSpinner[cCount++ & 3]);
        String str = sb.toString();

        txtMessage1.setText(str);

        if (bLogFlag && DBG) Log.d("Line 1", str);
    }

    /**
     * Provide signal strength in db
     *
     * @param ASU the GSM asu value
     */
    private int dbmFromSignalStrengthI(int ASU) {

        // ASU to dBm as -113 + 2 * ASU, with 99 (unknown) shown as -120; ASU 15 gives -83.
        return ((ASU == 99)? -120 : (-113 + (2 * ASU)));
    }

    /**
     *  Show the second line based on valid connection
     */

    private void showLine2(int mCellConnectionType) {

        StringBuilder sb = new StringBuilder(64);

        switch(mCellConnectionType) {

            case PHONE_TYPE_NONE:
                sb.append("NONE - no radio?");
                break;
           case PHONE_TYPE_GSM:
                sb.append("GSM  ");
                if ((gsmSignalStrength == 99) && (gsmBitErrorRate == 99 || gsmBitErrorRate == 0)) {
                    sb.append("N/A");
                } else {
                    int dbm = dbmFromSignalStrengthI(gsmSignalStrength);
                    sb.append("dBm ");
                    sb.append(dbm);
                    sb.append(" BER ");
                    sb.append(gsmBitErrorRate);
                }
                break;

            case PHONE_TYPE_CDMA:
                sb.append("CDMA ");

                if ((cdmaDbm <= -120) && (cdmaEcio <= -160)) {
                    sb.append("N/A");
                } else {
                       sb.append("dBm ");
                       if (cdmaDbm > -100) sb.append(" ");
                       sb.append(cdmaDbm);
                       sb.append(" EcIo ");
                       // Ec/Io arrives in tenths of a dB: -75 shows as -7.5 and -80 as -8.
                       if (isInteger(cdmaEcio / 10.0)) sb.append((int)(cdmaEcio / 10.0));
                       else sb.append(cdmaEcio / 10.0);
                 }
                 break;

            case PHONE_TYPE_SIP:
                sb.append("SIP  ");
                 break;

             default:
                 sb.append("PhoneType ");
                 sb.append(mPhoneType);
                 break;
        }
        sb.append(mSpinner[sCount++ & 3]);
        String str = sb.toString();
        txtMessage2.setText(str);
        str2Saved = str;
    }

    /**
     *  Show the third line based on valid connection + EVDO
     */

    private void showLine3(boolean bLogFlag) {

        StringBuilder sb = new StringBuilder(64);

        if (mEarfcn >= 0) {
            sb.append("LTE EARFCN "); sb.append(mEarfcn); sb.append(" ");
        } else if (mUarfcn >= 0) {
            sb.append("WCDMA UARFCN "); sb.append(mUarfcn); sb.append(" ");
        } else if (mArfcn >= 0 && mBsic >= 0) {
            sb.append("GSM ARFCN "); sb.append(mArfcn); sb.append("BSIC "); sb.append(mBsic); sb.append(" ");
        } else if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) {
            sb.append("EvDo dBm ");
            if (evdoDbm > -100) sb.append(" ");
            sb.append(evdoDbm); sb.append(" ");
            if (evdoEcio != -1) {
                sb.append("EcIo "); sb.append(evdoEcio); sb.append(" ");
            }
            sb.append("SNR ");
            if (evdoSnr >= 0) sb.append(" ");
            sb.append(evdoSnr); sb.append(" ");
        } else {
            sb.append("EVDo N/A --- ");
        }

       sb.append(decodeNetworkType(mNetworkType));
        if (DBG) {
            sb.append(" ");
            sb.append(n1XRTT); sb.append(b1XRTT); sb.append(" ");
            sb.append(nEVDOA); sb.append(bEVDOA); sb.append(" ");
            sb.append(nEHRDP); sb.append(bEHRDP); sb.append(" ");
            sb.append(nLTE); sb.append(bLTE);
        }

        sb.append(mSpinner[nCount++ & 3]);

        String str = sb.toString();

        txtMessage3.setText(str);

        if (bLogFlag && DBG) Log.d("Line 2 & 3", str2Saved + " " + str);
        str2Saved = "";

    }

    /**
     *  Show the fourth line based on valid connection + provider
     */

    private void showLine4(boolean bLogFlag) {

        StringBuilder sb = new StringBuilder(64);

        if (sNLT != null) sb.append(sNLT.toUpperCase(Locale.US));
        else sb.append(mProvider.toUpperCase(Locale.US));

        if (bGpsFlag) sb.append("  ");
        else if (bWiFiFlag) sb.append(" ");

        sb.append(" ");
        sb.append(mLatFormat.format(dLatitude));
        sb.append(" ");
        sb.append(mLonFormat.format(dLongitude));

        if ((bGpsFlag || bFusedFlag) && mAltitude >= 0.0) {
            sb.append(" h ");
            sb.append(Math.round(mAltitude));
        }

        sb.append(mSpinner[gCount++ & 3]);

        String str = sb.toString();

        txtMessage4.setText(str);
        if (bLogFlag && DBG) str4Saved = str;
    }

    /**
     *  Show the fifth line based on valid connection + metrics
     */

    private void showLine5(boolean bLogFlag) {

        StringBuilder sb = new StringBuilder(64);

        if (bLogFlag) {
            int iAccuracy = (int) mAccuracy;

           sb.append("acc ");
            // Padding example: accuracy 5 gets two spaces, 42 one and 120 none.
            if (iAccuracy < 10) sb.append("  ");
            else if (iAccuracy < 100) sb.append(" ");
            sb.append(iAccuracy);

            if (bGpsFlag || bFusedFlag) {
                sb.append(" vel ");
                sb.append(mSpeedFormat.format(mSpeed));

                int iBearing = (int) mBearing;
                sb.append(" azi ");
                if (iBearing < 10) sb.append("  ");
                else if (iBearing < 100) sb.append(" ");
                sb.append(iBearing);
            }

            str5Saved = sb.toString();

        } else {
            sb.append(str5Saved);
        }

        if (str5Saved.length() > 0 && (nSatellites > 0 || xSatellites > 0)) {
            sb.append(" Sat ");
            sb.append(xSatellites); sb.append("/"); sb.append(nSatellites);
        }

        sb.append(mSpinner[fCount++ & 3]);

        String str = sb.toString();

        txtMessage5.setText(str);

        if (bLogFlag && DBG) {
            str += " (dR " + (int)dShift + ")";
            Log.d("Line 4 & 5", str4Saved + " " + str );
        }
        str4Saved = "";
    }

	/**
	 * Whether rows carry the lookup position columns.
	 */
	private static boolean    bShowMmapInfo = true;

	
	
	// MODEM MMAP error codes
	private static final String[] mmapErrorCode = {
		"OK",
		"NOT FOUND",
		"ERROR",
		"SEARCHING",
		"TIMEOUT",
		"MALFORMED",
		"PROTOCOL",
		"EOF",
		"I/O EXP",
		"IDLE"
	};
	
	   
      
    private TextView txtMessage6 = null;  // Cell Tower info (earthDistance)
    private TextView txtMessage7 = null;  // MMAP info
    private TextView txtMessage8 = null;  // IP addresses & SIM
    private TextView txtMessage9 = null;  // battery
    private TextView txtMessage10 = null;
    private TextView txtMessage11 = null;       	 
	/**
	 * LTE physical cell ID from CellInfo, 0 to 503 when known; makeRow writes it only when
	 * positive.
	 */
	private int PCI = 0;
	/**
	 * External address from the query thread; null before a reply and after a failed query.
	 */
	private String   externalIP = null;
	
	
	private double mAltitude = -1;  // negative is N/A
	private float  mAccuracy = -1;  // negative is N/A
	private float  mSpeed = -1;  // negative is N/A
	private float  mBearing = -1;  // negative is N/A

	/**
	 * Row id across all cell files, the first column of each row.
	 */
	private int    cell_row_id = 0;

	// battery
	private float     fTemperature;
	private float     fVoltage;
	private int       iPlugged;
	private int       mPercentage;
	private String    sTechnology;
	
	// spinner counters
	private int        bCount = 0;
	private int        mCount = 0;
	private int        lCount = 0;
	private int        xCount = 0;
	private int        yCount = 0;
	private int        zCount = 0;
	// no of satellites tracked
	private int        nSatellites = 0;

    private String    str10Saved = "";

	
	private void showLine6(int infoType) {
		// "MCC:MNC "
		// "BAD " + "(" +
		// "LAT " + Integer.toHexString(bsLatRaw).toUpperCase() +
		// " LONG " + Integer.toHexString(bsLonRaw).toUpperCase() + ")"
		// "BASE N/A"
		// "BASE " + mLatFormat.format(bsLatitude) + " " + mLonFormat.format(bsLongitude)
		
		StringBuilder sb = new StringBuilder(64);
	    switch (infoType) {
	     case 0:
	    	 break;
	     case 1:
			 if (nMCC < 0 || nMNC < 0) {
			 	sb.append("NetworkOperator ");
			 	sb.append(mNetworkOperator);
			 }
			 else if (mNetworkOperator.length() > 3) {
				 sb.append("MCC:MNC ");
				 sb.append(nMCC);
				 sb.append(":");
				 sb.append(nMNC);
			 }
			 else {
			  sb.append("NetworkOperator ");
			  sb.append(mNetworkOperator);
			 }
			 sb.append(" ");
			 sb.append(mNetworkOperatorName);
	    	break;
	     case 2:
	     case 3:
	    	 if (bBaseCoordinateFlag) {
		    	 sb.append("BASE ");
		    	 sb.append(mLatFormat.format(bsLatitude));
		    	 sb.append(" ");
		    	 sb.append(mLonFormat.format(bsLongitude));
		    	 if (dLatitude != 0.0 && dLongitude != 0.0 && 
		    		 		(bGpsFlag || bFusedFlag)) {
	    		   int iDist = (int) earthDistance(dLatitude, dLongitude,
	    					bsLatitude, bsLongitude);
	    		   String cmp = earthDirection(dLatitude, dLongitude,
	    					bsLatitude, bsLongitude);
	    		   sb.append(" d ");
	    		   sb.append(iDist);
	    		   sb.append(" ").append(cmp);
		    	 }
		    	 if (bBaseCoordinateFixed) {
		    		 sb.append(" (FXD)");
		    	 }
		    	 if (bBaseCoordinateOracle) {
		    		 sb.append(" (TBL)");
		    	 }
	     	 }
	    	 else if ( ((bsLatRaw == 0) || (bsLatRaw == Integer.MAX_VALUE)) &&
	    			 ((bsLonRaw == 0) || (bsLonRaw == Integer.MAX_VALUE))
	    			 ) {
		    	 sb.append("BASE ");
		    	 sb.append("N/A");
	    	 }
	    	 else {
		    	 sb.append("BAD ");
		    	 sb.append("(");
		    	 sb.append("LAT ");
		    	 sb.append(Integer.toHexString(bsLatRaw).toUpperCase(Locale.US));
		    	 sb.append(" LONG ");
		    	 sb.append(Integer.toHexString(bsLonRaw).toUpperCase(Locale.US));
		    	 sb.append(")");
	    	 }
	    	break;
	     default:
	    }
	    sb.append(mSpinner[ lCount++ & 3]);
        String str = sb.toString();
	    txtMessage6.setText(str);    // Line 6
	    
	    if (DBG) {
	    	if (infoType == 2) {
	    		str += " (Lat/Lon Raw " + bsLatRaw + " " + bsLonRaw + ")";
	    	}
	    	Log.d("Line 6", str);
	    }
	}
	

	
	
	private void showLine7(int mmapCode, int phoneType) {
		// "MMAP "  
		// mCount Latitude Longitude Accuracy_in_Meters
		// mCount ERROR_CODE for Phone_Type
		StringBuilder sb = new StringBuilder("MMAP ");
		if (mmapCode == 0) {
			if (dMmapLatitude == 0 && dMmapLongitude == 0) {
				return;
			}
		    sb.append(mLatFormat.format(dMmapLatitude));
		    sb.append(" ");
    	    sb.append(mLonFormat.format(dMmapLongitude));
    	    sb.append(" ");
		    sb.append("s ");
		    sb.append(mmapAccuracy);
		}
		else {
		   if (mmapCode >= 0 && mmapCode <= 9) {
		       sb.append(mmapErrorCode[mmapCode]);
		   }
		   else {
			  sb.append(mmapCode).append(" (").append(mmapCode).append(")");
		   }
		   sb.append(" for ");
		    
		   switch (phoneType) {
		     case TelephonyManager.PHONE_TYPE_GSM:
		    	sb.append("GSM ");
		    	if (mMCC > 0 && mMNC > 0) {
		    	  sb.append(nMCC);
		    	  sb.append(":");
		    	  sb.append(nMNC);
		    	  sb.append(" ");
		    	}
		    	sb.append(LAC);
		    	sb.append(":");
		    	sb.append(CID);
		    	break;
		     case TelephonyManager.PHONE_TYPE_CDMA:
				sb.append("CDMA ");
				sb.append(SID);
				sb.append(":");
				sb.append(NID);
				sb.append(":");
				sb.append(BID);
				break;
	       case 4:  // LTE
				sb.append("LTE ");
				if (mMCC > 0 && mMNC > 0) {
					sb.append(nMCC);
					sb.append(":");
					sb.append(nMNC);
					sb.append(" ");
				}
				sb.append(TAC);
				sb.append(":");
				sb.append(CI);
				break;
		     default:
		    	// N/A
		    }
		}
		sb.append(mSpinner[ mCount++ & 3]);
        String str = sb.toString();
	    txtMessage7.setText(str);  // Line 7
	    
	    if (DBG) {
	    	if (mmapCode == 0) {
		    	switch (phoneType) {
		    	  case TelephonyManager.PHONE_TYPE_GSM:
		    		str += " GSM: " + nMCC + ":" + nMNC + 
		    				" " + LAC + ":" + CID;
		    		break;
		    	  case TelephonyManager.PHONE_TYPE_CDMA:
		    			str += " CDMA: " + SID + ":" + NID + ":" + BID ;
		    			break;
				    case 4:  // LTE
				    		str += " LTE: " + nMCC + ":" + nMNC +
				    				" " + TAC + ":" + CI;
				    		break;
		    	}
	    	}
	    	else {
	    		str += "mmapCode " + mmapCode;
	    	}
	    	Log.d("Line 7", str);
	    }
	}
	

	private void showLine8 () {
		// "IP local external"
		// "IP local MCC:MNC XX:XX XX:XX (SIM)"
		
		
		StringBuilder sb = new StringBuilder("IP ");
		if (localIP != null)
		   sb.append(localIP);
		if (externalIP != null && externalIP.length() < 16) {
		   sb.append(" ");
		   sb.append(externalIP);
		   // drop a trailing newline
		   int n = sb.length();
		   if (sb.charAt(n-1) == '\n') {
			   sb.deleteCharAt(n-1);
		   }
		}
		else {
		   sb.append(" MCC:MNC ");
		   sb.append(nMCC);
		   sb.append(":");
		   sb.append(nMNC);
		   // SIM values only when they differ from the network ones
		   if (sMCC != nMCC || sMNC != nMNC) {
		      sb.append(" ");
		      sb.append(sMCC);
		      sb.append(":");
		      sb.append(sMNC);
		      sb.append(" (SIM)");
		   }
		}
		sb.append(mSpinner[ zCount++ & 3]);
	    String str = sb.toString();
	    txtMessage8.setText(str);
	}
	
	

	private void showLine9 (boolean bLogFlag) {
		// " WiF||BAT||PWR||USB XX% X.XX V XX C technology"
		
		StringBuilder sb = new StringBuilder(64);
		
		switch (iPlugged)
		{
		case 0:
			sb.append("BAT ");
			break;
		case BatteryManager.BATTERY_PLUGGED_AC:
			sb.append("PWR ");
			break;
		case BatteryManager.BATTERY_PLUGGED_USB:
			sb.append("USB ");
			break;
		case BatteryManager.BATTERY_PLUGGED_WIRELESS:
			sb.append("WiF ");
		    break;
		default:
			sb.append("??? ");
			break;
		}
		
		sb.append(mPercentage);
		sb.append("% ");
		sb.append(fVoltage);
		sb.append(" V ");
		if (isInteger(fTemperature)) {
		   sb.append((int) fTemperature);
		   
		}
		else {
		   sb.append(fTemperature);
		}
		sb.append(" C ");
		sb.append(sTechnology);
		sb.append(mSpinner[ bCount++ & 3]);
        String str = sb.toString();
        txtMessage9.setText(str);
        
        if (bLogFlag && DBG) {
            Log.d("Line 9", str);
        }
	}
	
	
	private void showLine10 () {
		// "LTE MCC:MNC TAC:CI (Hex) PCI"
		// "XG MCC:MNC"
        
		StringBuilder sb = new StringBuilder(64);
		if (TAC > 0 && CI > 0 && mSignalStrength > 0) {
			
			sb.append("LTE ");
			sb.append(mMCC);
			sb.append(":");
			sb.append(mMNC);
			sb.append(" ");
			sb.append(TAC);
			sb.append(":");
			sb.append(CI);
			sb.append (" (0x");
			sb.append(Integer.toHexString(CI).toUpperCase(Locale.US));
			sb.append(") ");
			sb.append(PCI);
			// The carrier guess uses the operator name and SID; with SID 0 the tables never match,
			// so only the name can set the flag.
			guessCarrier_cdma(SID);
			if (mVerizonFlag) {
				int lBID = makeupBID(CI);
				if (lBID > 0) {
					sb.append(" (").append(lBID).append(")");
				}
			}
		}
		else {
		    // decodeNetworkClass gives 0 for unknown types, so the line can read 0G.
		    int mG = decodeNetworkClass(mNetworkType);
			sb.append(mG);
			sb.append("G ");
			
			if (mMCC > 0 && mMNC > 0) {
			  sb.append(mMCC);
		      sb.append(":");
		      sb.append(mMNC);
			}
			else {
			  sb.append(sMCC);
		      sb.append(":");
		      sb.append(sMNC);
		      sb.append(" (SIM)");
			}
		}
		sb.append(mSpinner[ xCount++ & 3]);
		String str = sb.toString();
        txtMessage10.setText(str);
        str10Saved = str;
	}
	
	
	private void showLine11(boolean bLogFlag, boolean bFromCellInfo) {
		// "LTE SS XX RP XXX RQ XX SN XX.X CQ -1"
		// "3G NETWORK_TYPE"
		String TAG = "showLine11";
		StringBuilder sb = new StringBuilder(64);
		if (TAC > 0
				&& CI > 0
				&& mSignalStrength > 0
		  ) {
			
			sb.append("LTE SS ");
			if (mSignalStrength >= 0 && mSignalStrength < 10) {
			   sb.append(" ");
			}
			sb.append(mSignalStrength);
			if (mRSRP > -100) {
				sb.append(" ");
		    }
		    sb.append(" RP ");
		    sb.append(mRSRP); 
		    if (mRSRQ > -10) {
		      sb.append(" ");
		    }
		    sb.append(" RQ ");
		    sb.append(mRSRQ);
		    sb.append(" SN ");
		    if (mRSSNR >= 100) {
		    	sb.append(" ");
		    }
		    else if (mRSSNR >= 0) {
		    	sb.append("  ");
		    }
		    else if (mRSSNR > -100) {
		    	sb.append(" ");
		    }
		    // RSSNR is in tenths of a dB, so 125 prints 12.5; the padding above gives 125 one
		    // space, 45 two and -45 one.
		    sb.append(mRSSNR/10f);
		    sb.append(" CQ ");
		    sb.append(mCQI);
		    if (mLteTimingAdvance >= 0) {
		       sb.append(" TA ");
		       sb.append(mLteTimingAdvance);
		     }
			if (DBG && bFromCellInfo) {
				sb.append(" (IN) ");
			}
		}
		else {
			if (DBG) {
				Log.w(TAG, " TAC " + TAC + " CI " + CI + " SS " + mSignalStrength + " RP " + mRSRP + " RQ " + mRSRQ + " RSSNR " + mRSSNR);
			}
		    int mG = decodeNetworkClass(mNetworkType);
			sb.append(mG);
			sb.append("G ");
			sb.append(decodeNetworkType(mNetworkType));
		}
		sb.append(mSpinner[ yCount++ & 3]);
		String str = sb.toString();
        txtMessage11.setText(str);
        
        if (bLogFlag && DBG) {
        	Log.d("Line 10 & 11", str10Saved + " " + str);
        }
		
	}
	
	

	
	/**
	 * True for whole numbers: 12.0 % 1 is 0 and 12.5 % 1 is 0.5; NaN gives false.
	 */
	private boolean isInteger(double x) {
		return ((x % 1 == 0));
	}
	
	
	
	/**
	 * CSV header naming the columns makeRow writes, in the same order, so the two have to change
	 * together; the last field marks the format rather than naming a column.
	 */
	private String makeCellHeadline () {    
		return  "id,source,mUTC,connection,c_dt,MCC,MNC,LAC,CID,PSC," +
				"SID,NID,BID,s_dt,gsmSS,gsmBER,Cdma_Lat,Cdma_Lon,CDMA_dBm,CDMA_Ecio," +
				"EvDo_dBm,EvDo_Ecio,EvDo_Snr," +
				"TAC,CI," + 
				"PCI,lteSS," +
				"lteRsrp,lteRsrq,lteRssnr,lteCqi," +
				"n_dt,NetworkType,g_dt,Provider,Phone_Lat,Phone_Lon,Phone_Alt,Accuracy,Speed,Bearing,UsedSats,TrackedSats," +
				"mmap_Lat,mmap_Lon," +
				"ARFCN," + 
				"BSIC," + 
				// version
				"2.3.483\n";  
		}
	
	/**
	 * Builds one CSV row from the shared state: row id, Reason name, mTime, connection type, then
	 * the age of the last cell, signal, network and location events (c_dt, s_dt, n_dt, g_dt; 0
	 * when the event hasn't happened), identities, signals, position and lookup data. Unknown
	 * values become empty fields, so the column positions hold.
	 */
	private String makeRow (Reason reason) { 

		  int c_dt = 0;
		  int s_dt = 0;
		  int n_dt = 0;
		  int g_dt = 0;
		  // avoid meaningless value
		  if (cTime != 0) {
		     // Example: mTime 5000 and cTime 3800 give c_dt 1200 ms.
		     c_dt = (int) (mTime - cTime);
		  }
		  if (sTime != 0) {
			s_dt = (int) (mTime - sTime);
		  }
		  if (nTime != 0) {
			n_dt = (int) (mTime - nTime);
		  }
		  if (gTime != 0) {
			g_dt = (int) (mTime - gTime);
		  }
		  
		  StringBuilder sb =  new StringBuilder(300);

		  sb.append(cell_row_id);
		  sb.append(",");
		  sb.append(reason.toString());
		  sb.append(",");
		  sb.append(mTime);
		  sb.append(",");
		  sb.append(decodePhoneType(mCellConnectionType));
		  sb.append(",");
		  sb.append(c_dt);
		  sb.append(",");
		  
		  // Identity columns stay empty unless the value is positive.
		  if (mMCC > 0)     	sb.append(mMCC);
		  sb.append(",");
		  if (mMNC > 0)    	sb.append(mMNC);
		  sb.append(",");
		  if (LAC > 0)    	sb.append(LAC);
		  sb.append(",");
	      if (CID > 0)    	sb.append(CID);
		  sb.append(",");
		  if (PSC > 0)    	sb.append(PSC);
		  sb.append(",");
	      if (SID > 0)    	sb.append(SID);
		  sb.append(",");
		  if (NID > 0)    	sb.append(NID);
		  sb.append(",");
		  if (BID > 0)		sb.append(BID);
		  sb.append(",");
		  sb.append(s_dt);
		  sb.append(",");
		  if (gsmSignalStrength != 99) {
			 sb.append(gsmSignalStrength);
		  }
		  sb.append(",");
		  if (gsmBitErrorRate != 99 && gsmBitErrorRate != 0) {
			 sb.append(gsmBitErrorRate);
		  }
		  sb.append(",");
		  // With a converted base position the degrees go into Cdma_Lat and Cdma_Lon, otherwise
		  // the raw quarter-second values; an unknown value leaves the field empty.
		  if (bBaseCoordinateFlag) {
			if (bsLatRaw != Integer.MAX_VALUE)   	sb.append(bsLatitude);
			sb.append(",");
			if (bsLonRaw != Integer.MAX_VALUE)   	sb.append(bsLongitude);
		  }
		  else {
			if (bsLatRaw != Integer.MAX_VALUE)   	sb.append(bsLatRaw);
			sb.append(",");
			if (bsLonRaw != Integer.MAX_VALUE)   	sb.append(bsLonRaw);
		  }		  
		  sb.append(",");
		  if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE)	sb.append(cdmaDbm);
		  sb.append(",");
		  if (cdmaEcio > -160 && cdmaEcio != Integer.MAX_VALUE) sb.append(cdmaEcio);
		  // EvDO
		  sb.append(",");
		  if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE)	sb.append(evdoDbm);
		  sb.append(",");
		  if (evdoEcio > -160 && evdoEcio != Integer.MAX_VALUE) sb.append(evdoEcio);
		  sb.append(",");
		  if (evdoSnr > 0 && evdoSnr != Integer.MAX_VALUE) sb.append(evdoSnr);

		  sb.append(",");
		  if (TAC > 0 && TAC != Integer.MAX_VALUE) sb.append(TAC);
		  sb.append(",");
		  if (CI > 0 && CI != Integer.MAX_VALUE) sb.append(CI);
		  sb.append(",");
		  if (PCI > 0 && PCI != Integer.MAX_VALUE) sb.append(PCI);
		  sb.append(",");
		  // LTE
		  if (bIsLte) {
		    // LTE columns are filled only while bIsLte; otherwise four commas plus the one after
		    // the block keep the five LTE columns empty.
		    sb.append(mSignalStrength);
		    sb.append(",");
		    sb.append(mRSRP);
		    sb.append(",");
		    sb.append(mRSRQ);  
		    sb.append(",");
		    sb.append(mRSSNR);
		    sb.append(",");
		    if (mCQI > 0 && mCQI != Integer.MAX_VALUE) sb.append(mCQI);
		  }
		  else {
		    sb.append(",");
		    sb.append(",");
		    sb.append(",");
		    sb.append(",");
		  }
		  sb.append(",");
		  sb.append(n_dt);
		  sb.append(",");
		  sb.append(decodeNetworkType(mNetworkType));
		  sb.append(",");
		  sb.append(g_dt);
		  sb.append(",");
		  if (sNLT != null) {
	          // The network location type takes precedence over the provider name.
	          sb.append(sNLT);
		  }
		  else {
		     sb.append(mProvider);
		  }
		  sb.append(",");
		  // phone coordinates
		  sb.append(dLatitude);
		  sb.append(",");
		  sb.append(dLongitude);
		  sb.append(",");
		  if (mAltitude >= 0) {
			 if (isInteger(mAltitude)) 
				 sb.append((int) mAltitude);
			 else
				 sb.append(mAltitude);
		  }
		  sb.append(",");
		  if (mAccuracy >= 0) {
			 if (isInteger(mAccuracy)) 
				 sb.append((int) mAccuracy);
			 else
			     sb.append(mAccuracy);
		  }
		  sb.append(",");
		  if (mSpeed >= 0)  sb.append(mSpeed);
		  sb.append(",");
		  if (mBearing >= 0)  sb.append(mBearing);
		  sb.append(",");
		  if (xSatellites > 0)  sb.append(xSatellites);
		  sb.append(",");
		  if (nSatellites > 0)  sb.append(nSatellites);
		  
		  sb.append(",");
		  // Both lookup columns stay empty unless a non-zero result exists.
		  if (bShowMmapInfo && dMmapLatitude != 0 && dMmapLongitude != 0) {
		     sb.append(dMmapLatitude);
			 sb.append(",");
			 sb.append(dMmapLongitude);
			 sb.append(",");
		  }
		  else {
		    sb.append(",");
		    sb.append(",");	 
		  }
		  // With no frequency getter found the ARFCN and BSIC columns stay empty; otherwise
		  // EARFCN, then UARFCN, then ARFCN fills the first one.
		  if (mGetArfcn == null && mGetUarfcn == null && mGetEarfcn == null) {
				  sb.append(",");
				  sb.append(",");
		  }
		  else {
			 if (mEarfcn >= 0) {
				 sb.append(mEarfcn);
	         }
			 else if (mUarfcn >= 0) {
				sb.append(mUarfcn);
		     }
		     else if (mArfcn >= 0) {
			    sb.append(mArfcn);
		     }
		     sb.append(",");
		     if (mBsic >= 0) sb.append(mBsic);
		     sb.append(",");
		  }
		  sb.append("\n");

		  String str = sb.toString();  
		  return str;  
	}


    /**
     * Clicks on the Version item; from the fourth click on each one flips DBG.
     */
    private static int versionClickCount = 0;
    /**
     * Menu kept from onCreateOptionsMenu so onMenuVersion can show or hide the debug item.
     */
    Menu menuHandler;

    /**
     * Reason of the last row written; a TOUCH right after a TOUCH isn't written.
     */
    private Reason lastReason = Reason.NOREASON;
    private FileOutputStream dataCrashOut = null;    // output file
    private int gps_row_id = 0;

    /**
     * Re-entry guards for the two row writers; a nested call logs an error and writes nothing.
     */
    private boolean bCellWriteBusy = false;
    private boolean bGpsWriteBusy = false;

    // runnables

    Runnable legalRunnable = CellTrackerLegalRunnable.create(this);
    /**
     * Posted by exitApp 10 s after its toast when an exit reason is given.
     */
    private Runnable exitRunnable = CellTrackerExitRunnable.create(this);

    /**
     * Runs pending finalizers, then ends the process with status 0.
     */
    final void exitProcess() {
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    }

    /**
     * Appends one makeRow line to the cell log while logging is on and the file is open. A touch
     * right after a touch is skipped but reported as success. A failed write closes the file, so
     * later rows are dropped until a file opens again.
     */
    private synchronized boolean writeCellRow(Reason reason) {
        String TAG = "writeCellRow";

        boolean bReturn = false;

        if (bCellWriteFlag && dataCellOut != null) {

            if (reason == Reason.TOUCH && lastReason == Reason.TOUCH) {
                // previous row was TOUCH, so skip this one
                bReturn = true;
            } else {
                if (bCellWriteBusy) {
                    Log.e(TAG, "ERROR:  RE-ENTERED!");
                } else {
                    bCellWriteBusy = true;

                    String rowText = makeRow(reason);

                    if (!writeCellString(rowText)) {
                        closeCellFile();
                        bCellWriteBusy = false;
                    } else {

                        cell_row_id++;
                        cell_row_count++;
                        // Rotation: after the 3334th row the file is closed and a new one starts
                        // with its header, which isn't counted.
                        if (cell_row_count > 3333) {
                            closeCellFile();
                            setupCellFile("cell");
                        }
                        lastReason = reason;
                        bCellWriteBusy = false;

                        bReturn = true;
                    }
                }
            }
        }
        return bReturn;
    }

    /**
     * Writes raw text to the cell log in the platform default charset; an IOException drops the
     * stream so later writes do nothing.
     */
    private boolean writeCellString(String rowText) {
        String TAG = "writeCellString";

        boolean bReturn = false;

        if (dataCellOut != null) {
            byte[] b = rowText.getBytes();
            try {
                dataCellOut.write(b, 0, b.length);
                bReturn = true;
            } catch (IOException ex) {
                Log.e(TAG, "File write failed", ex);
                dataCellOut = null;
            }
        }
        return bReturn;
    }

    /**
     * Logs the text and writes it to the crash file when one is open.
     */
    private boolean writeCrashString(String rowText) {
        String TAG = "writeCrashString";

        boolean bReturn = false;

        byte[] b = rowText.getBytes();
        Log.e(TAG, rowText);
        if (dataCrashOut != null) {
            try {
                dataCrashOut.write(b, 0, b.length);
                bReturn = true;
            } catch (IOException ex) {
                Log.e(TAG, "File write failed", ex);
                dataCrashOut = null;
            }
        }
        return bReturn;
    }

    /**
     * GPS counterpart of writeCellRow: rotates after 6666 rows and writes no header.
     */
    private synchronized boolean writeGpsRow(String rowText) {
        String TAG = "writeGpsRow";

        boolean bReturn = false;

        if (dataGpsOut != null) {
            if (bGpsWriteBusy) {
                Log.e(TAG, "ERROR:  RE-ENTERED!");
            } else {
                bGpsWriteBusy = true;

                if (!writeGpsString(rowText)) {
                    closeGpsFile();
                    bGpsWriteBusy = false;
                } else {

                    gps_row_id++;
                    gps_row_count++;

                    if (gps_row_count > 6666) {

                        closeGpsFile();
                        setupGpsFile("gps");
                    }

                    bGpsWriteBusy = false;
                    bReturn = true;
                }
            }
        }

        return bReturn;
    }

    private boolean writeGpsString(String rowText) {
        String TAG = "writeGpsString";

        boolean bReturn = false;

        if (dataGpsOut != null) {
            byte[] b = rowText.getBytes();
            try {
                dataGpsOut.write(b, 0, b.length);
                bReturn = true;
            } catch (IOException ex) {
                Log.e(TAG, "File write failed", ex);
                dataGpsOut = null;
            }
        }
        return bReturn;
    }

    /**
     * Binds the eleven text views; must run before any showLine method.
     */
    private void initializetxt() {
        // Retrieve a reference to an instance of TextView.
        String TAG = "initializetxt";
        if (DBG) Log.d(TAG, "in [initializetxt()]...");

        txtMessage1 = findViewById(R.id.txt_message_1);
        txtMessage2 = findViewById(R.id.txt_message_2);
        txtMessage3 = findViewById(R.id.txt_message_3);
        txtMessage4 = findViewById(R.id.txt_message_4);
        txtMessage5 = findViewById(R.id.txt_message_5);
        txtMessage6 = findViewById(R.id.txt_message_6);
        txtMessage7 = findViewById(R.id.txt_message_7);
        txtMessage8 = findViewById(R.id.txt_message_8);
        txtMessage9 = findViewById(R.id.txt_message_9);
        txtMessage10 = findViewById(R.id.txt_message_10);
        txtMessage11 = findViewById(R.id.txt_message_11);
    }

    /**
     * Each toast also brightens the screen and, with sound on, plays tone nSound for 500 ms when
     * it is above 0.
     */
    private void makeToast(CharSequence sMessage, int iDuration, int nSound) {

        setupScreenBright();

        if (bSoundFlag && nSound > 0) {
            notifySound(nSound, 500);
        }

        Toast toast;
        toast = Toast.makeText(this, sMessage, iDuration);
        toast.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String TAG = "onCreateOptionsMenu";
        if (DBG) Log.i(TAG, "in [onCreateOptionsMenu()]...");

        // Save a reference to the menu to allow dynamic updates
        menuHandler = menu;

        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        return true;
    }

    /**
     * Syncs the checkable items with the current flags each time the menu opens; the debug item
     * shows only with DBG.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String TAG = "onPrepareOptionsMenu";
        if (DBG) Log.i(TAG, "in [onPrepareOptionsMenu()]...");

        // Restore the 'checked' state of menu items/toggles
        menu.findItem(R.id.menuSatellite).setChecked(bSatellite);
        menu.findItem(R.id.menuTerrain).setChecked(bTerrain);
        menu.findItem(R.id.menuCenter).setChecked(bCenterView);
        menu.findItem(R.id.menuLargeStep).setChecked(bLargeStep);
        menu.findItem(R.id.menuLongTime).setChecked(bLongTime);
        menu.findItem(R.id.menuCell).setChecked(bCellWriteFlag);
        menu.findItem(R.id.menuGps).setChecked(bGpsWriteFlag);
        menu.findItem(R.id.menuSound).setChecked(bSoundFlag);
        menu.findItem(R.id.menuAirplane).setChecked(isAirplaneModeOn(this));
        // Hide or show the DEBUG menu item depending on flag
        menu.findItem(R.id.menuDebug).setChecked(bDebugFlag);
        menu.findItem(R.id.menuDebug).setVisible(DBG);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Writes a SAVE row, then closes each open log with a toast naming the file and its row count,
     * and opens a fresh one, so the saved file is complete while logging goes on.
     */
    private void doSave() {
        if (bCellWriteFlag && dataCellOut != null) {
            writeCellRow(Reason.SAVE);
        }
        if (dataCellOut != null) {
            closeCellFile();
            String sMsg = "Saved: " + fCellDir + File.separator + outCellFilename + " with " + cell_row_count + " lines";
            makeToast(sMsg, Toast.LENGTH_LONG, 0x07);
            setupCellFile("cell");
        }
        if (dataGpsOut != null) {
            closeGpsFile();
            String sMsg = "Saved: " + fGpsDir + File.separator + outGpsFilename + " with " + gps_row_count + " lines";
            makeToast(sMsg, Toast.LENGTH_LONG, 0x07);
            setupGpsFile("gps");
        }
    }

    /**
     * Writes an EXIT row, removes listeners and leaves through exitApp, which closes the logs and
     * ends the process.
     */
    private void doExit() {
        if (bCellWriteFlag && dataCellOut != null) {
            writeCellRow(Reason.EXIT);
        }

        if (DBG) Log.d("doExit", "leaving activity...");
        shutDown();
        exitApp(null, Reason.EXIT);
    }

    public void onMenuSave (MenuItem mi) {
        // Handle menu item selection
        if (DBG) Log.w("onMenuSave", "Save " + mi);
        doSave();
    }
    public void onMenuExit (MenuItem mi) {
        // Handle menu item selection
        if (DBG) Log.w("onMenuExit", "Exit " + mi);
        doExit();
    }
    public void onMenuFlush (MenuItem mi) {
        // Handle menu item selection
        if (DBG) Log.w("onMenuFlush", "" + mi);
        actionBar.hide();
    }

    /**
     * Example: clicks 1 to 3 only toast the version; click 4 turns DBG on, click 5 off again,
     * since versionClickCount is static and keeps growing.
     */
    public void onMenuVersion(MenuItem mi) {
        // Handle menu item selection
        if (DBG) Log.w("onMenuVersion", "Version " + mi);
        if (versionClickCount++ >= 3) {
            DBG = ! DBG;
            menuHandler.findItem(R.id.menuDebug).setVisible(DBG);
        }
        makeToast(versionInfo(), Toast.LENGTH_LONG, -1);
    }

    /**
     * Checkbox items flip their flag from the item's checked state, update the mark and apply the
     * change at once.
     */
    public void onMenuSatellite (MenuItem mi) {
        // Handle menu item selection
        bSatellite = ! mi.isChecked();
        mi.setChecked(bSatellite);
        gMap.setMapType(googleMapCode(bSatellite, bTerrain));
    }
    public void onMenuTerrain (MenuItem mi) {
        // Handle menu item selection
        bTerrain = ! mi.isChecked();
        mi.setChecked(bTerrain);
        gMap.setMapType(googleMapCode(bSatellite, bTerrain));
    }
    /**
     * Moves the camera unless both coordinates are 0, the no-fix value.
     */
    private void recenterPoint(String TAG, double latitude, double longitude) {
        if (latitude != 0 || longitude != 0) {
            LatLng curLatLng = new LatLng(latitude, longitude);
            if (DBG) Log.v(TAG, "recenterPoint LatLng " + curLatLng);
            gMap.moveCamera(CameraUpdateFactory.newLatLng(curLatLng));
        }
    }
    public void onMenuCenter (MenuItem mi) {
        final String TAG = "onMenuCenter";
        // Handle menu item selection
        bCenterView = ! mi.isChecked();
        mi.setChecked(bCenterView);
        if (bCenterView) {
            recenterPoint(TAG, dLatitude, dLongitude);
        }
        mi.setChecked(bCenterView);
    }

    /**
     * setGPSParams removes and re-requests LocationManager updates with the new time and distance.
     */
    public void onMenuLargeStep (MenuItem mi) {
        // Handle menu item selection
        bLargeStep = ! mi.isChecked();
        mi.setChecked(bLargeStep);
        setGPSParams();
    }
    public void onMenuLongTime (MenuItem mi) {
        // Handle menu item selection
        bLongTime = ! mi.isChecked();
        mi.setChecked(bLongTime);
        setGPSParams();
    }

    /**
     * Turning cell logging on opens a new file; turning it off closes the current one.
     */
    public void onMenuCell (MenuItem mi) {
        // Handle menu item selection
        bCellWriteFlag = ! mi.isChecked();
        mi.setChecked(bCellWriteFlag);
        if (bCellWriteFlag) {
            if (dataCellOut == null)
                setupCellFile("cell");
        } else {
            if (dataCellOut != null) {
                closeCellFile();
            }
        }
    }
    public void onMenuGps (MenuItem mi) {
        // Handle menu item selection
        bGpsWriteFlag = ! mi.isChecked();
        mi.setChecked(bGpsWriteFlag);
        if (bGpsWriteFlag) {
            if (dataGpsOut == null)
                setupGpsFile("gps");
        } else {
            if (dataGpsOut != null) {
                closeGpsFile();
            }
        }
    }

    /**
     * The tone generator is created on first need and kept until onDestroy.
     */
    public void onMenuSound (MenuItem mi) {
        // Handle menu item selection
        bSoundFlag = ! mi.isChecked();
        mi.setChecked(bSoundFlag);
        if (bSoundFlag) {
            if (toneG == null)
                toneG = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        }
    }

    /**
     * Toggles the debug lines in the logs and runs the two thread checks.
     */
    public void onMenuDebug (MenuItem mi) {
        // Handle menu item selection
        bDebugFlag = ! mi.isChecked();
        mi.setChecked(bDebugFlag);
        testLambda();
    }
    /**
     * Starts two background threads that log whether the four values arrived in order without
     * adjacent repeats; both get 1, 2, 3, 4.
     */
    private void testLambda() {
        myMethodL(1, 2, 3, 4);
        myMethodR(1, 2, 3, 4);
    }

    public void onMenuAbout (MenuItem mi) {
        // Handle menu item selection
        String sMsg = "CellTracker " + versionInfo();
        makeToast(sMsg, Toast.LENGTH_LONG, -1);
    }

    /**
     * With Play services, toasts a notice and posts the license dialog 1 s later on the main
     * looper; without them, shows the About toast.
     */
    public void onMenuLegal (MenuItem mi) {
        // Handle menu item selection
        if (checkGooglePlayServices()) {
            makeToast("This may take a while...", Toast.LENGTH_LONG, -1);
            new Handler(Looper.getMainLooper()).postDelayed(legalRunnable, 1000);
        } else {
            onMenuAbout(mi);
        }
    }

    /**
     * Dialog with the Play services open source license text.
     */
    final void showLegalNotice() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        AlertDialog.Builder intro = new AlertDialog.Builder(this);
        intro.setTitle("Legal Notice");
        intro.setMessage(googleApiAvailability.getOpenSourceSoftwareLicenseInfo(this));
        intro.setPositiveButton("OK", null);
        intro.show();
    }

    public void onMenuAirplane(MenuItem mi) {
        startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
    }

    /**
     * True when the global AIRPLANE_MODE_ON setting is non-zero.
     */
    private static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private String versionInfo() {
        return "Version 2.3.483 (483)  (release)" + ((DBG) ? " (DBG)" : "");
    }

    /**
     * Writes a last row with the given source, closes both logs and saves preferences. With a
     * reason it toasts it and posts exitRunnable 10 s later; with null it ends the process at
     * once.
     */
    private void exitApp(String reason, Reason source) {
        String TAG = "exitApp";

        if (bCellWriteFlag && dataCellOut != null) {
            writeCellRow(source);
        }

        if (dataCellOut != null) {
            closeCellFile();
        }
        if (dataGpsOut != null) {
            closeGpsFile();
        }

        saveState();

        if (DBG) Log.i(TAG, "******************************************** exitApp");

        if (reason != null) {
            String sMsg = "Exiting: " + reason;
            makeToast(sMsg, Toast.LENGTH_LONG, 0x0b);
            mHandler.postDelayed(exitRunnable, 10000);
        } else {
            System.runFinalization();

            Runtime.getRuntime().exit(0);
        }
    }

    /**
     * Re-registers the LocationManager listener for both providers with 5 s or 20 s and 20 m or
     * 100 m, removing the old registration first. Without fine location nothing is requested.
     */
    private void setGPSParams() {
        String TAG = "setGPSParams";
        if (DBG) Log.d(TAG, "in [setGPSParams()]...");

        if (mLocationManager != null) {
            if (bLocationManagerEnabled) {
                if (checkMyPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    mLocationManager.removeUpdates(mLocationListener);
                    bLocationManagerEnabled = false;
                } else {
                    Log.e(TAG, "ACCESS_FINE_LOCATION permission not granted");
                }
            }

            int minTime;
            float minDistance;

            if (bLongTime) {
                minTime = 20000;
            } else {
                minTime = 5000;
            }

            if (bLargeStep) {
                minDistance = 100.0f;
            } else {
                minDistance = 20.0f;
            }

            if (DBG) Log.d(TAG, "GPS minDistance " + minDistance + " minTime " + minTime);

            if (!bLocationManagerEnabled) {
                if (checkMyPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, mLocationListener);
                    mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, mLocationListener);
                    bLocationManagerEnabled = true;
                } else {
                    Log.e(TAG, "ACCESS_FINE_LOCATION permission not granted");
                }
            }
        }
    }

    /**
     * Name of a phone type; unknown values keep their number.
     */
    private String decodePhoneType(int mPhoneType) {
        String modePhoneType;

        switch (mPhoneType) {
            case TelephonyManager.PHONE_TYPE_NONE:
                modePhoneType = "NONE";
                break;

            case TelephonyManager.PHONE_TYPE_GSM:
                modePhoneType = "GSM";
                break;

            case TelephonyManager.PHONE_TYPE_CDMA:
                modePhoneType = "CDMA";
                break;

            case TelephonyManager.PHONE_TYPE_SIP:
                modePhoneType = "SIP";
                break;

            default:
                modePhoneType = "Unknown PhoneType " + mPhoneType;
        }
        return modePhoneType;
    }

    /**
     * Last dotted segment of an action name: "android.intent.action.BATTERY_OKAY" gives
     * "BATTERY_OKAY". A string without a period, or ending in one, comes back whole.
     */
    private String actionString(String sIn) {
        // get the trailing part of a string
        String TAG = "actionString";

        String sOut = sIn;
        int nPeriod = sIn.lastIndexOf('.');
        int nStart;
        int nLength = sIn.length();

        if (nPeriod >= 0) {
            nStart = nPeriod + 1; // first character after the period
            if (nStart < nLength) { // is there anything after the period
                try {
                    sOut = sIn.substring(nStart);
                } catch (StringIndexOutOfBoundsException ex) {
                    Log.e(TAG, "StringIndexOutOfBounds", ex);
                }
            }
        }
        return sOut;
    }

    private String decodeProviderStatus(int mProviderStatus) {
        String modeProviderStatus;

        switch (mProviderStatus) {
            case LocationProvider.OUT_OF_SERVICE:
                modeProviderStatus = "Out of service";
                break;

            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                modeProviderStatus = "Temporarily unavailable";
                break;

            case LocationProvider.AVAILABLE:
                modeProviderStatus = "Available";
                break;

            default:
                modeProviderStatus = "unknown " + mProviderStatus;
        }
        return modeProviderStatus;
    }

    /**
     * Network type name from the hidden getNetworkTypeName, shortened in two steps: a name of the
     * form "CDMA - EvDo rev. A" loses "CDMA - " first and then becomes "EvDo A". Returns "unknown"
     * when reflection is missing or fails.
     */
    private String decodeNetworkType(int mNetworkType) {
        String TAG = "decodeNetworkType";

        String modeNetworkType;

        if (mGetNetworkTypeName != null) {
            try {
                modeNetworkType = (String) mGetNetworkTypeName.invoke(mTelephonyManager, mNetworkType);

                // shorten, if CDMA
                if (modeNetworkType.startsWith("CDMA - ")) {
                    modeNetworkType = modeNetworkType.substring(7);
                }

                // shorten, if EvDo
                if (modeNetworkType.startsWith("EvDo rev. ")) {
                    modeNetworkType = "EvDo " + modeNetworkType.substring(10);
                }

                return modeNetworkType;

            } catch (SecurityException ex) {
                Log.e(TAG, "SecurityException", ex);

            } catch (InvocationTargetException ex) {
                Log.e(TAG, "InvocationTargetException", ex);

            } catch (IllegalAccessException ex) {
                Log.e(TAG, "IllegalAccessException", ex);

            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "IllegalArgumentException", ex);

            } catch (Exception ex) { // Error with getNetworkTypeName
                Log.e(TAG, "Exception", ex);
            }
        }
        return "unknown";
    }

    /**
     * State name followed by its number; an unlisted 7 gives "unknown (7)".
     */
    private String decodeConnectionState(int data) {

        String stateString = "unknown";

        switch (data) {
            case TelephonyManager.DATA_CONNECTED:
                stateString = "connected";
                break;
            case TelephonyManager.DATA_CONNECTING:
                stateString = "connecting";
                break;
            case TelephonyManager.DATA_DISCONNECTED:
                stateString = "disconnected";
                break;
            case TelephonyManager.DATA_SUSPENDED:
                stateString = "suspended";
                break;
        }
        return stateString + " (" + data + ")";
    }

    /**
     * NETWORK_TYPE_UNKNOWN is replaced by the manager's current type before the test; is3G and
     * is4G below do the same.
     */
    private boolean is2G(int mNetworkType) {
        // Determine network type family
        if (mNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            mNetworkType = mTelephonyManager.getNetworkType();
        }
        return (mNetworkType == TelephonyManager.NETWORK_TYPE_GPRS)
                || (mNetworkType == TelephonyManager.NETWORK_TYPE_EDGE)
                || (mNetworkType == TelephonyManager.NETWORK_TYPE_CDMA)
                || (mNetworkType == TelephonyManager.NETWORK_TYPE_1xRTT)
                || (mNetworkType == TelephonyManager.NETWORK_TYPE_IDEN);
    }
    private boolean is3G(int mNetworkType) {
        // Determine network type family
        if (mNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            mNetworkType = mTelephonyManager.getNetworkType();
        }
        return (mNetworkType == TelephonyManager.NETWORK_TYPE_UMTS)
                || (mNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_0)
                || (mNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_A)
                || (mNetworkType == TelephonyManager.NETWORK_TYPE_HSDPA)
                || (mNetworkType == TelephonyManager.NETWORK_TYPE_HSUPA)
                || (mNetworkType == TelephonyManager.NETWORK_TYPE_HSPA)
                || (mNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_B)
                || (mNetworkType == TelephonyManager.NETWORK_TYPE_EHRPD)
                || (mNetworkType == TelephonyManager.NETWORK_TYPE_HSPAP);
    }
    private boolean is4G(int mNetworkType) {
        // Determine network type family
        if (mNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            mNetworkType = mTelephonyManager.getNetworkType();
        }
        return (mNetworkType == TelephonyManager.NETWORK_TYPE_LTE);
    }
    /**
     * Generation digit: the hidden getNetworkClass result plus one when reflection works, else 4,
     * 3 or 2 from the type lists and 0 for any other type.
     */
    private int decodeNetworkClass(int mNetworkType) {
        String TAG = "decodeNetworkClass";

        int modeNetworkClass;

        if (mGetNetworkClass != null) {
            try {
                modeNetworkClass = (int) mGetNetworkClass.invoke(mTelephonyManager, mNetworkType);
                return modeNetworkClass + 1;

            } catch (SecurityException ex) {
                Log.e(TAG, "SecurityException", ex);

            } catch (InvocationTargetException ex) {
                Log.e(TAG, "InvocationTargetException", ex);

            } catch (IllegalAccessException ex) {
                Log.e(TAG, "IllegalAccessException", ex);

            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "IllegalArgumentException", ex);

            } catch (Exception ex) { // Error with getNetworkClass
                Log.e(TAG, "Exception", ex);
            }
        }

        if (is4G(mNetworkType)) {
            modeNetworkClass = 4;
        } else if (is3G(mNetworkType)) {
            modeNetworkClass = 3;
        } else if (is2G(mNetworkType)) {
            modeNetworkClass = 2;
        } else {
            modeNetworkClass = 0;
        }
        return modeNetworkClass;
    }

    /**
     * Text form of an identity for logs and the lookup marker title: null when all three IDs are
     * 0, "error" for an unknown type. GSM and type 4 print mcc:mnc then area:cell, CDMA
     * sid:nid:bid.
     */
    String makeIdentity(int phoneType, int mcc, int sid_or_mnc, int nid_or_lac, int bid_or_cid) {
        String TAG = "makeIdentity";
        String cellIdentity = null;

        if (sid_or_mnc != 0
                || nid_or_lac != 0
                || bid_or_cid != 0) {

            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    cellIdentity = "GSM: " + mcc + ":" + sid_or_mnc + " " + nid_or_lac + ":" + bid_or_cid;
                    break;

                case TelephonyManager.PHONE_TYPE_CDMA:
                    cellIdentity = "CDMA: " + sid_or_mnc + ":" + nid_or_lac + ":" + bid_or_cid;
                    break;

                case 4: // LTE
                    cellIdentity = "LTE: " + mcc + ":" + sid_or_mnc + " " + nid_or_lac + ":" + bid_or_cid;
                    break;

                default:
                    cellIdentity = "error";
                    break;
            }

        } else {
            if (DBG) Log.e(TAG, sid_or_mnc + ":" + nid_or_lac + ":" + bid_or_cid);
        }
        return cellIdentity;
    }

    /**
     * Result of the last lookup. Codes index mmapErrorCode: 0 success, 9 for rejected IDs, and 2,
     * 4, 6, 7 or 8 from makeMmapCode. The accuracy is the circle radius, which the map takes in
     * metres.
     */
    int mmapCode, mmapAccuracy;
    /**
     * Identity of the last lookup started; a request with the same three IDs is ignored.
     */
    private int sid_or_mnc_old = 0, nid_or_lac_old = 0, bid_or_cid_old = 0;

    /**
     * Written first in each request and compared with the first field of each reply.
     */
    int mmap_n1 = 21;

    /**
     * Runs the myMethodL check on a new thread.
     */
    private void myMethodL(final int a, final int b, final int c, final int d) {
        final String TAG = "myMethodL";

        Runnable myRunnable = CellTrackerMyMethodRunnable.create(a, b, c, d, TAG);
        new Thread(myRunnable).start();
    }

    /**
     * Logs success when a differs from b, b from c and c from d.
     */
    static void logMyMethodL(final int a, final int b, final int c, final int d, final String TAG) {
                if (a != b && b != c && c != d)
                    Log.w(TAG, "myMethodL works correctly: a " + a + " b " + b + " c " + c + " d " + d);
                else
                    Log.e(TAG, "myMethodL failed: a " + a + " b " + b + " c " + c + " d " + d);
    }

 
    /**
     * Derives a four-hex-digit BID from an LTE cell ID. It removes whole thousands of CI >>> 8
     * from the upper part, splits the rest into six hex digits and, when digits 1 and 5 are 0,
     * reorders digits 4, 0, 3, 2. Example: 205060 (0x032104) gives digits 4,0,1,2,3,0 and BID
     * 0x3421 = 13345; otherwise -1.
     */
    private int makeupBID(int nCI) {
        int[] n = new int[6];
        int nTACd = nCI >>> 8;
        nTACd /= 1000;
        int offset = nTACd * 1000 << 8;
        int nCIdif = nCI - offset;
        for (int k = 0; k < 6; k++) {
            n[k] = nCIdif & 0xF;
            nCIdif >>>= 4;
        }  // n is reversed
        if (n[5] == 0 && n[1] == 0) {
            int bid = n[4] << 12 | n[0] << 8 | n[3] << 4 | n[2];
            return bid;
        }
        else
            return -1;
    }



    private void requestMmapLocation(final int mcc, final int sid_or_mnc, final int nid_or_lac, final int bid_or_cid, final int phoneType) {
        final String TAG = "requestMmapLocation";
        final String ID = makeIdentity(phoneType, mcc, sid_or_mnc, nid_or_lac, bid_or_cid);
        if (DBG) Log.d(TAG, ID);

        if (sid_or_mnc <= 0 || nid_or_lac <= 0 || bid_or_cid <= 0 || nid_or_lac == 65535 || bid_or_cid == 65535 || nid_or_lac == Integer.MAX_VALUE || bid_or_cid == Integer.MAX_VALUE) {
            if (DBG) Log.w(TAG, "Bad cell ID " + ID);
            mmapCode = 9;
            dMmapLongitude = dMmapLatitude = 0;
            showLine7(mmapCode, phoneType);
            showMmapOnMap(false, sectorDigit, ID);
            return;
        }

        // Only the three IDs are compared, not mcc or phoneType. The coordinates of the last
        // lookup are kept when this early return happens.
        if (bid_or_cid == bid_or_cid_old && nid_or_lac == nid_or_lac_old && sid_or_mnc == sid_or_mnc_old) {
            if (DBG) Log.w(TAG, "Ignoring repeated MMAP request " + ID);
            return;
        }
        dMmapLongitude = 0;
        dMmapLatitude = 0;

        sid_or_mnc_old = sid_or_mnc;
        nid_or_lac_old = nid_or_lac;
        bid_or_cid_old = bid_or_cid;
        Runnable mmapRunnable = CellTrackerMmapLocationRunnable.create(this, mcc, sid_or_mnc, nid_or_lac, bid_or_cid, phoneType, TAG, ID);
        new Thread(mmapRunnable).start();
    }

    /**
     * Blocking HTTP POST of the binary request and read of the binary reply, so it has to run off
     * the main thread; every failure sets mmapCode through makeMmapCode and is logged. It ends by
     * posting a result runnable with the phone type and ID to mHandler, so screen updates happen
     * on the main thread.
     */
    final void fetchMmapLocation(final int mcc, final int sid_or_mnc, final int nid_or_lac, final int bid_or_cid, final int phoneType, final String TAG, final String ID) {
                try {
                    URL url = new URL(mmap_url);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setReadTimeout(10000);
                        urlConnection.setDoOutput(true);
                        // setDoOutput makes the request a POST; chunked mode with length 0 uses
                        // the default chunk size, so no content length is needed up front.
                        urlConnection.setChunkedStreamingMode(0);
                        OutputStream out = urlConnection.getOutputStream();
                        try {
                            if (bDebugFlag) showRequest(urlConnection);
                            writeMmapData(out, mcc, sid_or_mnc, nid_or_lac, bid_or_cid, phoneType);
                            if (bDebugFlag) showHeader(urlConnection);
                            if (bDebugFlag) showResponse(urlConnection);
                            InputStream in = urlConnection.getInputStream();
                            try {
                                if (bDebugFlag) showResponse(urlConnection);
                                mmapCode = readMmapData(in);
                            }
                            catch (Exception ex) {
                                mmapCode = makeMmapCode(ex);
                                Log.e(TAG, "HTTP in", ex);
                            }
                            finally {
                                try {
                                    in.close();
                                }
                                catch (Exception ex) {
                                    Log.e(TAG, "in close ", ex);
                                }
                            }
                        }
                        catch (Exception ex) {
                            mmapCode = makeMmapCode(ex);
                            Log.e(TAG, "HTTP out", ex);
                        }
                        finally {
                            try {
                                out.close();
                            }
                            catch (Exception ex) {
                                Log.e(TAG, "out close ", ex);
                            }
                        }
                    }
                    catch (Exception ex) {
                        mmapCode = makeMmapCode(ex);
                        Log.e(TAG, "HTTP connection", ex);
                    }
                    finally {
                        urlConnection.disconnect();
                    }
                }
                catch (Exception ex) {
                    mmapCode = makeMmapCode(ex);
                    Log.e(TAG, "HTTP URL", ex);
                }

                mHandler.post(CellTrackerMmapResultRunnable.create(this, phoneType, ID));
    }

    final void showMmapResult(final int phoneType, final String ID) {
                        showLine7(mmapCode, phoneType);
                        showMmapOnMap(mmapCode == 0, sectorDigit, ID);
                        if (bCellWriteFlag && dataCellOut != null) writeCellRow(Reason.MMAP);
    }

    /**
     * Logs up to 32 response headers under DBG, stopping at the first missing key.
     */
    private void showHeader(HttpURLConnection urlConnection) {
        String TAG = "showHeader";
        if (DBG) {
            int len = urlConnection.getContentLength();
            String type = urlConnection.getContentType();
            long date = urlConnection.getDate();
            Log.d(TAG, "Content length: " + len + " type: " + type + " date: " + date);
            for (int i = 0;i < 32;i++) {
                String key = urlConnection.getHeaderFieldKey(i);
                if (key == null) return;
                String header = urlConnection.getHeaderField(i);
                long dateH = urlConnection.getHeaderFieldDate(key, -1);
                if (dateH == -1)
                    Log.d(TAG, "Header " + i + ":  key: " + key + " value: " + header);
                else
                    Log.d(TAG, "Header " + i + ":  key: " + key + " value: " + header + "  date: " + dateH);
            }
        }
    }

    /**
     * Logs the response code and message; an exception is only logged.
     */
    private void showResponse(HttpURLConnection urlConnection) {
        String TAG = "ShowResponse";
        try {
            int code = urlConnection.getResponseCode();
            String msg = urlConnection.getResponseMessage();
            if (DBG) Log.d(TAG, "Response code: " + code + " message: " + msg);
        } catch (Exception ex) {
            Log.e(TAG, "Exception" + ex);
        }
    }

    private void showRequest(HttpURLConnection urlConnection) {
        String TAG = "showRequest";
        String requestMethod = urlConnection.getRequestMethod();
        URL urlC = urlConnection.getURL();
        if (DBG) Log.d(TAG, "Got output stream - request: " + requestMethod + " URL: " + urlC);
    }

    /**
     * Maps a failure to a code: timeout 4, protocol error 6, end of stream 7, other I/O 8,
     * anything else 2. The specific tests come first because those classes are IOExceptions too,
     * so an EOFException yields 7, not 8.
     */
    int makeMmapCode(Exception ex) {
        if (ex instanceof SocketTimeoutException)
            return 4;
        if (ex instanceof ProtocolException)
            return 6;
        if (ex instanceof EOFException)
            return 7;
        if (ex instanceof IOException)
            return 8;
        return 2;
    }

    /**
     * Parses the binary reply with DataInputStream: a short and a byte compared with mmap_n1 and
     * mmap_n2, an int result code, and for code 0 latitude and longitude in microdegrees,
     * accuracy, an int that is skipped and a UTF text. A short reply throws EOFException, which
     * the caller turns into code 7.
     */
    private int readMmapData(InputStream inStream) throws IOException {
        String TAG = "readMmapData";
        DataInputStream in = new DataInputStream(inStream);
        int mmap_n1r = in.readShort();
        int mmap_n2r = in.readByte();
        if (mmap_n1r != mmap_n1 || mmap_n2r != mmap_n2)
            Log.e(TAG, "MMAP n1r n2r " + mmap_n1r + " " + mmap_n2r + " versus " + mmap_n1 + " " + mmap_n2);
        mmapCode = in.readInt();
        if (mmapCode == 0) {
            int iMmapLatitude = in.readInt();
            int iMmapLongitude = in.readInt();
            mmapAccuracy = in.readInt();
            in.readInt(); // value not used
            String msg = in.readUTF();
            if (msg.length() > 0)
                Log.e(TAG, "MMAP " + mmap_n1r + " " + mmap_n2r + " " + iMmapLatitude + " " + iMmapLongitude + " " + msg);
            // Example: 40123456 becomes 40.123456 degrees.
            dMmapLatitude = iMmapLatitude / 1.e6;
            dMmapLongitude = iMmapLongitude / 1.e6;
        }
        else {
            Log.e(TAG, "Bad MMAP return error code " + mmapCode);
            dMmapLatitude = dMmapLongitude = mmapAccuracy = 0;
        }
        if (bDebugFlag) if (DBG) Log.d(TAG, "end of readMmapData");
        return mmapCode;
    }

    /**
     * Writes the binary request with DataOutputStream, big-endian: mmap_n1, a zero long, four UTF
     * strings, mmap_n2, two zeros, mmap_n3, an empty string, then cell, area, network (0 when
     * negative) and country IDs and two closing ints. mmap_n3 is 4 for CDMA and 0 for GSM and type
     * 4; any other type keeps its last value.
     */
    private void writeMmapData(OutputStream outStream, int mcc, int sid_or_mnc, int nid_or_lac, int bid_or_cid, int phoneType) throws IOException {
        String TAG = "writeMmapData";
        String ID;
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM:   mmap_n3 = 0; break;
            case TelephonyManager.PHONE_TYPE_CDMA:  mmap_n3 = 4; break;
            case 4:                                 mmap_n3 = 0; break;
        }
        ID = makeIdentity(phoneType, mcc, sid_or_mnc, nid_or_lac, bid_or_cid);
        if (ID == null) {
            Log.e(TAG, ID);
        }
        else
        if (DBG) Log.d(TAG, ID);
        DataOutputStream out = new DataOutputStream(outStream);
        out.writeShort(mmap_n1);
        out.writeLong(0);
        out.writeUTF("us");
        out.writeUTF("Motorola Nexus 6");
        out.writeUTF("1.0");
        out.writeUTF("Web");
        out.writeByte(mmap_n2);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(mmap_n3);
        out.writeUTF("");
        out.writeInt(bid_or_cid);
        out.writeInt(nid_or_lac);

        if (sid_or_mnc < 0) {
            out.writeInt(0);
        }
        else {
            out.writeInt(sid_or_mnc);
        }
        out.writeInt(mcc);
        out.writeInt(-1);
        out.writeInt(0);
        out.flush();
        if (bDebugFlag) if (DBG) Log.d(TAG, "end of writeMmapData");
    }


    /**
     * Same check as myMethodL, with the runnable written inline and capturing the parameters.
     */
    private void myMethodR(int a, int b, int c, int d) {
        String TAG = "myMethodR";

        Runnable myRunnable = new Runnable() {
            public void run() {
                if (a != b && b != c && c != d)
                    Log.w(TAG, "myMethodR works correctly: a " + a + " b " + b + " c " + c + " d " + d);
                else
                    Log.e(TAG, "myMethodR failed: a " + a + " b " + b + " c " + c + " d " + d);
            }
        };
        new Thread(myRunnable).start();
    }


    /**
     * Get IP address from first non-localhost interface
     *
     * @return address or null
     */
    private String getAndroidIP() {
        // Walks every interface and address and returns the first non-loopback one whose text has
        // a dot, an IPv4 address; null when none is found or on SocketException. localIP is also
        // set to each non-loopback address tried, but getIpInfo overwrites it with the return
        // value.
        String TAG = "getAndroidIP";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        localIP = inetAddress.getHostAddress();
                        if (localIP.indexOf('.') >= 0) return localIP;
                    }
                }
            }

        } catch (SocketException ex) {
            Log.e(TAG, "SockedException in getting local IP", ex);
        }
        return null;
    }

    /**
     * Call the icanhazip.com web site which responds with our external address
     */

    private void getCurrentIP() {
        // Runs the external address query on a new thread.
        final String TAG = "getCurrentIP";
        Runnable currentIpRunnable = CellTrackerCurrentIpRunnable.create(this, TAG);
        new Thread(currentIpRunnable).start();
    }

    final void fetchCurrentIP(final String TAG) {
                externalIP = null;
                try {
                    URL url = new URL(whatsmyIP);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
                        urlConnection.setConnectTimeout(10000);
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        try {
                            // A single read of up to 64 bytes is taken as the whole reply. One
                            // trailing newline is dropped.
                            byte[] bytes = new byte[64];
                            int n = in.read(bytes);
                            // Example: an 8-byte reply ending in a newline keeps 7 bytes.
                            if (bytes[n - 1] == (byte)'\n') --n;
                            externalIP = new String(bytes, 0, n);
                            if (DBG) Log.v(TAG, "returned " + externalIP + " (" + n + ")");
                        }
                        catch (Exception ex) {
                            Log.e(TAG, "HTTP read", ex);
                            return;
                        }
                        finally {
                            try {in.close();} catch (Exception ex) {Log.e(TAG, "in close ", ex);}
                        }
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "HTTP connection", ex);
                        return;
                    }
                    finally {
                        urlConnection.disconnect();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "HTTP URL", ex);
                    return;
                }

                // View updates belong on the main thread, so the redraw goes through mHandler.
                mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLine8();
                        }
                });

    }

    /**
     * Cause of a cell log row. Each constant has a fixed code (the codes skip 12 to 14 and 17),
     * and lookup maps codes back to constants. toString gives the short name that makeRow writes
     * into the source column.
     */
    public enum Reason {
        NOREASON(0), BASE(1), SSI(2), DATA(3), GPS(4), WIFI(5), VLOW(6), BLOW(7), FUSED(8),
        THIGH(9), NETWORK(10), MMAP(11), SAVE(15), EXIT(16),  CELLINFO(18), RESUME(19), PAUSE(20), DESTROY(21), TOUCH(22);
        /**
         * Filled in the static block from every constant; sized for 23 entries.
         */
        private static final SparseArray<Reason> lookup = new SparseArray<Reason>(23);
        static {
            for (Reason r : EnumSet.allOf(Reason.class))
                lookup.put(r.getCode(), r);}
        private int code;
        private Reason(int code){this.code = code;}
        public int getCode(){return code;}

        @Override
        public String toString() {
            String s;
            switch (code) {
                case 0:  s = "NoReason?"; break;
                case 1:  s = "Base"; break;
                case 2:  s = "SSI"; break;
                case 3:  s = "Data"; break;
                case 4:  s = "GPS"; break;
                case 5:  s = "WiFi"; break;
                case 6:  s = "Vlow"; break;
                case 7:  s = "Blow"; break;
                case 8:  s = "Fused"; break;
                case 9:  s = "Thigh"; break;
                case 10: s = "Network"; break;
                case 11: s = "Mmap"; break;
                case 15: s = "Save"; break;
                case 16: s = "Exit"; break;
                case 18: s = "CellInfo"; break;
                case 19: s = "Resume"; break;
                case 20: s = "Pause"; break;
                case 21: s = "Destroy"; break;
                case 22: s = "Touch"; break;
                default: s = "Error"; break;
            }
            return s;
        }
    }}
