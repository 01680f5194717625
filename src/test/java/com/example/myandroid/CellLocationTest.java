package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 6: cell location changes, and the base station's position on line 6 and the map. */
@RunWith(RobolectricTestRunner.class)
public class CellLocationTest extends DeviceTest {

    /**
     * CdmaCellLocation takes the base station id, latitude and longitude first, then the system
     * and network ids, which is why the arguments are reordered here.
     */
    private static CdmaCellLocation cdma(int sid, int nid, int bid, int lat, int lon) {
        CdmaCellLocation cell = new CdmaCellLocation();
        cell.setCellLocationData(bid, lat, lon, sid, nid);
        return cell;
    }

    private void locate(android.telephony.CellLocation cell) {
        device.shadowTelephony.setCellLocation(cell);
        device.settle();
    }

    /**
     * Returns the first marker whose title starts with CDMA, or null when no base station has been
     * placed.
     */
    private Marker baseMarker() {
        GoogleMap map = StartTest.map(device.activity);
        for (Marker m : map.getMarkers()) if (m.getTitle() != null && m.getTitle().startsWith("CDMA")) return m;
        return null;
    }

    @Test
    public void gsmSectorsOfOneSiteGivePassingDirection() throws Exception {
        CellInfo wcdma = new CellInfoWcdma(CellInfo.CONNECTION_PRIMARY_SERVING, true, SystemClock.elapsedRealtimeNanos(),
                new CellIdentityWcdma(4660, 0x12343, 100, 10700, "310", "260", null, null, Collections.emptyList(), null),
                new CellSignalStrengthWcdma(-80, 0, -90, 10));
        device.shadowTelephony.setAllCellInfo(Collections.singletonList(wcdma));
        device.launch(true);

        // Across these steps the compass word follows the located CID's last hex digit (1 shows as
        // SW, 3 as E, 2 as NW). R or L appears only when the sector changes within the same site
        // prefix.
        locate(Device.gsmCell(4660, 0x12341));
        assertTrue(device.line(1), device.line(1).startsWith("GSM  310:260 4660:74563:100 (0x12343) SW  "));
        locate(Device.gsmCell(4660, 0x12343));                       // sector 1 to 3 of one site
        assertTrue(device.line(1), device.line(1).contains("(0x12343) E  R"));
        locate(Device.gsmCell(4660, 0x12341));                       // back from 3 to 1
        assertTrue(device.line(1), device.line(1).contains("(0x12343) SW L"));
        locate(Device.gsmCell(4660, 0x45672));                       // another site
        assertTrue(device.line(1), device.line(1).contains("(0x12343) NW   ("));
        locate(Device.gsmCell(4661, 0x45673));                       // a new LAC
        assertTrue(device.line(1), device.line(1).contains("(0x12343) E    ("));
        assertTrue(device.line(6), device.line(6).startsWith("BASE N/A"));

        // Six Base rows are expected: one for the cell set during launch and one for each of the
        // five locate calls.
        assertEquals(6, Device.count("cell", ",Base,"));
    }

    @Test
    public void cdmaQuarterSecondsAreDecoded() throws Exception {
        device.launch(true);
        // At 14400 quarter seconds per degree, 720000 gives 50 and -1440000 gives -100.
        locate(cdma(4106, 7, 0x1234, 720000, -1440000));   // 50 N, 100 W in quarter seconds

        // 4660 is the decimal form of BID 0x1234.
        assertTrue(device.line(1), device.line(1).startsWith("CDMA 4106:7:4660 (0x1234) NW"));
        assertTrue(device.line(6), device.line(6).startsWith("BASE 50.00000 -100.00000 "));
        Marker marker = baseMarker();
        assertEquals(50.0, marker.getPosition().latitude, 1e-9);
        assertEquals(R.drawable.circlered_small_150, marker.getIcon().getResourceId());
        String log = Device.read(Device.logFile("cell"));
        assertTrue(log, log.contains(",Base,") && log.contains(",4106,7,4660,") && log.contains(",50.0,-100.0,"));
    }

    private static CellInfo cdmaInfo(boolean registered, int bid, int lat, int lon) {
        return new CellInfoCdma(CellInfo.CONNECTION_PRIMARY_SERVING, registered, SystemClock.elapsedRealtimeNanos(),
                new CellIdentityCdma(7, 4106, bid, lon, lat, null, null), new CellSignalStrengthCdma(-75, -70, -80, -65, 8));
    }

