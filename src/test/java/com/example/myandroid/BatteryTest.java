package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 9: battery state on line 9 and the other registered system broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest extends DeviceTest {

    @Test
    public void batteryStateIsShownAndLowBatteryLogged() throws Exception {
        device.launch(true);
        // Comes from Device's sticky battery intent: 50 of 100 gives 50%, 4012 mV gives 4.012 V,
        // 312 tenths gives 31.2 C, and the USB plug shows as USB.
        assertTrue(device.line(9), device.line(9).matches("USB 50% 4\\.012 V 31\\.2 C Li-ion ."));

        // Level 7 of scale 200 is 3.5%, which shows as 3%. 3600 mV shows as 3.6 V, 250 tenths as
        // 25 C, and plugged 0 as BAT.
        device.app.sendBroadcast(Device.battery(7, 200, 3600, 250, 0, "Li-poly"));
        device.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        device.settle();
        assertTrue(device.line(9), device.line(9).matches("BAT 3% 3\\.6 V 25 C Li-poly ."));
        assertTrue(Device.read(Device.logFile("cell")).contains(",Blow,"));
    }

    @Test
    public void otherActionsShowTheirShortName() {
        device.launch(true);
        device.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        device.settle();
        assertEquals("ACTION_POWER_DISCONNECTED", ShadowToast.getTextOfLatestToast());

        String before = device.line(8);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.settle();
        assertEquals("CONNECTIVITY_CHANGE", ShadowToast.getTextOfLatestToast());
        assertTrue(device.line(8), device.line(8).contains(" 127.0.0.1 "));
        assertNotEquals(before, device.line(8));
    }
}
