package com.example.myandroid;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Activity that follows the serving cell and the device position. On resume it loads the base
 * station coordinates, subscribes to telephony, location and broadcast events, and opens the
 * optional cell and GPS log files. On pause it undoes the subscriptions and saves the view and
 * logging settings to preferences.
 */
@SuppressWarnings("MagicNumber")
public class CellTracker extends FragmentActivity
  implements OnMapReadyCallback,
             GoogleApiClient.ConnectionCallbacks,
             GoogleApiClient
               .OnConnectionFailedListener
{
// private static variables
  private static String baseFileName = "base_station_coordinates.csv" ;                                                                                                                     // base station coordinates file

  private static boolean DBG = false ;                                                                                                                                                      // configurable

  /**
   * These fields are static, so they are shared by every instance in the process and outlive a
   * recreated activity. That includes the last known latitude and longitude.
   */
  private static boolean bNewLocationFlag = true ;                                                                                                                                          // request google location data
  private static boolean bFineLocationPermissionGranted = false ;                                                                                                                           // permission to get google location data
  private static boolean bWritePermissionGranted = false ;                                                                                                                                  // permission to write log files
  private static boolean bCellWriteFlag = true ;                                                                                                                                            // write cell data to file
  private static boolean bGpsWriteFlag = true ;                                                                                                                                             // write gps data to file
  private static boolean bGetAllCellInfoFlag = true ;                                                                                                                                       // get information about all cells (may not be supported on the device)
  private static boolean bRequestUpdateFlag = true ;                                                                                                                                        // request cell location data be refreshed
  private static boolean bSoundFlag = false ;                                                                                                                                               // warning sound to be played when we go off grid

  private static double dLatitude  = 0.0 ;
  private static double dLongitude = 0.0 ;

// dynamic state
  private boolean bCenterView = true ;                                                                                                                                                      // centre map on current location and keep that way
  private GoogleMap gMap = null ;
  private boolean bWaitingCellInfos = false ;                                                                                                                                               // delayed task pending to get all the cell infos
  private boolean broadcastReceiverRegistered = false ;
// resources
  private SharedPreferences mPrefs = null ;
  private TelephonyManager mTelephonyManager = null ;
  private boolean bTelephonyListenerEnabled = false ;                                                                                                                                       // indicates whether mPhoneStateListener successfully added to monitor the TelephonyManager
  /**
   * -1 until the coordinates file has been read in onResume.
   */
  private int nBaseStations = - 1;
  private BaseStation.BaseStations baseStations = null ;
  private LocationManager mLocationManager = null ;
  private boolean bLocationManagerEnabled = false ;                                                                                                                                         // indicates whether both our location listeners have been successfully requested from the locationManager
  private boolean bNewLocationManagerEnabled = false ;                                                                                                                                      // indicates whether the google LocationHandler has been successfully requested
// stored state
  private float mZoom = 11.0f ;
  private boolean bSatellite = false ;
  private boolean bTerrain = false ;
  private boolean bLargeStep = false ;
  private boolean bLongTime = false ;                                                                                                                                                       // infrequent gps

  /**
   * Wall-clock milliseconds of the latest fused fix; 0 until the first one arrives.
   */
  private long  mTime = 0 ;

  private boolean bGpsListening = false ;

  private FileOutputStream dataCellOut = null ;
  private FileOutputStream dataGpsOut = null ;

  private Handler mHandler = null ;                                                                                                                                                         // used to initiate requests for all cell information in the 'all cells' list
  private ToneGenerator toneG = null ;                                                                                                                                                      // used to generate sounds when going off grid

// core
  private GoogleApiClient mGoogleApiClient = null ;
  private LocationRequest mLocationRequest = null;

  @SuppressWarnings ("FieldCanBeLocal")
  private Runnable mGetAllCellInfos = () -> {                                                                                                                                               // delayed task reference
                                               if (mTelephonyManager != null) {
                                                 List<CellInfo> l = mTelephonyManager.getAllCellInfo();
                                                 }
                                               else {
                                                 if (DBG) { Log.e ("mGetAllCellInfos", "Telephony manager is null"); }
                                                 }
          } ;

  @SuppressWarnings ("FieldCanBeLocal")
  private Runnable screenDimTask = () -> {                                                                                                                                                  // delayed task reference
          // Sets both screen and button brightness to 0 through this window's attributes only.
          // onPause removes the task so it cannot fire while paused.
          WindowManager.LayoutParams lp = getWindow().getAttributes();
          lp.buttonBrightness = 0;
          lp.screenBrightness = 0;
          getWindow().setAttributes(lp);
          } ;


  @SuppressWarnings ("FieldCanBeLocal")
  private ResultCallback<LocationSettingsResult> mSetupLocationCallback = (locationSettingsResult) -> { onLocationSettingsResult (locationSettingsResult) ; };

  @SuppressWarnings ("FieldCanBeLocal")
  private com.google.android.gms.location.LocationListener mNewLocationListener = (location) -> { onNewLocation (location) ; };

  @SuppressWarnings ("FieldCanBeLocal")
  private GpsStatus.Listener mGpsStatusListener = (event) -> {
                                                             String TAG = "onGnssStatusEvent" ;

                                                             switch (event) {
                                                               case GpsStatus.GPS_EVENT_FIRST_FIX :{

                                                                                                     break ;
                                                                                                   }
                                                               case GpsStatus.GPS_EVENT_STARTED : {
                                                                                                     break ;
                                                                                                   }
                                                               case GpsStatus.GPS_EVENT_SATELLITE_STATUS : {
                                                                                                             // Passing null makes the manager return a fresh
                                                                                                             // GpsStatus on each event instead of refilling an
                                                                                                             // existing one.
                                                                                                             @SuppressLint ("MissingPermission") GpsStatus status = mLocationManager.getGpsStatus (null);  // Get status of GPS

                                                                                                             assert status != null;
                                                                                                             int maxSatellites = status.getMaxSatellites();

                                                                                                             Iterator<GpsSatellite> it = status.getSatellites().iterator();

                                                                                                             if (DBG) { Log.w (TAG, "Event : " + event + " (max satellites: " + maxSatellites + ")") ; }

                                                                                                             while (it.hasNext()) {
                                                                                                               GpsSatellite sat = it.next();

                                                                                                               if (DBG) { Log.w (TAG, "Satellite " + sat.getPrn() + " snr " + sat.getSnr() + " used " + sat.usedInFix()) ; }
                                                                                                               }
                                                                                                             break ;
                                                                                                           }
                                                               case GpsStatus.GPS_EVENT_STOPPED: {
                                                                                                   break ;
                                                                                                 }
                                                               }
                                                             } ;

  @SuppressWarnings ("FieldCanBeLocal")
  private GnssStatus.Callback mGnssStatusCallback = null ;

  @Override
  public void onStart() {
    if (DBG) { Log.d ("onStart", "in [onStart()]...") ; }
                                                               // we disconnect / reconnect only on start/stop

    if (bNewLocationFlag) {
      // The connect call is skipped while already connected, so a repeated onStart does no harm.
      // onStop disconnects the same client, so the connection spans only the visible lifetime.
      // Nothing happens until a client has been built.
      if ((mGoogleApiClient != null) && (! mGoogleApiClient.isConnected())) {
        mGoogleApiClient.connect () ;

        }
      }

    super.onStart() ;
    }

  @Override
  public void onResume() {
    final String TAG = "onResume" ;

    if (DBG) { Log.d (TAG, "in [onResume()]...") ; }

    super.onResume() ;

    restoreState () ;
    testLambda();

    if (bSoundFlag) {                                                                                                                                                                       // we really only need a tone generator if the sound flag is set
      // Built once and kept across resumes.
      if (toneG == null) {
        toneG = new ToneGenerator (AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME) ;
        }
      }

    // Files that are already open are kept. setupLogFiles checks the permission again itself.
    if (bWritePermissionGranted) { setupLogFiles(); }

    setupScreenBright() ;

    if (bFineLocationPermissionGranted) { startUpListeners() ; }                                                                                                                            // setup handlers to listen for location change

    // Registration and unregistration are paired through broadcastReceiverRegistered. Calling
    // unregisterReceiver on a receiver that is not registered throws IllegalArgumentException, so
    // onPause checks the same flag before unregistering.
    if (! broadcastReceiverRegistered) {
      registerBroadcastReceiver();
    } else { Log.e (TAG, "broadcastReceiver already registered!") ; }

    broadcastReceiverRegistered = true ;

    // -1 means the coordinates file has not been read yet, so it is loaded once per activity
    // instance. A load that yields zero stations still counts as done and is not retried on later
    // resumes.
    if (nBaseStations < 0) {
      baseStations = new BaseStation.BaseStations (baseFileName) ;
      nBaseStations = baseStations.length() ;

      if (DBG) { Log.i (TAG, "nBaseStations " + nBaseStations) ; }

      }

    getPhoneType () ;

    getPhoneInfo() ;
    getNetworkingInfo() ;
    getRegisteredInfo () ;
    getIpInfo() ;

    if (bGetAllCellInfoFlag) {
      if (! bWaitingCellInfos) {
        mHandler.removeCallbacks (mGetAllCellInfos) ;                                                                                                                                       // remove any previous instance of getAllCellInfo
        // The cell list is fetched 2000 ms after resume rather than at once. bWaitingCellInfos
        // stops later resumes from posting again until onPause removes the task and clears the
        // flag.
        mHandler.postDelayed (mGetAllCellInfos, 2000) ;
        if (DBG) { Log.i (TAG, "Posting call to mGetAllCellInfos from " + TAG + " 2 sec") ; }

        bWaitingCellInfos = true ;
        }

      if (bRequestUpdateFlag) {
        CellLocation.requestLocationUpdate () ;                                                                                                                                             // ask for a position update
        }
      }
    }

  private void setupLogFiles() {
    if (bWritePermissionGranted) {
      if (bCellWriteFlag) {
        // Each file is opened only while its handle is null, so later resumes reuse the open
        // stream.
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

  private void startUpListeners() {
    final String TAG = "startUpListeners" ;

    int cevts ;

                                                                                                                                                                                            // listen for data connection, cell location, signal strength and cell info changes
    cevts = PhoneStateListener.LISTEN_DATA_CONNECTION_STATE ;
    // The event constants are separate bits, so one listen() call subscribes to all four events.
    cevts |= PhoneStateListener.LISTEN_CELL_LOCATION ;
    cevts |= PhoneStateListener.LISTEN_SIGNAL_STRENGTHS ;
    cevts |= PhoneStateListener.LISTEN_CELL_INFO ;

    // bTelephonyListenerEnabled stops listen() being repeated on every resume once it has
    // succeeded.
    if ((mTelephonyManager != null) && (! bTelephonyListenerEnabled)) {
      mTelephonyManager.listen (mPhoneStateListener, cevts);
      bTelephonyListenerEnabled = true ;
      }

    if (! bNewLocationFlag) {                                                                                                                                                               // plain LocationManager updates
      if ((mLocationManager != null) && (! bLocationManagerEnabled)) {
                                                                                                                                                                                            // set up the parameters we want for our new listeners
                                                                                                                                                                                            // either for 'large step' or 'long times' or both
        int t = (bLongTime) ? (20 * 1000) : (5 * 1000) ;                                                                                                                                    // milliseconds (5 sec or 20 sec)
        float d = (bLargeStep) ? 100.0f : 20.0f ;                                                                                                                                           // metres (100 or 20)

        // Both providers share one listener and the same time and distance thresholds. The enabled
        // flag is set only after both requests have been issued.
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
          // registerGnssStatusCallback exists from API 24 (N); older versions fall back to the
          // GpsStatus listener. The callback is built once and reused, so every registration
          // passes the same object.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mGnssStatusCallback == null) { setupGnssCallback() ; }

            mLocationManager.registerGnssStatusCallback (mGnssStatusCallback);
            }
          else {
            mLocationManager.addGpsStatusListener (mGpsStatusListener) ;
            }

          // A status listener is added at most once while bGpsListening is set.
          bGpsListening = true ;
          }

        }
      }
    }

  /**
   * Every action gets its own filter on the same receiver. The single unregisterReceiver call in
   * onPause removes all of them together.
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

  private void saveState() {
    final String TAG = "saveState" ;

    // Mode 0 is MODE_PRIVATE, and getPreferences gives a preference file belonging to this
    // activity.
    if (mPrefs == null) { mPrefs = getPreferences (0) ; }

    SharedPreferences.Editor ed = mPrefs.edit() ;

    // The zoom is read from the live camera when the map exists; otherwise the last stored value
    // is saved.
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
    // SharedPreferences has no double type, so coordinates are stored as float. Near a latitude of
    // 51.5 a float has a step of about 0.0000038 degrees, so 51.5073509 comes back as roughly
    // 51.50735, an error under half a metre.
    ed.putFloat ("Latitude", (float) dLatitude) ;
    ed.putFloat ("Longitude", (float) dLongitude) ;

    // apply() updates memory at once and writes to disk in the background, so saving from onPause
    // does not block.
    ed.apply() ;                                                                                                                                                                            // async

    if (DBG) { Log.w (TAG, stateSummary()) ; }

    }

  private void restoreState() {
    final String TAG = "restoreState" ;

    if (mPrefs == null) { mPrefs = getPreferences (0) ; }

    try {
      // Each read falls back to the current field value, so a missing key leaves the default or
      // the earlier value in place. A key stored with another type throws ClassCastException into
      // the catch, and the fields read before it keep their new values.
      mZoom = mPrefs.getFloat ("Zoom", mZoom);
      bSatellite = mPrefs.getBoolean ("Satellite", bSatellite) ;
      bTerrain = mPrefs.getBoolean ("Terrain", bTerrain);
      bCenterView = mPrefs.getBoolean ("Centering", bCenterView) ;
      bLongTime = mPrefs.getBoolean ("LongTime", bLongTime) ;
      bLargeStep = mPrefs.getBoolean ("LargeStep", bLargeStep) ;
      bCellWriteFlag = mPrefs.getBoolean ("CellWrite", bGpsWriteFlag) ;
      bGpsWriteFlag = mPrefs.getBoolean ("GpsWrite", bGpsWriteFlag) ;
      bSoundFlag = mPrefs.getBoolean ("Sound", bSoundFlag) ;
      dLatitude = mPrefs.getFloat ("Latitude", (float) dLatitude) ;
      dLongitude = mPrefs.getFloat ("Longitude", (float) dLongitude) ;

      if (DBG) { Log.w (TAG, stateSummary()) ; }

      }
    catch (Exception ex) {
      Log.e (TAG, "Exception", ex) ;
      }
    }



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
    bundle.putBoolean ("GpsWriteFlag", bGpsWriteFlag) ;
    bundle.putBoolean ("Sound", bSoundFlag) ;
    bundle.putFloat ("Latitude", (float) dLatitude) ;
    bundle.putFloat ("Longitude", (float) dLongitude) ;

    if (DBG) { Log.w (TAG, stateSummary()) ; }

    }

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


  @Override
  public void onPause() {
    final String TAG = "onPause" ;

    if (DBG) { Log.d (TAG, "in [onPause()]..."); }

    // A pause row is written only if the cell file was opened. onDestroy writes its own row and
    // then closes both files.
    if (bCellWriteFlag) {
      if (dataCellOut != null) {
        writeCellRow (Reason.PAUSE) ;
        }
      }

    shutDown();

    if (broadcastReceiverRegistered) { unregisterReceiver (mBroadcastReceiver); }                                                                                                        // undo the results of registerReceiver
    else { Log.e (TAG, "broadcastReceiver not registered?"); }

    broadcastReceiverRegistered = false ;

    // Pending delayed tasks are dropped on pause so neither runs while paused. Clearing
    // bWaitingCellInfos lets the next onResume post a fresh fetch.
    mHandler.removeCallbacks (mGetAllCellInfos) ;
    bWaitingCellInfos = false ;

    mHandler.removeCallbacks (screenDimTask) ;

    // Saved after the zoom has been taken from the map. The next onResume reads these values back
    // through restoreState.
    saveState() ;

    super.onPause() ;
    }

  @Override
  public void onStop() {
    final String TAG = "onStop" ;

    if (DBG) { Log.i (TAG, "in [onStop()]..."); }

    // Mirrors the connect in onStart.
    if (bNewLocationFlag) {
      if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
        mGoogleApiClient.disconnect () ;
        }
      }

    super.onStop() ;
    }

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

    if (DBG) { Log.i (TAG, "******************************************** onDestroy"); }

    super.onDestroy() ;
    }


  @Override
  public void onLowMemory() {
    final String TAG = "onLowMemory" ;

    Log.e (TAG, "in [onLowMemory()]...");

    super.onLowMemory() ;
    }

  private void createGoogleApiClient() {
    if (mGoogleApiClient == null) {
      mGoogleApiClient = new GoogleApiClient.Builder (this)
                             .addConnectionCallbacks (this)
                             .addOnConnectionFailedListener (this)
                             .addApi (LocationServices.API)
                             .build() ;
      }
    }


  protected void createLocationRequest() {
    mLocationRequest = new LocationRequest() ;

    // Uses the same interval rule as startUpListeners: 20000 ms with bLongTime, otherwise 5000 ms.
    // The fastest interval stays at 5000 ms, so with bLongTime fixes can still arrive every 5 s.
    int t = (bLongTime) ? (20 * 1000) : (5 * 1000) ;
    mLocationRequest.setInterval (t);
    mLocationRequest.setFastestInterval (5 * 1000);
    mLocationRequest.setPriority (LocationRequest.PRIORITY_HIGH_ACCURACY);

// build the new setting requests
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest (mLocationRequest);

// check to see if we can do it
    com.google.android.gms.common.api.PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings (mGoogleApiClient, builder.build());

    // The settings check completes asynchronously; onLocationSettingsResult runs when the result
    // arrives.
    result.setResultCallback (mSetupLocationCallback);

    }

  final void onLocationSettingsResult(LocationSettingsResult loc_result) {
    final String TAG = "setupLocationCallback";

    Status status = loc_result.getStatus ();

    if (DBG) { Log.w (TAG, "Status " + status + " (" + status.getStatusMessage() + ") (" + status.getStatusMessage() + ")"); }

    // Only a SUCCESS status marks the fused provider as enabled; any other code, including one
    // that needs user action, leaves it false. startNewLocationUpdates sets the same flag to true
    // by itself, so whichever of the two runs last decides its value.
    bNewLocationManagerEnabled = (status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS); // i.e. = 0

    if (DBG) {
      LocationSettingsStates state = loc_result.getLocationSettingsStates ();
      Log.w (TAG, "Location " + (state.isLocationPresent() ? "present " : "not present ") + (state.isLocationUsable () ? "usable " : "not usable "));
      Log.w (TAG, "Network " + (state.isNetworkLocationPresent() ? "present " : "not present ") + (state.isNetworkLocationUsable () ? "usable " : "not usable "));
      Log.w (TAG, "BLE " + (state.isBlePresent() ? "present " : "not present ") + (state.isBleUsable () ? "usable " : "not usable "));
      Log.w (TAG, "GPS " + (state.isGpsPresent() ? "present " : "not present ") + (state.isGpsUsable () ? "usable " : "not usable "));
    }
  }

  @Override
  public void onConnected (Bundle connectionHint) {
    final String TAG = "onConnected (gApi)" ;

    Location mLastLocation = null ;

    // The last location is read and updates are started only with the permission. Without it
    // mLastLocation stays null, only errors are logged, and the stored coordinates are left
    // unchanged.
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


  protected void startNewLocationUpdates() {
    if (checkMyPermission ("android.permission.ACCESS_FINE_LOCATION") == 0) {
      LocationServices.FusedLocationApi.requestLocationUpdates (mGoogleApiClient, mLocationRequest, mNewLocationListener);
      bNewLocationManagerEnabled = true ;
      }
    else {
      Log.e ("CellTracker", "ACCESS_FINE_LOCATION permission not granted") ; }
    }


  final void onNewLocation(Location location) {
    final String TAG = "onNewLocationChanged" ;

    // The time of the fix is recorded before the location is analysed.
    mTime = System.currentTimeMillis();

    analyzeLocation (TAG, location) ;

    }

  }