    @Test
    public void neighbourCdmaCellLeavesTheServingBasePosition() throws Exception {
        device.launch(true);
        // Only the registered cell should move the base position. The unregistered neighbour's
        // 724000 would decode to 50.27777777777778, and the log count checks that this value never
        // appears.
        device.shadowTelephony.setAllCellInfo(Arrays.asList(cdmaInfo(true, 0x1234, 720000, -1440000),   // 50 N, 100 W
                cdmaInfo(false, 0x1235, 724000, -1444000)));
        device.settle();

        assertTrue(device.line(6), device.line(6).startsWith("BASE 50.00000 -100.00000"));
        assertEquals(0, Device.count("cell", ",50.27777777777778,"));
    }

    @Test
    public void cdmaPositionAtStartWaitsForTheMap() {
        // The phone type and cell location are set before the activity exists, and permissions are
        // granted up front. The activity is then built directly instead of through launch, so the
        // first position must be kept until the map is ready.
        device.shadowTelephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // 584640 / 14400 = 40.6 and -1064160 / 14400 = -73.9.
        device.shadowTelephony.setCellLocation(cdma(4100, 12, 903, 584640, -1064160));   // 40.6 N, 73.9 W
        shadowOf(device.app).grantPermissions(Device.PERMISSIONS);       // granted at an earlier start
        device.activity = Robolectric.buildActivity(CellTracker.class).setup().get();
        device.settle();
        assertTrue(device.line(6), device.line(6).startsWith("BASE 40.60000 -73.90000 "));

        // 584784 / 14400 = 40.61 and -1064304 / 14400 = -73.91, so the marker must move to this
        // later position.
        locate(cdma(4100, 12, 904, 584784, -1064304));                    // 40.61 N, 73.91 W
        assertEquals(40.61, baseMarker().getPosition().latitude, 1e-9);
        assertEquals(-73.91, baseMarker().getPosition().longitude, 1e-9);
    }

    @Test
    public void cdmaOutOfRangePositionIsFixedFromTheGpsPosition() {
        device.launch(true);
        // Before any fix the packed low halves cannot be completed.
        locate(cdma(4106, 7, 0x1234, 0x0700FC80, 0));
        assertTrue(device.line(6), device.line(6).startsWith("BAD (LAT 700FC80 LONG 0)"));

        shadowOf(device.locationManager).simulateLocation(Device.fix(LocationManager.FUSED_PROVIDER, 50.01, -100.01, 10f));
        device.settle();
        locate(cdma(4106, 7, 0x1235, 0x0700FC80, 0));
        // Once the fix at 50.01, -100.01 is known, the base comes out at 50, -100. That is about
        // 1.11 km south and 0.72 km east, roughly 1.32 km to the SE, which matches the d 13xx
        // pattern.
        assertTrue(device.line(6), device.line(6).matches("BASE 50.00000 -100.00000 d 13\\d\\d SE \\(FXD\\) .*"));
    }

    @Test
    public void cdmaPositionComesFromTheTableForThisCell() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "CellTracker");
        dir.mkdirs();
        // The file name and directory are the ones CellTracker reads its table from, and the
        // header and comment lines are skipped.
        Files.write(new File(dir, "base_station_coordinates.csv").toPath(),
                ("SID,NID,BID,latitude,longitude\n# comment\n4106,7,4660,38.8977,-77.0365\n4106,7,4661,40.7128,-74.0060\n")
                        .getBytes(StandardCharsets.US_ASCII));
        device.shadowTelephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        device.launch(true);

        // Integer.MAX_VALUE is Android's unavailable value for a CDMA coordinate, so the position
        // must come from the table row for 4106, 7 and the given BID, marked TBL.
        locate(cdma(4106, 7, 4660, Integer.MAX_VALUE, Integer.MAX_VALUE));
        assertTrue(device.line(6), device.line(6).startsWith("BASE 38.89770 -77.03650 (TBL)"));
        assertEquals(38.8977, baseMarker().getPosition().latitude, 1e-9);

        locate(cdma(4106, 7, 4661, Integer.MAX_VALUE, Integer.MAX_VALUE));
        assertTrue(device.line(6), device.line(6).startsWith("BASE 40.71280 -74.00600 (TBL)"));
        assertEquals("CDMA: 4106:7:4661", baseMarker().getTitle());
        assertEquals(40.7128, baseMarker().getPosition().latitude, 1e-9);
    }
}
