package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 8: the tower lookup (line 7) and the IP line (line 8), against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest extends DeviceTest {

    @Test
    public void cellInTheTableIsShownMarkedAndLogged() throws Exception {
        device.launch(true);

        // The default table places cell 12345:54321 at 47.6205, -122.3493 with an accuracy of 850
        // m.
        assertTrue(device.line(7), device.line(7).startsWith("MMAP 47.62050 -122.34930 s 850"));
        GoogleMap map = StartTest.map(device.activity);
        Marker marker = null;
        for (Marker m : map.getMarkers()) if ("GSM: 310:260 12345:54321".equals(m.getTitle())) marker = m;
        assertEquals(47.6205, marker.getPosition().latitude, 1e-9);
        // The circle's radius is the 850 from the lookup, in metres.
        assertEquals(1, map.getCircles().size());
        assertEquals(850.0, map.getCircles().get(0).getRadius(), 0.0);
        String log = Device.read(Device.logFile("cell"));
        assertTrue(log, log.matches("(?s).*,Mmap,.*,47\\.6205,-122\\.3493,.*"));
    }

    @Test
    public void cellNotInTheTableIsNamed() {
        device.launch(true);
        // Replacing the cell info with 999:888, which is not in the table, starts a new lookup
        // that returns nothing.
        device.shadowTelephony.setAllCellInfo(Collections.singletonList(Device.gsmInfo(310, 260, 999, 888, -80)));
        device.settle();

        assertTrue(device.line(7), device.line(7).startsWith("MMAP NOT FOUND for GSM 310:260 999:888"));
        assertEquals(0, StartTest.map(device.activity).getCircles().size());
    }

    @Test
    public void ipLineShowsTheAddressTheServerSaw() {
        device.launch(true);

        assertTrue(device.line(8), device.line(8).matches("IP (\\S+)? 127\\.0\\.0\\.1 .$"));
    }
}
