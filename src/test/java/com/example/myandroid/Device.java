/*
 * Sets up a Robolectric phone for CellTracker tests. Construction resets CellTracker's static
 * fields, prepares telephony, location providers, a sticky battery state and mounted storage,
 * starts a local LookupServer, and points the app's lookup URLs at it. launch then drives the
 * activity through start and the permission answer, and feeds the serving cell. settle must follow
 * every change that the app handles on the main looper or on its lookup threads. The remaining
 * helpers read screen lines and log files, pick menu items, trap process exit, and build the
 * telephony, battery and location values the tests push.
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.CellIdentityGsm;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import stubserver.LookupServer;

/** The host's part: a phone's state at start, the lookup replacement, and CellTracker launched on it. */
final class Device {
    /**
     * Both the launch request and its answer use this order, so results[i] matches PERMISSIONS[i].
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    final Application app = RuntimeEnvironment.getApplication();
    final TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
    final ShadowTelephonyManager shadowTelephony = shadowOf(telephony);
    final LocationManager locationManager = app.getSystemService(LocationManager.class);
    LookupServer server;
    ActivityController<CellTracker> controller;
    CellTracker activity;

    /**
     * Filled on the first construction only, so it holds the values the class had before any test
     * changed them.
     */
    private static Map<Field, Object> pristine;

    /** CellTracker's static settings as the class first had them, since the sandbox keeps classes between tests. */
    private static void resetStatics() throws Exception {
        if (pristine == null) {
            pristine = new HashMap<>();
            for (Field f : CellTracker.class.getDeclaredFields()) {
                // Only non-final static fields are recorded, because final ones cannot be restored
                // through set.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    pristine.put(f, f.get(null));
                }
            }
        }
        for (Map.Entry<Field, Object> e : pristine.entrySet()) e.getKey().set(null, e.getValue());
        // Clears any crash handler an earlier launch installed, so only this test's launch decides
        // which handler is in place.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** A GSM phone on 310:260, serving cell 12345:54321, battery and storage present. */
    Device() throws Exception {
        resetStatics();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowTelephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowTelephony.setNetworkOperator("310260");
        shadowTelephony.setNetworkOperatorName("Carrier");
        shadowTelephony.setNetworkCountryIso("us");
        shadowTelephony.setSimOperator("310260");
        shadowTelephony.setSimOperatorName("Carrier");
        shadowTelephony.setSimCountryIso("us");
        shadowTelephony.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        shadowTelephony.setAllCellInfo(Collections.singletonList(gsmInfo(310, 260, 12345, 54321, -75)));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app.sendStickyBroadcast(battery(50, 100, 4012, 312, BatteryManager.BATTERY_PLUGGED_USB, "Li-ion"));
        // Port 0 lets the server take any free port. The URLs below are built from the port it
        // actually got.
        server = LookupServer.start(0, LookupServer.DEFAULT_TABLE);
        // commit writes synchronously, so the URLs are in place before launch starts the activity
        // that reads them.
        app.getSharedPreferences("CellTracker", Context.MODE_PRIVATE).edit()
                .putString("MmapUrl", "http://127.0.0.1:" + server.getPort() + "/mmap")
                .putString("WhatsMyIP", "http://127.0.0.1:" + server.getPort() + "/ip")
                .commit();
    }

