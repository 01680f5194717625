/*
 * Exercises the activity after a granted launch in three areas. Long presses on status lines hide
 * or show the action bar and dim the screen, and touches spaced more than a second apart restore
 * brightness and are logged. Settings go to SharedPreferences on pause and to the saved-instance
 * Bundle across a simulated process restart. Pause freezes the display, stop drops the Play
 * services client, and destroy ends the log and scans both files. The touch helper sends a bare
 * ACTION_DOWN at a chosen event time, and brightness reads the window's override.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 14, 16 and 18: touches and long presses, saved state, and the lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class StateTest extends DeviceTest {
    /**
     * Keys the restart test compares between the Bundle saved before the restart and the one saved
     * after it.
     */
    private static final String[] SAVED = {"Zoom", "Satellite", "Terrain", "Centering", "LongTime", "LargeStep",
            "CellWrite", "GpsWrite", "Sound", "Latitude", "Longitude"};
    @Before
    public void launch() {
        device.launch(true);
    }

    private float brightness() {
        return device.activity.getWindow().getAttributes().screenBrightness;
    }

    /**
     * Only the event time varies, since the gaps between touch times are what decide whether a
     * touch counts; the event is recycled after dispatch to return it to the pool.
     */
    private void touch(long eventTime) {
        MotionEvent event = MotionEvent.obtain(0, eventTime, MotionEvent.ACTION_DOWN, 100f, 200f, 0);
        device.activity.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void longPressesAndTouches() throws Exception {
        device.activity.findViewById(R.id.txt_message_2).performLongClick();
        assertFalse(device.activity.getActionBar().isShowing());
        device.activity.findViewById(R.id.txt_message_3).performLongClick();
        device.settle();
        assertTrue(device.activity.getActionBar().isShowing());

        device.activity.findViewById(R.id.txt_message_10).performLongClick();
        assertEquals(0f, brightness(), 0f);
        touch(10_000);                                      // within a second of the dimming press
        assertEquals(0f, brightness(), 0f);
        Thread.sleep(1100);
        touch(10_500);                                      // under a second after the last touch: not counted
        assertEquals(0f, brightness(), 0f);
        // 12.0 s is 1.5 s after the 10.5 s touch, so this one counts and the override is dropped.
        touch(12_000);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0f);
        touch(14_000);                                      // Touch rows in a row are written once
        assertEquals(1, Device.count("cell", ",Touch,"));

        // 61 s of looper time with no touch dims the screen again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(0f, brightness(), 0f);
    }

    @Test
    public void settingsSurvivePauseAndProcessRestart() throws Exception {
        device.menu(R.id.menuSatellite);
        device.menu(R.id.menuGps);
        // Pause writes the settings to the CellTracker preferences file, so both changes can be
        // read back at once.
        device.controller.pause();
        SharedPreferences prefs = device.app.getSharedPreferences("CellTracker", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("Satellite", false));
        assertFalse(prefs.getBoolean("GpsWrite", true));
        device.controller.resume();

        Bundle saved = new Bundle();
        device.controller.saveInstanceState(saved);
        device.stop();
        device = new Device();                              // a new process: the statics start afresh
        // The new activity is built from the old Bundle alone; saving it again must give the same
        // value for every SAVED key, with GPS logging still off.
        ActivityController<CellTracker> restored = Robolectric.buildActivity(CellTracker.class).create(saved);
        Bundle again = new Bundle();
        restored.saveInstanceState(again);
        for (String key : SAVED) assertEquals(key, saved.get(key), again.get(key));
        assertFalse(again.getBoolean("GpsWrite", true));
    }

    @Test
    public void pauseStopAndDestroy() throws Exception {
        // The client is read from its private field to watch it connect and disconnect.
        GoogleApiClient client = ReflectionHelpers.getField(device.activity, "mGoogleApiClient");
        assertTrue(client.isConnected());
        File cell = Device.logFile("cell");

        device.controller.pause();
        assertEquals(1, Device.count("cell", ",Pause,"));
        String line9 = device.line(9);
        device.shadowTelephony.setSignalStrength(Device.gsmSignal(-101, 0));
        device.app.sendBroadcast(Device.battery(90, 100, 4200, 300, 0, "Li-ion"));
        device.settle();
        assertEquals(line9, device.line(9));
        assertEquals(1, Device.count("cell", ",SSI,"));                       // the one from before the pause

        // Stop disconnects the client, and destroy writes a final Destroy row and broadcasts a
        // media scan for each log.
        device.controller.stop();
        assertFalse(client.isConnected());
        device.controller.destroy();
        String log = Device.read(cell);
        String[] rows = log.split("\n");
        assertTrue(log, rows[rows.length - 1].contains(",Destroy,"));
        int scans = 0;
        for (Intent i : shadowOf(device.app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())) scans++;
        }
        assertEquals(2, scans);                             // the cell and the GPS log
    }

    @Test
    public void suspendedConnectionFallsBackToLocationManager() {
        // A suspended connection followed by pause and resume makes the activity ask the GPS and
        // network providers itself, once each.
        device.activity.onConnectionSuspended(1);
        device.controller.pause().resume();
        assertEquals(1, shadowOf(device.locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(device.locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
    }
}
