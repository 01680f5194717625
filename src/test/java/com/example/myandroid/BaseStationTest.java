/*
 * Tests how BaseStation.BaseStations reads a station table and how findCoordinates looks stations
 * up. Each test writes a CSV under external storage in the CellTracker directory, then builds the
 * table from the bare file name. A station that is not found always comes back as (0, 0), so the
 * tests assert on that pair rather than on null.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.util.Pair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The base-station table behind job 6: reading the file and looking stations up. */
@RunWith(RobolectricTestRunner.class)
public class BaseStationTest {

    @Before
    public void setUp() {
        // CellTracker's static storage fields are cleared before every test, so values left by an
        // earlier test in the same sandbox cannot change where the table is read from.
        CellTracker.fExternalStorage = null;
        CellTracker.fAppDir = null;
    }

    /**
     * Writes the text in US-ASCII into the directory the constructor reads from, then passes only
     * the name. That means the directory and the file name must match what BaseStations looks up.
     */
    private static BaseStation.BaseStations table(String name, String text) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "CellTracker");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return new BaseStation.BaseStations(name);
    }

    /**
     * Uses a delta of 0.0 because the coordinates are parsed straight from the text and must match
     * exactly.
     */
    private static void assertAt(double lat, double lon, Pair<Double, Double> found) {
        assertEquals(lat, found.first, 0.0);
        assertEquals(lon, found.second, 0.0);
    }

    @Test
    public void readsEntriesSkippingHeaderCommentsAndBadLines() throws Exception {
        BaseStation.BaseStations stations = table("bs.csv",
                "1,1,1,9.0,9.0\n"                              // the first line is a header
                + "# 2,2,2,9.0,9.0\n; 2,2,3,9.0,9.0\n% 2,2,4,9.0,9.0\n\n"
                + "21585, 11779, 54019, 41.4215, 2.27888\n"
                + "4106,7,x,1.0,1.0\n"                          // a bad number drops the line
                + "4106,7,5\n"                                  // too few fields
                + "4106,7,100,38.5,-77.5,10\n"                  // bstep: BIDs 100, 110, 120
                + "4106,7,300,39.5,-78.5,abc\n"                 // an unreadable bstep: one station
                + "3,3,3,-10.25,20.75\n");

        assertAt(41.4215, 2.27888, stations.findCoordinates(21585, 11779, 54019));
        // Six entries survive: the 21585 station, the three stepped BIDs 100, 110 and 120, the
        // single station at BID 300, and 3,3,3.
        assertEquals(6, stations.length());
        assertAt(0, 0, stations.findCoordinates(1, 1, 1));
        assertAt(0, 0, stations.findCoordinates(2, 2, 2));
        assertAt(38.5, -77.5, stations.findCoordinates(4106, 7, 100));
        assertAt(38.5, -77.5, stations.findCoordinates(4106, 7, 110));
        assertAt(38.5, -77.5, stations.findCoordinates(4106, 7, 120));
        // With a step of 10 starting at 100, the stations stop at 120, so BID 130 is not found.
        assertAt(0, 0, stations.findCoordinates(4106, 7, 130));
        assertAt(39.5, -78.5, stations.findCoordinates(4106, 7, 300));
        assertAt(0, 0, stations.findCoordinates(4106, 7, 310));
        assertAt(-10.25, 20.75, stations.findCoordinates(3, 3, 3));
        assertAt(0, 0, stations.findCoordinates(0, 3, 3));
    }

    @Test
    public void findsEveryStationOfAnUnsortedTable() throws Exception {
        StringBuilder text = new StringBuilder("SID,NID,BID,latitude,longitude\n");
        for (int i = 0; i < 200; i++) {
            // Since 73 and 200 share no factor, k runs through every value from 0 to 199 exactly
            // once, in a shuffled order.
            int k = (i * 73) % 200;                            // a shuffled order
            text.append(k % 7 + 1).append(',').append(k % 3 + 1).append(',').append(k + 1)
                    .append(',').append(k).append(".5,-").append(k).append(".25\n");
        }
        BaseStation.BaseStations stations = table("many.csv", text.toString());
        for (int k = 0; k < 200; k++) {
            // BID k+1 is unique, so each key finds exactly its own row. For example, k = 4 gives
            // key (5, 2, 5) at 4.5, -4.25.
            assertAt(k + 0.5, -(k + 0.25), stations.findCoordinates(k % 7 + 1, k % 3 + 1, k + 1));
        }
        assertEquals(200, stations.length());
    }

    @Test
    public void aMissingFileHasNoStations() {
        // A missing file leaves an empty table rather than throwing.
        BaseStation.BaseStations stations = new BaseStation.BaseStations("absent.csv");
        assertAt(0, 0, stations.findCoordinates(4106, 7, 100));
        assertEquals(0, stations.length());
    }
}