    /** Launches CellTracker as Android does (create, start, resume, visible) and answers its permission request. */
    CellTracker launch(boolean grant) {
        controller = Robolectric.buildActivity(CellTracker.class).setup();
        activity = controller.get();
        // The permission dialog pauses the activity; the answer comes before it resumes.
        controller.pause();
        int[] results = new int[PERMISSIONS.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Without this, the shadow application would report the permissions as still denied even
        // though the callback says granted.
        if (grant) shadowOf(app).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(0, PERMISSIONS, results);
        controller.resume();
        settle();
        // Once the serving cell's lookup has answered, the phone reports its location and signal.
        shadowTelephony.setCellLocation(gsmCell(12345, 54321));
        shadowTelephony.setSignalStrength(gsmSignal(-75, 0));
        settle();
        return activity;
    }

    /** Runs what is due on the main thread, first waiting for the lookup and address threads to post their answers. */
    void settle() {
        // Gives up after 10 s, so a hung lookup thread cannot stall a test forever.
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper.idleMainLooper();
        long started = System.currentTimeMillis();      // give a thread just started time to enter its run()
        // Waits at least 50 ms, then for as long as a lookup or IP thread is still running. The
        // final idle then runs the results those threads posted.
        while ((System.currentTimeMillis() < started + 50 || fetching()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static boolean fetching() {
        // A running lookup is detected by any thread whose stack has a frame from a class ending
        // in MmapLocationRunnable or CurrentIpRunnable.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("MmapLocationRunnable") || frame.getClassName().endsWith("CurrentIpRunnable")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Picks a menu item through the activity's real options menu, as a tap does. */
    boolean menu(int id) {
        boolean done = activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        ShadowLooper.idleMainLooper();
        return done;
    }

    MenuItem menuItem(int id) {
        // Reads the app's own menuHandler, so it only works after the options menu has been
        // created.
        return activity.menuHandler.findItem(id);
    }

    String line(int n) {
        // Finds the TextView by its resource name, so line(9) reads txt_message_9.
        int id = app.getResources().getIdentifier("txt_message_" + n, "id", app.getPackageName());
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The newest log file of a kind ("cell" or "gps"), or null. */
    static File logFile(String kind) {
        File[] files = new File(Environment.getExternalStorageDirectory(), "CellTracker/" + kind).listFiles();
        File newest = null;
        // The newest file is chosen by name. Names carry the date and time, so the largest name is
        // the latest file.
        if (files != null) for (File f : files) if (newest == null || f.getName().compareTo(newest.getName()) > 0) newest = f;
        return newest;
    }

    /** How often text stands in the newest log file of a kind. */
    static int count(String kind, String text) throws Exception {
        // The limit -1 keeps trailing empty parts, so the number of parts minus one is the number
        // of matches. For example, "x,SSI," splits into two parts, which counts one. A kind with
        // no log file makes read fail.
        return read(logFile(kind)).split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Thrown in place of ending the process, so a test can go on after the app exits. */
    static final class Exited extends SecurityException {
        Exited() {
            super("Runtime.exit");
        }
    }

    /** Runs an action that ends the process (the app's Exit and crash paths); true when it tried to. */
    static boolean exits(Runnable action) {
        SecurityManager trap = new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new Exited();
            }

            // Allows every other permission check, so installing the trap does not block the rest
            // of the action.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        };
        System.setSecurityManager(trap);
        try {
            action.run();
            return false;
        } catch (RuntimeException e) {
            // Walks the cause chain, because the exit may surface wrapped in another exception.
            for (Throwable t = e; t != null; t = t.getCause()) if (t instanceof Exited) return true;
            throw e;
        } finally {
            // Removes the trap even when the action throws, so later code can exit normally.
            System.setSecurityManager(null);
        }
    }

    void stop() {
        if (server != null) server.stop();
    }

    static GsmCellLocation gsmCell(int lac, int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        return cell;
    }

    static SignalStrength gsmSignal(int rssi, int ber) {
        // Only the GSM part carries values: RSSI, bit error rate, and Integer.MAX_VALUE for the
        // third argument, which is Android's unavailable value. The other technologies are left at
        // their defaults.
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssi, ber, Integer.MAX_VALUE),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
                new CellSignalStrengthNr());
    }

    static CellInfo gsmInfo(int mcc, int mnc, int lac, int cid, int rssi) {
        // Builds a registered serving cell. The identity takes LAC and CID first, then 80 and 7,
        // then MCC and MNC as strings.
        return new CellInfoGsm(CellInfo.CONNECTION_PRIMARY_SERVING, true, SystemClock.elapsedRealtimeNanos(),
                new CellIdentityGsm(lac, cid, 80, 7, String.valueOf(mcc), String.valueOf(mnc), null, null, Collections.emptyList()),
                new CellSignalStrengthGsm(rssi, 0, Integer.MAX_VALUE));
    }

    static Intent battery(int level, int scale, int millivolts, int tenthsC, int plugged, String technology) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsC)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, technology);
    }

    static Location fix(String provider, double lat, double lon, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Besides the coordinates and accuracy, the fix gets a fixed altitude and current
        // wall-clock and elapsed times.
        location.setAltitude(42);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
