package com.example.myandroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CellTracker extends FragmentActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static boolean DBG = false;

    private static int versionClickCount = 0;

    /**
     * Static, so these settings outlive a recreated activity for as long as the process lives.
     */
    private static boolean bCellWriteFlag = true;
    private static boolean bGpsWriteFlag = true;
    private static boolean bSoundFlag = false;
    private static boolean bDebugFlag = false;

    /**
     * Both start at 0; recenterPoint treats (0, 0) as no position.
     */
    private static double dLatitude = 0;
    private static double dLongitude = 0;

    public static File fCellDir = null;
    public static File fGpsDir = null;

    private ActionBar actionBar;
    Menu menuHandler;

    private String outCellFilename;
    private String outGpsFilename;

    private boolean bCenterView = true;

    private GoogleMap gMap = null;

    private TextView txtMessage1 = null;
    private TextView txtMessage2 = null;
    private TextView txtMessage3 = null;
    private TextView txtMessage4 = null;
    private TextView txtMessage5 = null;
    private TextView txtMessage6 = null;
    private TextView txtMessage7 = null;
    private TextView txtMessage8 = null;
    private TextView txtMessage9 = null;
    private TextView txtMessage10 = null;
    private TextView txtMessage11 = null;

    private TelephonyManager mTelephonyManager = null;

    private Reason lastReason = Reason.NOREASON;

    private LocationManager mLocationManager = null;
    private boolean bLocationManagerEnabled = false;

    private boolean bSatellite = false;
    private boolean bTerrain = false;
    private boolean bLargeStep = false;
    private boolean bLongTime = false;

    private FileOutputStream dataCellOut = null;    // output file
    private FileOutputStream dataGpsOut = null;    // output file
    private FileOutputStream dataCrashOut = null;    // output file

    private int cell_row_id = 0;
    private int cell_row_count = 0;
    private int gps_row_id = 0;
    private int gps_row_count = 0;

    private boolean bCellWriteBusy = false;
    private boolean bGpsWriteBusy = false;

    private Handler mHandler = null;

    private ToneGenerator toneG = null;

    private Method mGetNetworkTypeName = null;
    private Method mGetNetworkClass = null;

    // runnables

    Runnable legalRunnable = () -> showLegalNotice();
    /**
     * Posted by exitApp after its delay, so the exit toast is visible before the process ends.
     */
    private Runnable exitRunnable = () -> {
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    };

    /**
     * Synchronized serialises writers across threads, but Java monitors are reentrant, so the busy
     * flag is what catches a nested call on the same thread. A TOUCH row straight after another
     * TOUCH row is dropped yet still reported as success. lastReason changes only after a
     * successful write.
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

                    // A failed write leaves dataCellOut null, and closeCellFile is still called to
                    // release the file.
                    if (!writeCellString(rowText)) {
                        closeCellFile();
                    } else {

                        cell_row_id++;
                        cell_row_count++;
                        // Once a file has taken more than 3333 rows, the 3334th write closes it
                        // and setupCellFile starts a new one, so no single file grows without
                        // limit.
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

    private boolean writeCellString(String rowText) {
        String TAG = "writeCellString";

        boolean bReturn = false;

        if (dataCellOut != null) {
            // getBytes uses the platform default charset.
            byte[] b = rowText.getBytes();
            try {
                dataCellOut.write(b, 0, b.length);
                bReturn = true;
            } catch (IOException ex) {
                Log.e(TAG, "File write failed", ex);
                // Dropping the stream means every later write returns false without touching the
                // file.
                dataCellOut = null;
            }
        }
        return bReturn;
    }

    private boolean writeCrashString(String rowText) {
        String TAG = "writeCrashString";

        boolean bReturn = false;

        // The row always goes to the log, even when there is no crash file to write it to.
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
     * Same guard and rotation rules as writeCellRow. Here the limit is more than 6666 rows, and
     * there is no check for consecutive duplicate rows.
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
     * Sound plays only when sound is enabled and nSound is positive, so 0 or -1 gives a silent
     * toast.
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
        // Read fresh each time the menu opens, because airplane mode can change outside the app.
        menu.findItem(R.id.menuAirplane).setChecked(isAirplaneModeOn(this));
        // Hide or show the DEBUG menu item depending on flag
        menu.findItem(R.id.menuDebug).setChecked(bDebugFlag);
        // The debug item is shown only while DBG is on.
        menu.findItem(R.id.menuDebug).setVisible(DBG);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * The SAVE row is written before the close so that it lands in the file being saved. Each file
     * is reopened afterwards so logging carries on into a fresh one.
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

    public void onMenuVersion(MenuItem mi) {
        // Handle menu item selection
        if (DBG) Log.w("onMenuVersion", "Version " + mi);
        // From the fourth tap onward, every tap flips DBG and the visibility of the debug menu
        // item.
        if (versionClickCount++ >= 3) {
            DBG = ! DBG;
            menuHandler.findItem(R.id.menuDebug).setVisible(DBG);
        }
        makeToast(versionInfo(), Toast.LENGTH_LONG, -1);
    }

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
     * A position of (0, 0) is taken to mean no fix yet, which matches the initial coordinate
     * values, so the camera is left where it is.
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

    public void onMenuSound (MenuItem mi) {
        // Handle menu item selection
        bSoundFlag = ! mi.isChecked();
        mi.setChecked(bSoundFlag);
        // The tone generator is created once, on first enable, and kept when sound is turned off.
        if (bSoundFlag) {
            if (toneG == null)
                toneG = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        }
    }

    public void onMenuDebug (MenuItem mi) {
        // Handle menu item selection
        bDebugFlag = ! mi.isChecked();
        mi.setChecked(bDebugFlag);
        testLambda();
    }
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
     * Fetching the licence text can be slow, so the toast is shown first and the dialog is built a
     * second later on the main thread.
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
     * Settings.Global returns the default 0 when the key is absent, which reads as off.
     */
    private static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private String versionInfo() {
        return "Version 2.3.483 (483)  (release)" + ((DBG) ? " (DBG)" : "");
    }

    /**
     * A non-null reason shows a toast and waits 10 seconds before exiting so the message can be
     * read. A null reason exits at once. Files are closed and state saved first because
     * Runtime.exit ends the process without the usual activity lifecycle callbacks.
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
     * Existing updates are removed first so the new interval and distance take effect when the
     * request is re-registered. The interval is 5000 or 20000 ms and the distance 20 or 100 m.
     * Both the GPS and network providers feed the same listener.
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

            // Still true here only if the earlier removal went through.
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
                // Unlisted phone types keep their raw value in the text.
                modePhoneType = "Unknown PhoneType " + mPhoneType;
        }
        return modePhoneType;
    }

    /**
     * Returns the text after the last period, e.g. "a.b.C" gives "C". If there is no period, or
     * nothing follows the last one, the input comes back unchanged.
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
                // Unlisted statuses keep their raw value in the text.
                modeProviderStatus = "unknown " + mProviderStatus;
        }
        return modeProviderStatus;
    }

    private String decodeNetworkType(int mNetworkType) {
        String TAG = "decodeNetworkType";

        String modeNetworkType;

        // If the hidden method could not be looked up, or the call throws, the result is
        // "unknown".
        if (mGetNetworkTypeName != null) {
            try {
                modeNetworkType = (String) mGetNetworkTypeName.invoke(mTelephonyManager, mNetworkType);

                // shorten, if CDMA
                if (modeNetworkType.startsWith("CDMA - ")) {
                    // The prefix "CDMA - " is 7 characters, so "CDMA - 1xRTT" becomes "1xRTT".
                    modeNetworkType = modeNetworkType.substring(7);
                }

                // shorten, if EvDo
                if (modeNetworkType.startsWith("EvDo rev. ")) {
                    // The prefix "EvDo rev. " is 10 characters, so "EvDo rev. A" becomes "EvDo A".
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
        // Codes that match no case produce "unknown" followed by the raw value, e.g. "unknown
        // (7)".
        return stateString + " (" + data + ")";
    }

    /**
     * NETWORK_TYPE_UNKNOWN is replaced by the current type from mTelephonyManager, so
     * mTelephonyManager must be set before any of the isNG checks run.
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
    private int decodeNetworkClass(int mNetworkType) {
        String TAG = "decodeNetworkClass";

        int modeNetworkClass;

        if (mGetNetworkClass != null) {
            try {
                // The reflected class value is returned one higher than the hidden method gives.
                // If reflection is unavailable or fails, the fallback below returns 0, 2, 3 or 4
                // directly.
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
     * Returns null when MNC/SID, LAC/NID and CID/BID are all zero; the MCC alone does not count.
     * Any phone type other than GSM, CDMA and 4 yields "error".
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

                // Phone type value 4 is handled as LTE and formatted like GSM.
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

}
