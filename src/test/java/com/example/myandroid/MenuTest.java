/*
 * Drives CellTracker's options menu after a granted launch and checks what each item changes: the
 * map type and checkmarks, camera centring, the GPS request interval and distance, the cell and
 * GPS log toggles and Save, the debug item unlocked by Version taps, the delayed legal dialog,
 * airplane mode, Flush and Exit. Items are opened with device.menu and read back with
 * device.menuItem, and the tests settle or idle the main looper wherever the effect is posted
 * rather than done at once.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.maps.GoogleMap;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the menu, each item through the real options menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends DeviceTest {
    @Before
    public void launch() {
        // The true argument is the granted launch (StartTest passes false for a refused one), and
        // JUnit runs it before every test, so each test starts from a fresh activity.
        device.launch(true);
    }

    @Test
    public void mapAndLocationToggles() {
        GoogleMap map = StartTest.map(device.activity);
        // Satellite and terrain combine: satellite alone gives HYBRID, both together give
        // SATELLITE, and turning satellite off again leaves TERRAIN.
        device.menu(R.id.menuSatellite);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(device.menuItem(R.id.menuSatellite).isChecked());
        device.menu(R.id.menuTerrain);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        device.menu(R.id.menuSatellite);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());

        // Centring starts on, so this tap turns it off; the fused fix at 47.7 must then leave the
        // camera where it was.
        device.menu(R.id.menuCenter);
        assertFalse(device.menuItem(R.id.menuCenter).isChecked());
        shadowOf(device.locationManager).simulateLocation(Device.fix(LocationManager.FUSED_PROVIDER, 47.7, -122.2, 10f));
        device.settle();
        assertNotEquals(47.7, map.getCameraPosition().target.latitude, 1e-9);

        // The last GPS request is the one made after both toggles, and it must carry a 20 s
        // interval and a 100 m minimum distance.
        device.menu(R.id.menuLargeStep);
        device.menu(R.id.menuLongTime);
        List<LocationRequest> gps = shadowOf(device.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER);
        LocationRequest last = gps.get(gps.size() - 1);
        assertEquals(20000, last.getIntervalMillis());
        assertEquals(100f, last.getMinUpdateDistanceMeters(), 0f);
    }

    @Test
    public void logTogglesAndSave() throws Exception {
        // The current cell log is remembered so the file opened after logging is turned back on
        // can be told apart from it.
        File cell = Device.logFile("cell");
        // With cell logging off, the signal change that follows must add no SSI row to this file.
        device.menu(R.id.menuCell);
        assertFalse(device.menuItem(R.id.menuCell).isChecked());
        device.shadowTelephony.setSignalStrength(Device.gsmSignal(-99, 0));
        assertFalse(Device.read(cell).contains(",SSI,-7,"));
        device.menu(R.id.menuGps);
        assertFalse(device.menuItem(R.id.menuGps).isChecked());

        Thread.sleep(1100);                                  // file names carry the time to the second
        // Turning both logs back on opens new files, and the second slept above makes the new cell
        // log's name differ.
        device.menu(R.id.menuCell);
        device.menu(R.id.menuGps);
        File reopened = Device.logFile("cell");
        assertNotEquals(cell, reopened);

        Thread.sleep(1100);
        // Save writes a Save row to the current cell log and toasts its full path; afterwards a
        // different cell log is current, whose name the second pause keeps apart.
        device.menu(R.id.menuSave);
        assertTrue(Device.read(reopened).contains(",Save,"));
        assertTrue(ShadowToast.showedToast("Saved: " + reopened.getParent() + File.separator + reopened.getName() + " with 1 lines"));
        assertNotEquals(reopened, Device.logFile("cell"));
    }

    @Test
    public void versionDebugAboutLegalAirplaneFlushAndExit() throws Exception {
        // Three taps leave the debug item hidden; only after the fourth does it show and the
        // version toast end in (DBG).
        for (int i = 0; i < 3; i++) device.menu(R.id.menuVersion);
        assertFalse(device.menuItem(R.id.menuDebug).isVisible());
        device.menu(R.id.menuVersion);                      // the fourth tap turns debugging on
        assertTrue(device.menuItem(R.id.menuDebug).isVisible());
        assertEquals("Version 2.3.483 (483)  (release) (DBG)", ShadowToast.getTextOfLatestToast());
        device.menu(R.id.menuDebug);
        assertTrue(device.menuItem(R.id.menuDebug).isChecked());

        // Legal toasts first and builds its dialog later on the main looper, so no dialog exists
        // until a second of looper time has passed.
        device.menu(R.id.menuLegal);
        assertEquals("This may take a while...", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Legal Notice", shadowOf(dialog).getTitle().toString());

        // Airplane mode is set on before the menu is prepared again, so the Airplane item shows
        // checked and opens the airplane settings screen.
        Settings.Global.putInt(device.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        device.activity.invalidateOptionsMenu();            // the menu is prepared again when it opens
        device.menu(R.id.menuAirplane);
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(device.activity).getNextStartedActivity().getAction());
        assertTrue(device.menuItem(R.id.menuAirplane).isChecked());

        // Flush is checked only through one visible effect, the hidden action bar.
        device.menu(R.id.menuFlush);
        assertFalse(device.activity.getActionBar().isShowing());

        // The log is looked up before Exit runs; the split limit of -1 keeps a trailing empty
        // piece, so "a,Exit,b,Exit," gives three pieces and counts two rows even when the last row
        // ends the text.
        File cell = Device.logFile("cell");
        assertTrue(Device.exits(() -> device.menu(R.id.menuExit)));
        String log = Device.read(cell);
        assertEquals(2, log.split(",Exit,", -1).length - 1);   // doExit's row, then exitApp's
    }
}
