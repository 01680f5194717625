/*
 * Tests the app's log files and its crash handling. It covers rotating the cell log after a set
 * number of rows and the media scan of the closed file, writing again after streams fail and are
 * reopened from the menu, and the crash file plus log rows written by the uncaught-exception
 * handler before it exits. Rows are produced by pushing signal changes and fused fixes, with
 * settle or looper idling in between.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 12 and 17: log files with their rotation and media scan, and the crash file. */
@RunWith(RobolectricTestRunner.class)
public class LogTest extends DeviceTest {

    /**
     * split drops trailing empty strings, so a header plus N newline-terminated rows gives N + 1
     * parts and the method returns N.
     */
    private static int rowsOf(File file) throws Exception {
        return Device.read(file).split("\n").length - 1;
    }

    @Test
    public void cellLogRotatesAfter3333RowsAndIsScanned() throws Exception {
        device.launch(true);
        File first = Device.logFile("cell");
        int rssi = -60;
        while (!device.line(1).contains("(3332)")) {               // line 1 counts the rows before this one
            device.shadowTelephony.setSignalStrength(Device.gsmSignal(rssi = (rssi == -60 ? -62 : -60), 0));
        }
        assertEquals(first, Device.logFile("cell"));
        Thread.sleep(1100);                                  // file names carry the time to the second
        device.shadowTelephony.setSignalStrength(Device.gsmSignal(-70, 0));

        File second = Device.logFile("cell");
        assertTrue(second.getName(), second.getName().matches("cell_\\d{8}_\\d{6}\\.csv"));
        assertTrue(!first.equals(second));
        // The first file holds 3334 rows after the header, and the -70 row goes to a new file.
        assertEquals(3334, rowsOf(first));
        // The new file holds only its header, which shows the rotation happens before a row is
        // written.
        assertEquals(0, rowsOf(second));
        boolean scanned = false;
        for (Intent i : shadowOf(device.app).getBroadcastIntents()) {
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(first).equals(i.getData());
        }
        assertTrue(scanned);
    }

    private void fusedFix(double lat) {
        // Advances the main looper by 6 s, so the simulated fix falls past the 5 s request
        // interval and is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));   // past the requests' 5 s interval
        shadowOf(device.locationManager).simulateLocation(Device.fix(LocationManager.FUSED_PROVIDER, lat, -122.3493, 10f));
        device.settle();
    }

    @Test
    public void logsWriteAgainWhenReopenedAfterAFailedWrite() throws Exception {
        device.launch(true);
        for (String stream : new String[] {"dataCellOut", "dataGpsOut"}) {
            ((OutputStream) ReflectionHelpers.getField(device.activity, stream)).close();   // the storage fails
        }
        device.shadowTelephony.setSignalStrength(Device.gsmSignal(-80, 0));
        fusedFix(47.6205);

        Thread.sleep(1100);                                  // file names carry the time to the second
        // Each menu item is picked twice (off, then on), which closes and reopens that log as a
        // new file.
        for (int id : new int[] {R.id.menuCell, R.id.menuCell, R.id.menuGps, R.id.menuGps}) device.menu(id);
        device.shadowTelephony.setSignalStrength(Device.gsmSignal(-90, 0));
        fusedFix(47.63);

        // Only the -90 row is in the new cell file. The -80 row was written while the stream was
        // closed.
        assertEquals(1, Device.count("cell", ",SSI,"));
        assertEquals(1, Device.count("gps", "GNSS LL "));
    }

    @Test
    public void uncaughtExceptionWritesTheCrashFileAndExits() throws Exception {
        device.launch(true);
        // Captures the default handler that launch left installed. Device clears it for each new
        // test.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        // exits catches the handler's call to System.exit, so the test can go on to inspect the
        // files.
        assertTrue(Device.exits(() -> handler.uncaughtException(Thread.currentThread(),
                new RuntimeException("boom", new IllegalStateException("inner")))));

        File[] crashes = new File(Environment.getExternalStorageDirectory(), "CellTracker/crash").listFiles();
        assertEquals(1, crashes.length);
        String crash = Device.read(crashes[0]);
        // The crash file starts with the version line and the top exception, followed by the cause
        // and a stack that includes this test's source.
        assertTrue(crash, crash.startsWith("CellTracker Version 2.3.483 (483)  (release)\n\nException: java.lang.RuntimeException: boom\n"));
        assertTrue(crash, crash.contains("Caused by: java.lang.IllegalStateException: inner\n"));
        assertTrue(crash, crash.contains("LogTest.java:"));
        String log = Device.read(Device.logFile("cell"));
        assertTrue(log, log.contains("// Uncaught Exception java.lang.RuntimeException: boom wrote to " + crashes[0].getName()));
        assertTrue(log, log.contains(",Exit,"));
    }
}
