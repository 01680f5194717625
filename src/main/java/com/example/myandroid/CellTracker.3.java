package com.example.myandroid;
import android.app.ActionBar;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CellTracker
        extends FragmentActivity
        implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private ActionBar actionBar;
    private boolean bCenterView = true;
    private GoogleMap gMap = null;
    public static File fExternalStorage = null;
    /**
     * True while a fetch is queued on mHandler.
     */
    private boolean bWaitingCellInfos = false;
    private TelephonyManager mTelephonyManager = null;
    private boolean bGooglePlayFlag = false;
    /**
     * Time of the last dimming long press in ms, or 0 when there is none.
     */
    private long mLongClickTime = 0;
    /**
     * Event time of the previous touch of any kind.
     */
    private long mTouchTime = 0;
    private Handler mHandler = null;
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
    private Method mGetLteCellId = null;
    private Method mGetLteTac = null;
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
     * These option objects are reused by each redraw; only the Marker and Circle handles change.
     */
    MarkerOptions markerA = new MarkerOptions();
    Marker markA = null;
    MarkerOptions markerB = new MarkerOptions();
    Marker markB = null;
    CircleOptions markerC = new CircleOptions();
    Circle markC = null;
    /**
     * Looks up hidden or private telephony members once and caches them. Each class has its own
     * try block, so one missing member leaves the other classes' lookups in place. Within a block,
     * members found before the failure stay set and the rest stay null, so every user must check
     * for null. The version checks skip members that platform level cannot have.
     */
    private void getByReflection(boolean bVerboseMark) {
        String TAG = "getByReflection";
        // The found members are listed only when DBG is on.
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
            mTimeStampTypeToString = CellInfo.class.getDeclaredMethod("timeStampTypeToString", int.class); // hidden or private!
            mTimeStampTypeToString.setAccessible(true);
            if ( bVerboseMark ) { Log.v(TAG, mTimeStampTypeToString.toString()); }
        } catch (Exception ex) { Log.e(TAG, "Exception CellInfo class", ex); }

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
     * Quarter arc-seconds are 4 per second and 14400 per degree, so 1.5 degrees gives 21600. 180
     * degrees gives 2592000, and 2592000*625 = 1620000000 still fits in an int in the reverse
     * conversion.
     */
    private int decDegreesToQuartSec ( double degrees ) {
        return (int) Math.round( degrees * 4 * 3600 );
    }
    /**
     * Only one A marker exists at a time: the old one is removed and a new one is added from the
     * reused markerA options. gMap is used only inside the bGooglePlayFlag check.
     */
    private void showOverlayA( double dLat, double dLng, String title, int direction ){
        String TAG = "showOverlayA";
        if ( bGooglePlayFlag ) {
            String snippet = "(" + makeStringFromLatLong(dLat, dLng) + ")";
            LatLng currentLatLng = new LatLng( dLat, dLng );
            if ( markA != null ) { markA.remove(); }
            markA = null;
            markerA.position( currentLatLng );
            // Centers the icon on the point instead of on its bottom edge.
            markerA.anchor(0.5f, 0.5f);
            markerA.title( title );
            markerA.snippet( snippet );
            // Directions 1, 2 and 3 pick the 030, 150 and 270 icons. Any other value, including 0,
            // gets the plain one.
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
     * Works like showOverlayA, but also replaces the single accuracy circle. The accuracy is used
     * as the radius in meters.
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
            // Alpha 40 of 255 is about 16% opaque blue, so the map shows through.
            int fillColor =  Color.argb(40, 0, 0, 250);
            markerC.center( currentLatLng );
            markerC.radius( accuracy );
            markerC.strokeColor(Color.TRANSPARENT);
            markerC.fillColor( fillColor );
            markerC.clickable(true);
            markC = gMap.addCircle( markerC );
            // Set on every call. The map keeps one circle listener, so this replaces the previous
            // one.
            gMap.setOnCircleClickListener(new GoogleMap.OnCircleClickListener () {
                @Override
                public void onCircleClick(Circle circle) {
                    onClickCircle(circle);
                }
            });
        }
    }

    /**
     * Shows the circle's center and radius in meters. The view is recentered only when bCenterView
     * is set.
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

    private void setupScreenBright() {
        String TAG = "setupScreenBright";
        // This does nothing for 1000 ms after mLongClickLastListener sets mLongClickTime, so the
        // touches of the long press that dimmed the screen do not brighten it again at once. Zero
        // means no such long press is pending.
        if ((mLongClickTime <= 0) || (System.currentTimeMillis() >= mLongClickTime + 1000)) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            // Hands brightness back to the system setting; the dimmed state uses 0.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; // -1 is automatic, 0-1 is percent
            getWindow().setAttributes(lp);

            // Removing first keeps at most one dim task queued, so each counted touch restarts the
            // 60 s countdown instead of adding another.
            mHandler.removeCallbacks(screenDimTask);
            mHandler.postDelayed(screenDimTask, 60000);
            if ( DBG ) { Log.i(TAG, "Screen dimmer timer set for 60 sec"); }
        }
    } // End of setupScreenBright
    /**
     * Runs on mHandler 30 s after a counted touch or a dim.
     */
    private Runnable mGetAllCellInfos = new Runnable() {
        public void run() {
            List<CellInfo> cellInfos = mTelephonyManager.getAllCellInfo();
            processCellInfos(cellInfos, true);
            // Reset here so the next counted touch or dim can queue a new fetch 30 s later.
            bWaitingCellInfos = false;
        }
    };
    /**
     * Toggles the action bar. Returning true consumes the long click.
     */
    public boolean mLongClickFirstListener( View v ) {
        String TAG = "LongClickFirstListener";
        if ( DBG ) { Log.i(TAG, "actionBar.isShowing " + actionBar.isShowing()  ); }
        if (actionBar.isShowing()) { actionBar.hide(); }
        else { actionBar.show(); }
        return true;
    }

    /**
     * When the map has no location fix yet, this only logs. It returns true in both cases.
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

    /**
     * Posted by setupScreenBright 60 s after the last counted touch.
     */
    private Runnable screenDimTask = new Runnable() {
        public void run() {
            screenDimTaskRun();
        }
    };

    /**
     * Dims to brightness 0 but keeps FLAG_KEEP_SCREEN_ON, so the display never turns off on its
     * own.
     */
    final void screenDimTaskRun() {
        String TAG = "screenDimTaskRun";
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.screenBrightness = 0; // -1 is automatic, 0-1 is percent
        getWindow().setAttributes(lp);

        // Clearing the long-press time lets the next counted touch brighten the screen with no 1 s
        // wait.
        mLongClickTime = 0;
        if ( DBG ) { Log.i(TAG, "Screen dimmed"); }
        // A dim also schedules a cell info fetch 30 s later and asks for a location update, the
        // same as a counted touch.
        if ( bGetAllCellInfoFlag ) {
            // bWaitingCellInfos stops a second fetch from being queued while one is pending.
            // mGetAllCellInfos clears it only after processCellInfos returns.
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

    public boolean mLongClickLastListener( View v ) {
        String TAG = "mLongClickLastListener";
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.screenBrightness = 0; // -1 is automatic, 0-1 is percent
        getWindow().setAttributes(lp);
        // Cancelling the pending dim stops it from running later, which would reset mLongClickTime
        // to 0 inside the 1 s window and queue a cell info fetch.
        mHandler.removeCallbacks( screenDimTask );
        // This starts the 1 s window in which setupScreenBright does nothing.
        mLongClickTime = System.currentTimeMillis();
        if ( DBG ) { Log.i(TAG, "Screen Dimmed"); }
        return true;
    }
    /**
     * Static switches. DBG turns on extra logging; the others enable row writing on touch, timed
     * cell info fetches and location update requests.
     */
    private static boolean DBG = false;
    private FileOutputStream dataCellOut = null;
    private static boolean bCellWriteFlag = true;
    private static boolean bGetAllCellInfoFlag = true;
    private static boolean bRequestUpdateFlag = true;

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        String TAG = "dispatchTouchEvent";
        float x = ev.getX();
        float y = ev.getY();
        long mTime = ev.getEventTime();
        // Only the first touch after a pause of more than 1000 ms of event time counts. mTouchTime
        // is updated on every event below, so a long drag or a run of taps less than a second
        // apart triggers this block just once, at its start.
        if ( (mTouchTime == 0) || (mTime > mTouchTime + 1000) ) {
            if ( DBG ) { Log.v(TAG, "touch at x " + x + " y " + y + " t " + mTime); }
            // A row is written only when writing is enabled and the output stream is open.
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
        // This must run for every event, not only the counted ones. Otherwise the 1 s pause test
        // above would measure from the last counted touch instead of the last touch.
        mTouchTime = mTime;
        // The event is always passed on, so the throttling never blocks normal view handling.
        return super.dispatchTouchEvent(ev);
    }
    /**
     * kk is the hour from 1 to 24, so midnight prints as 24. This form has no separators.
     */
    private String makeStringFromTime() { long mTime = System.currentTimeMillis(); String fStrng = "yyyyMMdd_kkmmss"; SimpleDateFormat formatter = new SimpleDateFormat (fStrng, Locale.getDefault()); return formatter.format(mTime); }
    /**
     * Same clock with milliseconds, for a given epoch time in ms.
     */
    private String makeStringFromTime( long mTime ) { String fStrng = "yyyy-MM-dd kk:mm:ss.SSS"; SimpleDateFormat formatter = new SimpleDateFormat (fStrng, Locale.getDefault()); return formatter.format(mTime); }
    /**
     * Caches the external storage root in a static field on the first call. Returns null when the
     * folder cannot be made or the path is not a directory, so callers must check.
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

        // Checked even after a failed mkdirs, so a folder made in the meantime is still accepted
        // and a plain file with that name is rejected.
        if ( !fDir.isDirectory() ) {
            Log.e(TAG, dirName + " is not a directory");
            fDir = null;
        }
        return( fDir );
    }
}
