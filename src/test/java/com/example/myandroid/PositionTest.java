package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10, 11 and 15: position fixes, satellite status and the map. */
@RunWith(RobolectricTestRunner.class)
public class PositionTest extends DeviceTest {
    /**
     * Taken in setUp from the device's location manager, used to inject fixes and GNSS events and
     * to read the requests made.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        locations = shadowOf(device.locationManager);
    }

    private void fix(String provider, double lat, double lon, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));   // past the requests' 5 s interval
        locations.simulateLocation(Device.fix(provider, lat, lon, accuracy));
        device.settle();
    }

    @Test
    public void fusedFixesAreShownLoggedAndCentredSkippingSmallShifts() throws Exception {
        device.launch(true);
        GoogleMap map = StartTest.map(device.activity);

        fix(LocationManager.FUSED_PROVIDER, 47.6205, -122.3493, 100f);
        assertTrue(device.line(4), device.line(4).startsWith("FUSED 47.62050 -122.34930 h 42"));
        assertTrue(device.line(5), device.line(5).startsWith("acc 100 vel -1.00 azi   -1"));
        assertEquals(47.6205, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(1, Device.count("gps", "GNSS LL "));
        assertEquals(1, Device.count("cell", ",Fused,"));

        fix(LocationManager.FUSED_PROVIDER, 47.62051, -122.3493, 100f);   // about 1 m, under a tenth of the accuracy
        assertTrue(device.line(4), device.line(4).startsWith("FUSED 47.62050 "));
        assertEquals(1, Device.count("gps", "GNSS LL "));

        // 0.0095° of latitude is about 1 km, far past 10 m, so the line, the camera and the gps
        // log all follow.
        fix(LocationManager.FUSED_PROVIDER, 47.6300, -122.3493, 100f);
        assertTrue(device.line(4), device.line(4).startsWith("FUSED 47.63000 "));
        assertEquals(47.63, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(2, Device.count("gps", "GNSS LL "));
    }

    @Test
    public void failedConnectionFallsBackToGpsAndNetworkUpdates() throws Exception {
        device.launch(true);
        // A failed connection followed by pause and resume makes the activity listen to the GPS
        // and network providers itself.
        device.activity.onConnectionFailed(new ConnectionResult(8));
        device.controller.pause().resume();

        // The GPS label is padded to the width of FUSED, and the fix is logged as a GPS row in the
        // cell log.
        fix(LocationManager.GPS_PROVIDER, 47.6205, -122.3493, 8f);
        assertTrue(device.line(4), device.line(4).startsWith("GPS   47.62050 -122.34930 h 42"));
        assertEquals(1, Device.count("cell", ",GPS,"));

        fix(LocationManager.NETWORK_PROVIDER, 47.7, -122.4, 30f);          // soon after a GPS fix: ignored
        assertEquals(0, Device.count("cell", ",Network,"));
        assertTrue(device.line(4), device.line(4).startsWith("GPS "));
    }

    @Test
    public void satelliteStatusIsLoggedAndCounted() throws Exception {
        device.launch(true);
        fix(LocationManager.FUSED_PROVIDER, 47.6205, -122.3493, 10f);

        locations.simulateGnssStatusStarted();
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 30f, 45f, 120f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 25f, 30f, 200f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 12, 15f, 10f, 300f, true, true, false, false, 0f, false, 0f)
                .build();
        locations.simulateGnssStatus(status);
        // 2500 ms to first fix is logged as 2.5 sec.
        locations.simulateGnssStatusFirstFix(2500);
        locations.simulateGnssStatusStopped();
        device.settle();

        String log = Device.read(Device.logFile("gps"));
        assertTrue(log, log.contains(" STARTED\n"));
        assertTrue(log, log.contains("of 3 satellites, 3 have almanac, 3 have ephemeris, 2 used \n"));
        assertTrue(log, log.contains("TimetoFirstFix 2.5 sec\n"));
        assertTrue(log, log.contains(" STOPPED\n"));
        assertTrue(device.line(5), device.line(5).contains(" Sat 2/3"));
    }

    @Test
    public void mapIsSetUpAndAnswersItsButtons() {
        device.launch(true);
        GoogleMap map = StartTest.map(device.activity);
        // The map starts as a normal map with the my-location button on and rotation gestures off.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(map.getUiSettings().isMyLocationButtonEnabled());
        assertFalse(map.getUiSettings().isRotateGesturesEnabled());

        // The my-location button uses the last known GPS location: it toasts the coordinates to
        // five decimals, moves the camera there and returns true.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Device.fix(LocationManager.GPS_PROVIDER, 47.5, -122.25, 5f));
        assertTrue(map.clickMyLocationButton());
        assertEquals("(47.50000 -122.25000)", ShadowToast.getTextOfLatestToast());
        assertEquals(47.5, map.getCameraPosition().target.latitude, 1e-9);

        Circle circle = map.getCircles().get(0);                             // the lookup's accuracy circle
        // Clicking the circle toasts its centre and its radius in metres and centres the camera on
        // it.
        map.clickCircle(circle);
        assertEquals("(47.6205, -122.3493)\n850.0 m", ShadowToast.getTextOfLatestToast());
        assertEquals(47.6205, map.getCameraPosition().target.latitude, 1e-9);
    }
}
