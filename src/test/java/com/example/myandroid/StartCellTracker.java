package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts CellTracker on a Robolectric phone (the README's start command) and prints its eleven
 * status lines as the screen shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCellTracker {
    @Test
    public void start() throws Exception {
        Device device = new Device();
        try {
            device.launch(true);
            shadowOf(device.locationManager).simulateLocation(Device.fix(LocationManager.FUSED_PROVIDER, 47.6205, -122.3493, 12f));
            device.settle();
            System.out.println();
            for (int n = 1; n <= 11; n++) {
                System.out.println(String.format("line %2d: %s", n, device.line(n)));
            }
            System.out.println();
        } finally {
            device.stop();
        }
    }
}
