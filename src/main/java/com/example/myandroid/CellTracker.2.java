package com.example.myandroid;
import android.Manifest;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import java.io.FileOutputStream;
import java.util.Arrays;

public class CellTracker extends FragmentActivity implements
		OnMapReadyCallback,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

    private static int exceptionCount = 0;
    private static boolean DBG = false;
    private static boolean bNewLocationFlag = true;
    private static boolean bLogWriteFlag = true;
    private static boolean bReadPhoneStateFlag = false;
    private static boolean bCellWriteFlag = true;
    private static boolean bDebugFlag = false;
    private static double dLatitude = 0.d;
    private static double dLongitude = 0.d;

    private ActionBar actionBar;
    private String outCrashFilename;
    private boolean bCenterView = true;

    private GoogleMap gMap = null;
    private SharedPreferences mPrefs = null;
    private PackageManager mPackageManager = null;
    private String mPackageName = null;
    
    private boolean bGooglePlayFlag = false;
    private boolean bGpsFlag        = false;
    private boolean bNetworkFlag    = false;
    private boolean bFusedFlag      = false;               // Fused Location Provider
    private boolean bWiFiFlag       = false;
    private String sNLT = null;

    private double mAltitude = -1.d;
    private float mAccuracy = -1.f;
    private float mSpeed = -1.f;
    private float mBearing = -1.f;
    private String mProvider = "none";

    private double dLatitudeOld = 0.d;
    private double dLongitudeOld = 0.d;
    private float mZoom = 11.f;
    private boolean bSatellite = false;
    private boolean bTerrain = false;
    private long mTime = 0l;
    private long gTime = 0l;
    private FileOutputStream dataCellOut = null;
    private int gCount = 0;
    private int xSatellites = 0;
    private int nSatellites = 0;
    private Handler mHandler = null;

    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler =
            (Thread t, Throwable ex) -> {

	    /*
	     * Catch uncaught exceptions, write as much info as possible to a crash file,
	     * then exit.
	     */

	    String TAG = "Unhandled exception";
	    // The counter is static, so a second uncaught exception in the same process, from any
	    // instance, exits at once instead of trying to write another crash file.
	    if (exceptionCount++ > 0) {
		// Don't re-enter -- avoid infinite loops
		Runtime.getRuntime().exit(0);
	    }

	    // Failure while writing the crash file is only logged, so the app still reaches exitApp
	    // below.
	    try {
		setupCrashFile("crash");
	        writeCrashString("CellTracker " + versionInfo() + "\n\n");
		Throwable ez = ex;
		// This walks the cause chain. The thrown exception is labelled "Exception" and each nested
		// cause "Caused by", with a full stack trace for each.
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
	    exitApp(null, Reason.EXIT);
    };

    private LocationListener mLocationListener = new LocationListener() {
	@Override
	public void onLocationChanged(Location location) {
	    String TAG = "onLocationChanged";
	    String LL = "(Location Listener)";
	    // This local shadows the field of the same name, so the field mProvider is not changed by
	    // a location update.
	    String mProvider = location.getProvider();
	    // This is reset on every fix, but bWiFiFlag and bNetworkFlag below change only when the
	    // extras bundle is non-empty. Otherwise they keep their previous values.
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
		    // This is 0 when the key is absent.
		    xSatellites = extraBundle.getInt("satellites");
		    sNLT = extraBundle.getString("networkLocationType");
		    // compareTo == 0 is an exact, case-sensitive match.
		    bWiFiFlag = sNLT != null && sNLT.compareTo("wifi") == 0;
		    bNetworkFlag = sNLT != null && sNLT.compareTo("network") == 0;
		    Log.i(TAG, "bWiFiFlag " + bWiFiFlag + " bNetworkFlag " + bNetworkFlag
			    + " (networkLocationType " + sNLT + ")");
		}
	    } else {
		if (DBG) Log.w(TAG, "EXTRA BUNDLE for Provider " + mProvider + " is NULL");
	    }
	    mTime = System.currentTimeMillis();
	    boolean nGpsFlag = mProvider.compareTo("gps") == 0;
	    boolean nFusedFlag = mProvider.compareTo("fused") == 0;
	    // Prefer recent GPS / fused updates over other providers
	    if (!nGpsFlag && !nFusedFlag && (bGpsFlag || bFusedFlag) && mTime < gTime + 200000L) {
		if (DBG) Log.v(TAG, "Ignoring location update soon after update");
	    } else {
		// These flags record only the provider of the last accepted fix. An accepted network fix
		// clears both, so later network fixes pass the filter until gps or fused reports again.
		bGpsFlag = nGpsFlag;
		bFusedFlag = nFusedFlag;
		analyzeLocation(TAG, location);
	    }
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	    String TAG = "onStatusChanged";
	    // This local shadows the field. A value of -1 means the extras were null or empty.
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

	@Override
	public void onProviderDisabled(String provider) {
	    String TAG = "onProviderDisabled";
	    if (DBG) Log.i(TAG, provider + " disabled");
	    // This resets the fix to sentinels: 0,0 for the coordinates and -1 for values that are not
	    // known.
	    mProvider = "none";
	    dLatitude = 0.d;
	    dLongitude = 0.d;
	    dLatitudeOld = 0.d;
	    dLongitudeOld = 0.d;
	    mAltitude = -1.d;
	    mAccuracy = -1.f;
	    mSpeed = -1.f;
	    mBearing = -1.f;
	    // With gTime at 0 the 200 s window has already passed, so the next fix from any provider
	    // is accepted.
	    gTime = 0l;
	    gCount = 0;
	}
    };

    private GpsStatus.Listener mGpsStatusListener = event -> {
	if (DBG) Log.v("onGpsStatusChanged", "event " + event);
    };
    private GnssStatus.Callback mGnssStatusCallback = null;
    /**
     * The names are padded to the same width so columns line up in output.
     */
    private final String[] sType = {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO"};

    Runnable legalRunnable = () -> {
	if (DBG) Log.v("legalRunnable", "run");
    };

    private Runnable exitRunnable = () -> {
	System.runFinalization();
	Runtime.getRuntime().exit(0);
    };

    int mmap_n1 = 21;
    int mmap_n2 = 27;
    int mmap_n3 = 4;
    String mmap_url = "https://www.google.com/glm/mmap";
    String whatsmyIP = "http://www.icanhazip.com";

    @Override
    public void onCreate(Bundle savedInstanceState) {
	String TAG = "onCreate";
	if (DBG) Log.i(TAG, "******************************************** onCreate");
	if (DBG) Log.i(TAG, "in [onCreate()]... " + savedInstanceState);
	// The debug flag can be on only when DBG is set.
	if (!DBG) {
	    bDebugFlag = false;
	}
	super.onCreate(savedInstanceState);
	// State is restored before the layout and the map, so onMapReady sees the restored view
	// settings.
	if (savedInstanceState != null) {
	    recoverInstanceState(savedInstanceState);
	}
	setContentView(R.layout.main);
	SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
	// onMapReady runs later, and gMap stays null until then. Code using gMap elsewhere checks for
	// null.
	mapFragment.getMapAsync(this);

	mPrefs = getPreferences(MODE_PRIVATE);
	mHandler = new Handler();
	mPackageManager = getPackageManager();
	mPackageName = getPackageName();
	if (DBG) Log.d(TAG, "PackageName " + mPackageName);

	// On M and later the request is asynchronous, so setupManagers runs before the user answers. A
	// later grant of fine location calls setupManagers again.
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
	view.setOnLongClickListener(v -> {
	    makeToast(((TextView) v).getText(), Toast.LENGTH_SHORT, 0);
	    return true;
	});
	view = findViewById(R.id.txt_message_2);
	view.setOnLongClickListener(v -> {
	    makeToast(((TextView) v).getText(), Toast.LENGTH_SHORT, 0);
	    return true;
	});
	view = findViewById(R.id.txt_message_3);
	view.setOnLongClickListener(v -> {
	    makeToast(((TextView) v).getText(), Toast.LENGTH_SHORT, 0);
	    return true;
	});
	view = findViewById(R.id.txt_message_9);
	view.setOnLongClickListener(v -> {
	    makeToast(((TextView) v).getText(), Toast.LENGTH_SHORT, 0);
	    return true;
	});
	view = findViewById(R.id.txt_message_10);
	view.setOnLongClickListener(v -> {
	    makeToast(((TextView) v).getText(), Toast.LENGTH_SHORT, 0);
	    return true;
	});
	view = findViewById(R.id.txt_message_11);
	view.setOnLongClickListener(v -> {
	    makeToast(((TextView) v).getText(), Toast.LENGTH_SHORT, 0);
	    return true;
	});

	// Keep the screen on
	getWindow().addFlags(128);
	getWindow().getDecorView();

	if (bNewLocationFlag) {
	    createGoogleApiClient();
	    createLocationRequest();
	}
	// This handler is process-wide. Exceptions thrown earlier in onCreate do not reach it.
	Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
	getByReflection(false);
	bGooglePlayFlag = checkGooglePlayServices();
    }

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
	    // The error dialog reports its result under code 10, which is distinct from the permission
	    // request code 0.
	    int requestCode = 10;
	    if (apiAvailability.isUserResolvableError(status)) {
		Dialog dialog = apiAvailability.getErrorDialog(CellTracker.this, status, requestCode);
		if (dialog != null) dialog.show();
	    }
	} else {
	    try {
		// The version is only logged. A lookup failure does not change the result, which is true
		// whenever status is SUCCESS.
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
     * Satellite with terrain gives plain imagery, satellite alone gives HYBRID imagery with
     * labels, terrain alone gives TERRAIN, and neither gives NORMAL.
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
     * Below M, permissions are granted at install, so the manifest grant is checked through
     * PackageManager.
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
        // not happen. The click only turns off auto-centering.
        gMap.setOnMyLocationButtonClickListener(() -> {
    
	    // Switch off centering
	    if (bCenterView) {
		bCenterView = false;
	    }
	    return true;                    // true -- consumed event
	});
	    
        // The zoom is applied before any recentering so the first view uses the stored mZoom.
        gMap.moveCamera(CameraUpdateFactory.zoomTo(mZoom));
	// dLatitude and dLongitude are 0,0 until a fix arrives or the provider is disabled.
	if (bCenterView) {
	    recenterPoint(TAG,dLatitude,dLongitude);
	}
    }
    
    private static boolean bUseLocationFlag                     = true;     // allow using location
    private static boolean bFineLocationPermissionGranted       = false;    // ACCESS_FINE_LOCATION
    private static boolean bCoarseLocationPermissionGranted     = false;    // ACCESS_COARSE_LOCATION
    private static boolean bWritePermissionGranted              = false;    // WRITE_EXTERNAL_STORAGE
    private static boolean bPhoneStatePermissionGranted         = false;    // READ_PHONE_STATE

    private void getPermissions() {
	
	/*
	 *  Manifest entries alone are not enough -- must also request dangerous permissions
	 */
	String TAG = "getPermissions";
	if (DBG) Log.v(TAG,"in getPermissions()");
	
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    
	    // There are four candidate permissions, so the array always has a spare slot. Lines below
	    // trim it to the filled entries before the request.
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
		// Request code 0 is the case handled in onRequestPermissionsResult.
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

    
    @Override
	    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
					   @NonNull int[] grantResults) {
	String TAG = "onRequestPermitResult";
	if (DBG) Log.w(TAG,"in onRequestPermissionsResult(...) ("+ requestCode + ")");
	switch (requestCode) {
	    case 0:
	
		// An interrupted request gives empty arrays, and the loop then does nothing.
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
				    // The callback is invoked directly with a null hint, because permission
				    // arrived after setup.
				    onConnected(null);
	    	                }
	    	    	        if (gMap != null && checkMyPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				    gMap.setMyLocationEnabled(true);
				}
	                    } else {
	                	// The flag is static, so for the rest of the process getPermissions no
	                	// longer asks for location.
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
	    		        bWritePermissionGranted = true;
				// Set up files for output log
				setupLogFiles();
	                    } else {
	                	// This also stops later calls to getPermissions from asking for storage
	                	// again.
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
	        // Codes other than 0 are not from getPermissions and go to the default handling.
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        break;
	}
        
    }
}
