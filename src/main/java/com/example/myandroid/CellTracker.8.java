package com.example.myandroid;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.util.Log;
import android.util.Pair;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Iterator;

/**
 * Collects serving-cell signal metrics and base-station coordinates and logs GPS status events.
 * GPS rows go to dataGpsOut only when it is open and bGpsWriteFlag is set.
 */
public class CellTracker extends FragmentActivity implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    private static boolean DBG = false;
    private static boolean bGpsWriteFlag = true;
    private static boolean bWriteSatellites = false;
    private static double dLatitude = 0.0;
    private static double dLongitude = 0.0;

    private boolean bBaseCoordinateFixed;
    private boolean bBaseCoordinateFlag;
    private boolean bBaseCoordinateOracle;
    private double bsLatitude;
    private double bsLongitude;

    private int nBaseStations = -1;
    private BaseStation.BaseStations baseStations = null;
    private int SID = 0;
    private int NID = 0;
    private int BID = 0;

    private int gsmSignalStrength = 0;  // used for Gsm and Wcdma
    private int gsmBitErrorRate = 0;
    private int gsmTimingAdvance = 0;

    /**
     * For LTE, -1 means "not read yet" or "unavailable", and 99 is the unavailable signal strength
     * after normalisation.
     */
    private int mSignalStrength = -1;
    private int mRSRP = -1;
    private int mRSRQ = -1;
    private int mRSSNR = -1;
    private int mCQI = -1;
    private int mLteTimingAdvance = -1;

    private LocationManager mLocationManager = null;

    private FileOutputStream dataGpsOut = null;

    private int xSatellites = 0;
    private int nSatellites = 0;
    private int xSatellitesOld = 0;
    private int nSatellitesOld = 0;

    /**
     * This gives five decimals, for example 12.3456789 is written as "12.34568".
     */
    DecimalFormat mLatFormat = new DecimalFormat("##0.00000");
    DecimalFormat mLonFormat = new DecimalFormat("##0.00000");

    private Method mGetTimeStampType = null;
    private Method mTimeStampTypeToString = null;

    private Method mGetLteSS = null;
    private Method mGetLteRsrp = null;
    private Method mGetLteRsrq = null;
    private Method mGetLteRssnr = null;
    private Method mGetLteCqi = null;

    private Method mGetTdScdmaDbm = null;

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

    private String getTimeStampType(CellInfo cellInfo)
    {
        final String TAG = "getTimeStampType";
        String szTimeStampType = null;

        try
        {
            // Any failure, including unset Method fields, is caught and gives null.
            final int mTimeStampType = (Integer)mGetTimeStampType.invoke(cellInfo);
            szTimeStampType = (String)mTimeStampTypeToString.invoke(cellInfo, mTimeStampType);
        }
        catch (Exception eMethod)
        {
            Log.e (TAG, "Exception", eMethod);
        }

        return szTimeStampType;
    }

    void convertLatLong(int bsLatRaw, int bsLonRaw)
    {
        final String TAG = "convertLatLong";

        // All three flags are cleared first so a failed or skipped branch never leaves a result
        // from an earlier call marked as valid.
        bBaseCoordinateFixed = false;
        bBaseCoordinateOracle = false;
        bBaseCoordinateFlag = false;

        // ±1,296,000 quarter seconds is ±90 degrees (90 × 3600 × 4) and ±2,592,000 is ±180
        // degrees, so this accepts only values already in quarter-second form. A raw 0 latitude
        // with an in-range longitude is taken here as a real coordinate.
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
            Pair<Double, Double> bsCoords = baseStations.findCoordinates(SID, NID, BID);
            bsLatitude = bsCoords.first;
            bsLongitude = bsCoords.second;
            // bsLatitude and bsLongitude are overwritten even when the lookup gives zeros, but a
            // 0.0 in either one leaves the flags false.
            if (bsLatitude != 0.0 && bsLongitude != 0.0)
            {
                bBaseCoordinateOracle = true;
                bBaseCoordinateFlag = true;
            }
        }
    }

    void extractSignalStrengthLteSS(SignalStrength signalStrength)
    {
        final String TAG = "extractSigStrLteSS";

        try // special attempt for LTE provider
        {
            // Each getter is optional, and a null one leaves the previous reading in place. An
            // exception stops the remaining reads, and values already read are kept.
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

        // Integer.MAX_VALUE and 99 both mean "no reading", so the range checks only apply to real
        // values and only log under DBG.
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

        // Normalised after the checks: an unavailable or zero signal strength becomes 99, and any
        // other unavailable metric becomes -1, which is also its initial value.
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

    void extractSignalStrengthLte(CellSignalStrengthLte cellSignalStrengthLte)
    {
        final String TAG = "extractSigStrLte";

        try
        {
            // This follows the same rules as extractSignalStrengthLteSS but reads fields directly
            // from the per-cell object, and it also covers timing advance.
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

    void extractSignalStrengthGsm(CellSignalStrengthGsm cellSignalStrengthGsm)
    {
        final String TAG = "extractSigStrGsm";

        try
        {
            // These values are stored raw with no MAX_VALUE normalisation. gsmSignalStrength and
            // gsmBitErrorRate are shared with WCDMA, so whichever extractor ran last wins.
            if (fGsmSignalStrength != null)
                gsmSignalStrength = (Integer) fGsmSignalStrength.get(cellSignalStrengthGsm);
            if (fGsmBitErrorRate != null)
                gsmBitErrorRate = (Integer) fGsmBitErrorRate.get(cellSignalStrengthGsm);
            if (fGsmTimingAdvance != null)
            {
                gsmTimingAdvance = (Integer) fGsmTimingAdvance.get(cellSignalStrengthGsm);

                // This logs at error level whenever a timing advance is present, whether or not
                // DBG is set.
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

        // Without fine-location permission gpsStatus stays null, and then FIRST_FIX and
        // SATELLITE_STATUS events produce no output and leave the counts unchanged.
        if (checkMyPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            gpsStatus = mLocationManager.getGpsStatus(null);
        }

        final Location location = getGpsLocation();              // get last GPS location

        switch (event)
        {
            case GpsStatus.GPS_EVENT_STARTED:
                // Counts are cleared on start and stop so the next status change compares against
                // zero.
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
                    final int iFirstFixTime = gpsStatus.getTimeToFirstFix();
                    str = "GPS SL " + makeStringFromTime(mTime) + " ";
                    if (location != null)
                    {
                        str += location.getLatitude() + ", " + location.getLongitude() + " ";
                    }
                    // getTimeToFirstFix is in milliseconds, so 2500 is written as "2.5 sec".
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

                    // nSatellites is every satellite reported, and xSatellites is only those used
                    // in the fix.
                    nSatellites = nSat;
                    xSatellites = nUsedInFix;     // number used in fix
                    str = "GPS SL " + makeStringFromTime(mTime) + " ";
                    if (location != null)
                    {
                        str += location.getLatitude() + ", " + location.getLongitude() + " ";
                    }
                    str += "List of " + nSatellites + " satellites (" + nUsedInFix + " used in fix):";

                    // This summary is always logged, unlike the STARTED, STOPPED and FIRST_FIX
                    // lines, which only log under DBG.
                    Log.v(TAG, str + " " + SL);
                    if (bGpsWriteFlag && dataGpsOut != null)
                    {
                        writeGpsRow(str + "\n");
                    }

                    if (bWriteSatellites && dataGpsOut != null) {
                        // Per-satellite rows need a fresh iterator because the first one was used
                        // up by the counting loop.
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
                            // The padding keeps one- and two-digit PRNs aligned in the file.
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
                            // Both azimuth checks can add spaces. Below 10 adds four, 10 to below
                            // 100 adds three, and 100 or more adds none.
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
}
