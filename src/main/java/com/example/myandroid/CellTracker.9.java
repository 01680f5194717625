package com.example.myandroid;

import static android.telephony.TelephonyManager.PHONE_TYPE_CDMA;
import static android.telephony.TelephonyManager.PHONE_TYPE_GSM;
import static android.telephony.TelephonyManager.PHONE_TYPE_NONE;
import static android.telephony.TelephonyManager.PHONE_TYPE_SIP;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

public class CellTracker extends FragmentActivity

             implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * These are spinner frames that show each line is still being refreshed, indexed by a per-line
     * counter.
     */
    private static final String[] mSpinner = new String[] { " |", " /", " -", " \\" };

    private static boolean DBG = false;
    private static boolean bGpsWriteFlag = true;// initialize whether write phone GPS
    private static boolean bLogSatellites = false;
    private static boolean bWriteSatellites = false;

    private static double dLatitude = 0.0;
    private static double dLongitude = 0.0;

    private static int b1XRTT = 0;
    private static int bEVDOA = 0;
    private static int bEHRDP = 0;
    private static int bLTE = 0;

    private static int n1XRTT = 0;
    private static int nEVDOA = 0;
    private static int nEHRDP = 0;
    private static int nLTE = 0;

    private static final String compass[] = {"  ", "SW", "NW", "E " };
    private static final String passing[] = { "R", " ", "L" };

    private int sectorDigit;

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
    private int nMCC = -1;    // GSM Mobile Country Code
    private int nMNC = -1;    // GSM Mobile Network Code

    private int SID = 0;      // CDMA System ID
    private int NID = 0;      // CDMA Network ID
    private int BID = 0;      // CDMA Base Station ID
    private int passingSense = 0;

    private int cdmaDbm = 0;
    private int cdmaEcio = 0;

    private int LAC = 0;      // GSM Location Area Code
    private int CID = 0;      // GSM Cell ID
    private int PSC = -1;     // GSM Primary Scrambling Code

    private int gsmSignalStrength = 0;
    private int gsmBitErrorRate = 0;

    private int evdoDbm = 0;
    private int evdoEcio = 0;
    private int evdoSnr = 0;

    private int mArfcn = -1;
    private int mBsic = -1;
    private int mUarfcn = -1;
    private int mEarfcn = -1;

    /*
     * Flags for location updates
     */

    private boolean bGpsFlag = false;
    private boolean bFusedFlag = false;
    private boolean bWiFiFlag = false;

    private int mNetworkType = 0;
    private String sNLT = null;

    private LocationManager mLocationManager = null;

    private double mAltitude = -1.0;
    private float mAccuracy = -1.0f;
    private float mSpeed = -1.0f;
    private float mBearing = -1.0f;

    private String mProvider = "none";

    private double dShift = 0.0;
    private long mTime = 0;

    // output GPS data

    private FileOutputStream dataGpsOut = null;

    /*
     * Update Counters for progress bar
     */
    private int cell_row_count = 0;
    private int cCount = 0;
    private int sCount = 0;
    private int nCount = 0;
    private int gCount = 0;
    private int fCount = 0;

    /*
     * Satellite reception info
     */
    private int xSatellites = 0;
    private int nSatellites = 0;

    private int xSatellitesOld = 0;
    private int nSatellitesOld = 0;

    /*
     * Text line storage in case cell info not current
     */

    private String str1Saved = "";
    private String str2Saved = "";
    private String str4Saved = "";
    private String str5Saved = "";

    /*  Decimal format to 0.00000 */

    DecimalFormat mLatFormat = new DecimalFormat("##0.00000");

    DecimalFormat mLonFormat = new DecimalFormat("##0.00000");

    DecimalFormat mSpeedFormat = new DecimalFormat("#0.00");

    private GnssStatus.Callback mGnssStatusCallback = null;

    /*
     * google GNSS list
     */
    private final String[] sType = {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO" };

    /*
     * This is NOT the declaration of mGnssStatusCallback, but the declaration
     * of the actions which are executed in mGnssStatusCallback!!!
     */

    @TargetApi(Build.VERSION_CODES.N)

    private void setupGnssCallback() {

        //noinspection MissingPermission

        mGnssStatusCallback = new GnssStatus.Callback() {
            // str is shared by the start, stop and first-fix callbacks. onSatelliteStatusChanged
            // declares its own local str.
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

                 // The time to first fix arrives in milliseconds. For example, 2345 is written as
                 // 2.345 sec.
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
                    // sType has seven entries, so any constellation type outside 0..6 is shown as
                    // UNKNOWN instead of indexing out of range.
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

                // A row per satellite is produced only when bWriteSatellites is set. Each row is
                // written to the file only if bGpsWriteFlag also allows it.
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
                        // Padding one-digit svid, Cn0 and elevation values, and azimuths below 100
                        // and 10, keeps the columns of each satellite row aligned in the file.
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

    private Location getGpsLocation() {

        Location location = null;

            // getLastKnownLocation needs fine location permission. Without it this returns null,
            // and every caller checks for null before using the location.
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
                    // A LAC or CID that is zero or negative counts as unknown. The break comes
                    // before SSID is set, so no hex id or sector text is added.
                    if (LAC <= 0 || CID <= 0) {
                        if (DBG) Log.w(TAG, "GSM: " + nMCC + ":" + nMNC + " " + LAC + ":" + CID);
                        sb.append("N/A");
                        break;
                    } else {
                        // MCC and MNC start at -1, and the prefix is shown only when both are
                        // known.
                        if (nMCC > 0 && nMNC > 0) {
                            sb.append(nMCC); sb.append(":"); sb.append(nMNC); sb.append(" ");
                        }
                        sb.append(LAC); sb.append(":"); sb.append(CID);
                        SSID = CID;
                        // Integer.MAX_VALUE is the value Android reports for an unavailable cell
                        // field, so PSC is shown only when it is a real non-negative value.
                        if (PSC >= 0 && PSC != Integer.MAX_VALUE) {
                            sb.append(":"); sb.append(PSC);
                        }
                    }
                    break;
                case PHONE_TYPE_CDMA:
                    sb.append("CDMA ");

                    // Any SID, NID or BID that is zero or negative counts as unknown. The break
                    // leaves SSID at -1.
                    if (SID <= 0 || NID <= 0 || BID <= 0) {
                        if (DBG) Log.w(TAG, "CDMA: " + SID + ":" + NID + ":" + BID );
                        sb.append("N/A");
                        break;
                    } else {
                        sb.append(SID); sb.append(":"); sb.append(NID); sb.append(":"); sb.append(BID);
                        // A BID below 1000 gets a trailing blank to keep the line length closer to
                        // that of four-digit ids.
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

            if (SSID != -1) {
                String hexSSID = Integer.toHexString(SSID).toUpperCase(Locale.US);
                // Only one zero is added when the hex text is shorter than four digits, so 0x1A3
                // prints as 0x01A3 and 0xF prints as 0x0F.
                if (hexSSID.length() < 4 ) hexSSID = "0x0" + hexSSID;
                else hexSSID = "0x" + hexSSID;

                sb.append(" (");
                sb.append(hexSSID);
                sb.append(") ");

                // sectorDigit indexes compass and must be 0..3. Values outside that range show two
                // blanks of the same width.
                if (sectorDigit >= 0 && sectorDigit <= 3) {
                    sb.append(compass[sectorDigit]);
                } else sb.append("  ");
                sb.append(" ");
                if (passingSense >= -1 && passingSense <= 1) {
                    // passingSense of -1, 0 or 1 is shifted to index 0..2 and shows R, blank or L.
                    // Any other value shows one blank, so the line keeps its width.
                    sb.append(passing[passingSense+1]);
                } else sb.append(" ");
            }

            str1Saved = sb.toString();
        } else {
            // When not logging, the last built text is reused, so only the row count and spinner
            // update.
            sb.append(str1Saved);
        }

        sb.append(" ("); sb.append(cell_row_count); sb.append(")");
        // The mask keeps the index in 0..3 even after cCount overflows and turns negative, so each
        // call shows the next of the four spinner frames.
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

        // ASU 99 means the strength is unknown and maps to -120 dBm. Otherwise dBm is -113 + 2 *
        // ASU, so ASU 10 gives -93 and ASU 31 gives -51.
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
                // GSM signal 99 means unknown. N/A is shown only when the bit error rate is also
                // 99 or 0.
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

                // N/A is shown only when both dBm and Ec/Io are at or below their floor values.
                if ((cdmaDbm <= -120) && (cdmaEcio <= -160)) {
                    sb.append("N/A");
                } else {
                       sb.append("dBm ");
                       // A one-space pad for values above -100 aligns two-digit readings such as
                       // -95 with three-digit ones such as -105.
                       if (cdmaDbm > -100) sb.append(" ");
                       sb.append(cdmaDbm);
                       sb.append(" EcIo ");
                       // cdmaEcio holds tenths of a dB, so -75 shows as -7.5.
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

        // The order sets precedence: LTE, then WCDMA, then GSM (which needs both ARFCN and BSIC),
        // then EVDO. The first available one wins.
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
            // A non-negative SNR gets a space where a minus sign would be, so the columns line up.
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

        // The extra blanks for GPS and WiFi providers align the coordinates that follow the
        // provider name.
        if (bGpsFlag) sb.append("  ");
        else if (bWiFiFlag) sb.append(" ");

        sb.append(" ");
        sb.append(mLatFormat.format(dLatitude));
        sb.append(" ");
        sb.append(mLonFormat.format(dLongitude));

        // Altitude starts at -1.0, so a negative value means none was set. Altitude is shown only
        // for GPS or fused fixes.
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
            // The cast truncates, so an accuracy of 9.8 shows as "  9", padded to three places.
            int iAccuracy = (int) mAccuracy;

           sb.append("acc ");
            if (iAccuracy < 10) sb.append("  ");
            else if (iAccuracy < 100) sb.append(" ");
            sb.append(iAccuracy);

            if (bGpsFlag || bFusedFlag) {
                sb.append(" vel ");
                sb.append(mSpeedFormat.format(mSpeed));

                // The bearing starts at -1.0 and is truncated, so an unset bearing shows as "
                // -1".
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

}
