package com.example.myandroid;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class CellTracker extends FragmentActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static boolean DBG = false;
    private static boolean bWritePermissionGranted = false;
    private static boolean bCellWriteFlag = true;

    /**
     * These static fields are shared by all instances. Once a directory resolves it is cached and
     * reused by later setup calls.
     */
    public static File fExternalStorage = null;
    public static File fAppDir = null;
    public static File fCellDir = null;
    public static File fGpsDir = null;
    public static File fCrashDir = null;

    private static final String[] compass = {"  ", "SW", "NW", "E "};

    private double bsLatitude;
    private double bsLongitude;
    private File cellFile;
    private File gpsFile;
    private File crashFile;
    double dMmapLatitude;
    double dMmapLongitude;
    int mmapAccuracy;
    private String outCellFilename;
    private String outGpsFilename;
    private String outCrashFilename;

    private TelephonyManager mTelephonyManager = null;
    private int mPhoneType = TelephonyManager.PHONE_TYPE_NONE;
    private int mCellConnectionType = TelephonyManager.PHONE_TYPE_NONE;
    private String mNetworkCountryCode = "";
    private String mNetworkOperator = "";
    private String mNetworkOperatorName = "";
    /**
     * These stay -1 until parseOperator stores a value, and it stores -1 again when the operator
     * string is too short.
     */
    private int nMCC = -1;
    private int nMNC = -1;
    private int sMCC = -1;
    private int sMNC = -1;
    private boolean bPhoneGsmFlag = false;
    private boolean bIsLte = false;
    private int SID = 0;
    private int NID = 0;
    private int BID = 0;
    private int LAC = 0;
    private int CID = 0;
    private String localIP = null;

    private ConnectivityManager mConnectivityManager = null;
    private int mMCC = -1;
    private int mMNC = -1;
    private int TAC = 0;
    private int CI = 0;
    private int mSignalStrength = -1;
    private int mRSRP = -1;
    private int mRSRQ = -1;
    private int mRSSNR = -1;
    private int mCQI = -1;
    private int mNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

    private LocationManager mLocationManager = null;
    private FileOutputStream dataCellOut = null;
    private FileOutputStream dataGpsOut = null;
    private FileOutputStream dataCrashOut = null;
    private int cell_row_count = 0;
    private int gps_row_count = 0;

    private Method mGetCurrentPhoneType = null;
    Marker markA = null;
    Marker markB = null;
    Circle markC = null;

    private static File makeSubDir(String subDirName)
    {
        String TAG = "makeSubDir";
        File fDir = null;
        if (null == fAppDir) fAppDir = makeAppDir();
        if (null != fAppDir) {
            // The path is built from fExternalStorage, not from fAppDir. fExternalStorage must
            // therefore be non-null whenever fAppDir is.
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
            // This is checked even after a failed mkdirs. A path that already exists as a plain
            // file yields null here, and so does a directory that another caller created first.
            if (!fDir.isDirectory()) {
                Log.e(TAG, dirName + " is not a directory");
                fDir = null;
            }
        }
        return fDir;
    }

    private boolean setupCrashFile(String sCrashFilename)
    {
        String TAG = "setupCrashFile";
        boolean bStatus = false;
        // Returns false when write permission is missing or a crash stream is already open. A
        // second call never replaces an open stream.
        if (bWritePermissionGranted && dataCrashOut == null) {
            outCrashFilename = sCrashFilename + "_" + makeStringFromTime() + ".txt";
            if (DBG) Log.w(TAG, "Will write to " + outCrashFilename);
            // The directory is resolved once and cached in a static field. Later calls reuse it
            // even if sCrashFilename differs, because the same argument names both the subfolder
            // and the file prefix.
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
                // The row counter restarts for each new file, so the count logged on close covers
                // only that file.
                cell_row_count = 0;
                if (bCellWriteFlag && dataCellOut != null) {
                    str = makeCellHeadline();
                    // If the header cannot be written, the file is closed (and still sent to the
                    // media scanner) and setup reports failure. When bCellWriteFlag is false, the
                    // file is opened with no header at all.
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

    private boolean closeCellFile()
    {
        // Returns false when no file is open, so calling this twice is harmless.
        boolean bStatus = false;
        String TAG = "closeCellFile";
        if (dataCellOut != null) {
            try {
                dataCellOut.close();
                if (DBG) Log.d(TAG, "Closed: " + fCellDir
                        + File.separator + outCellFilename + " with " + cell_row_count + " rows");
            } catch (IOException e) {
                // The stream reference is cleared even when close fails, so a later setup call can
                // open a new file. The media scan runs only after a successful close.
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

    public void makeFileDiscoverable(File file)
    {
        String TAG = "makeFileDiscoverable";
        Uri contentUri = Uri.fromFile(file);
        if (DBG) Log.i(TAG, "contentUri " + contentUri);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    private void setupManagers()
    {
        // Each manager is fetched only once, so repeated calls are cheap and keep the same
        // instances.
        if (null == mTelephonyManager)
            mTelephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

        if (null == mConnectivityManager)
            mConnectivityManager =
                    (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null == mLocationManager)
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

public float earthDistance(double startLat, double startLng, double endLat, double endLng)
{
    float[] results = new float[1];
    // The result is in metres on the WGS84 ellipsoid.
    Location.distanceBetween(startLat, startLng, endLat, endLng, results);
    return results[0];
}

public String earthDirection(double startLat, double startLng, double endLat, double endLng) {
    // This local array shadows the class field of the same name, so the lookup below uses these
    // nine entries only.
    final String[] compass = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
    // The array needs two slots: distanceBetween writes the distance to [0] and the initial
    // bearing to [1].
    float[] results = new float[2];
    Location.distanceBetween(startLat, startLng, endLat, endLng, results);
    float azimuth = results[1];
    // distanceBetween reports the initial bearing in -180..180 degrees. Adding 360 to negatives
    // brings it into 0..360, so -100 becomes 260.
    if (azimuth < 0) {
        azimuth += 360;
    }
    // Maps the bearing onto eight 45-degree sectors centred on each point. The +22.5 shifts the
    // boundaries, so 350 gives (350+22.5)/45 = 8.27, index 8, and 260 gives 6.27, index 6 "W". The
    // index runs 0..8, which is why "N" appears twice in the array.
    int indx = (int) ((azimuth + 22.5) / 45);
    return compass[indx];
}

    private void showBaseOnMap(boolean known, int direction, String ID)
    {
        // When the position is unknown, the overlay is removed instead of being left at an old
        // spot.
        if (known) {
            showOverlayA(bsLatitude, bsLongitude, ID, direction);
        } else {
            removeOverlayA();
        }
    }

    private void showMmapOnMap(boolean known, int direction, String ID)
    {
        if (known) {
            showOverlayB(dMmapLatitude, dMmapLongitude, ID, direction, mmapAccuracy);
        } else {
            removeOverlayB();
        }
    }

    private String makeID(int phoneType)
    {
        String TAG = "makeID";
        String str = null;
    // Returns null when every identifier for the type is zero, or when the type matches no case.
    // Callers must handle a null ID.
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

    /**
     * Clears both the marker and its accuracy circle, so neither is left behind alone.
     */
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
        // The diagonal is in inches: pixels divided by dpi per axis. For 1080 x 1920 at 432 dpi,
        // that is 2.5 by 4.44, giving a diagonal of about 5.10. It is computed on every call but
        // only logged when DBG is set.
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
            // When the reflected method is available, its result replaces the getPhoneType()
            // value. Any failure, including a non-Integer result, leaves the plain getPhoneType()
            // value in place.
            if (mGetCurrentPhoneType != null) {
                try {
                    mPhoneType = (Integer) mGetCurrentPhoneType.invoke(mTelephonyManager);
                    if (DBG) Log.i(TAG, "CurrentPhoneType " + decodePhoneType(mPhoneType));
                } catch (Exception e) {
                    if (DBG) Log.e(TAG, "CurrentPhoneType", e);
                }
            }
            // mCellConnectionType starts as a copy of the phone type.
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
        // Unlike the neighbouring methods, this has no null check. setupManagers must have
        // produced mTelephonyManager first.
        mNetworkCountryCode = mTelephonyManager.getNetworkCountryIso();
        mNetworkOperator = mTelephonyManager.getNetworkOperator();
        mNetworkOperatorName = mTelephonyManager.getNetworkOperatorName();
        // Shows a toast only for this exact operator name text.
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
        // Outside LTE, the LTE signal metrics are reset to -1 and the two display lines are
        // redrawn, so no stale LTE readings remain. This method sets bIsLte but never clears it.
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

    private int parseOperator(String operator, boolean simFlag)
    {
        String TAG = "parseOperator";
        int MCC = -1;
        int MNC = -1;
        int n = operator.length();

        // An empty string returns -1 and leaves the stored SIM or network codes untouched. Every
        // other length overwrites them, possibly with -1. A null operator throws
        // NullPointerException at length().
        if (n == 0) {
            if (DBG) Log.e(TAG, "operator " + operator + " string " + n + " length");
            return -1;
        } else {
            // The first three characters are the MCC and the rest are the MNC. "310260" gives 310
            // and 260, and "23415" gives 234 and 15. With one or two characters both stay -1. If
            // the MNC part is not numeric, the MCC is kept and the MNC stays -1.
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
        // simFlag selects which pair is overwritten: sMCC/sMNC for the SIM, nMCC/nMNC for the
        // registered network.
        if (simFlag) {
            sMCC = MCC;
            sMNC = MNC;
        } else {
            nMCC = MCC;
            nMNC = MNC;
        }
        return 0;
    }

    private void getNetworkingInfo()
    {
        String TAG = "getNetworkingInfo";
        NetworkInfo netInfo;
        String sTemp;

        if (mConnectivityManager != null) {
            // Nothing here changes state. Both branches only log, and only when DBG is set. API 21
            // and later enumerate every network; older releases query mobile, Wi-Fi and the active
            // network one by one.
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

    private String extractNetType(NetworkInfo netInfo, boolean bVerboseFlag)
    {
        // A null NetworkInfo yields "no connection" instead of throwing.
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
        // The verbose form adds optional fields only when they are present.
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
        // The local IP is logged at info level whatever DBG is. getCurrentIP is called even when
        // no local IP was found.
        if (localIP != null) Log.i(TAG, "Local IP " + localIP);
        if (localIP != null) showLine8();
        getCurrentIP();
    }
}
