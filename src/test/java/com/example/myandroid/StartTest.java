package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the activity starts through its layout, menu, map and permission answer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends DeviceTest {

    /**
     * Finds the map fragment and asks for its map, then idles the main looper so the callback
     * runs; the one-element array lets the lambda store the map, and null comes back if the
     * callback never ran.
     */
    static GoogleMap map(CellTracker activity) {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return map[0];
    }

    @Test
    public void grantedStartOpensLogsAndStartsLocationUpdates() throws Exception {
        CellTracker activity = device.launch(true);

        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Device.PERMISSIONS)));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CellTrackerUncaughtHandler);
        assertNotNull(activity.getActionBar());
        assertTrue(device.menu(R.id.menuAbout));
        assertTrue(ShadowToast.showedToast("CellTracker Version 2.3.483 (483)  (release)"));

        GoogleMap map = map(activity);
        assertNotNull(map);
        assertTrue(map.isMyLocationEnabled());
        assertEquals(11.0f, map.getCameraPosition().zoom, 0.0f);

        assertEquals(1, shadowOf(device.locationManager).getLocationRequests(LocationManager.FUSED_PROVIDER).size());
        String log = Device.read(Device.logFile("cell"));
        // The cell log starts with its CSV header and holds a Resume row from the launch.
        assertTrue(log, log.startsWith("id,source,mUTC,connection,"));
        assertTrue(log, log.contains(",Resume,"));
        assertNotNull(Device.logFile("gps"));
        // The fixture cell's cid 54321 also shows in hex as 0xD431.
        assertTrue(device.line(1), device.line(1).startsWith("GSM  310:260 12345:54321 (0xD431) SW"));
    }

    @Test
    public void refusedLocationShowsItsToast() {
        device.launch(false);

        assertTrue(ShadowToast.showedToast("You should grant WRITE_EXTERNAL_STORAGE permission to write log files"));
        assertTrue(ShadowToast.showedToast("You must grant ACCESS_FINE_LOCATION permission to get fine location"));
        // With the storage permission refused no cell log is opened, so logFile gives null.
        assertEquals(null, Device.logFile("cell"));
    }
}
