package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellConfigLte;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 3, 4 and 5: signal strength, cell info lists and data connection changes. */
@RunWith(RobolectricTestRunner.class)
public class SignalTest extends DeviceTest {

    /** An LTE cell whose signal strength is in ASU (0..31), as Android before 10 kept it. */
    static CellInfo lte(boolean registered, int tac, int ci, int pci, int rsrp) {
        CellSignalStrengthLte signal = new CellSignalStrengthLte(-60, rsrp, -10, 12, 9, 3, 6);
        // Written by reflection after construction, so the field holds 25, inside the 0..31 ASU
        // range, whatever the constructor put there.
        ReflectionHelpers.setField(signal, "mSignalStrength", 25);
        return new CellInfoLte(CellInfo.CONNECTION_PRIMARY_SERVING, registered, SystemClock.elapsedRealtimeNanos(),
                new CellIdentityLte(ci, pci, tac, 5230, new int[0], 10000, "310", "260", null, null, Collections.emptyList(), null),
                signal, new CellConfigLte());
    }

    @Test
    public void lteSignalShowsTheLinesAndFetchesAllCellInfoLater() throws Exception {
        List<CellInfo> cells = new ArrayList<>();
        device.shadowTelephony.setAllCellInfo(cells);
        device.shadowTelephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        device.launch(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // the fetch posted on resume

        device.shadowTelephony.setSignalStrength(Device.gsmSignal(-85, 3));
        device.settle();
        assertTrue(device.line(2), device.line(2).startsWith("GSM  dBm -85 BER 3"));
        assertTrue(device.line(10), device.line(10).startsWith("4G 310:260 (SIM)"));
        assertEquals(2, Device.count("cell", ",SSI,"));

        cells.add(lte(true, 7410, 0x1A2B3C, 301, -95));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(device.line(10), device.line(10).startsWith("4G "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The cell id appears in decimal and hex: 0x1A2B3C is 1715004, after TAC 7410 and before
        // PCI 301.
        assertTrue(device.line(10), device.line(10).startsWith("LTE 310:260 7410:1715004 (0x1A2B3C) 301"));
        assertTrue(device.line(11), device.line(11).startsWith("LTE SS "));
        assertTrue(device.line(11), device.line(11).contains(" RP -95 RQ -10 SN   1.2 CQ 3 TA 6"));
    }

    @Test
    public void cellInfoListsOfEachKindFillTheirLines() throws Exception {
        device.launch(true);

        // The GSM cell's cid 26025 is shown again in hex as 0x65A9.
        device.shadowTelephony.setAllCellInfo(Collections.singletonList(Device.gsmInfo(310, 260, 4660, 26025, -91)));
        device.settle();
        assertTrue(device.line(1), device.line(1).startsWith("GSM  310:260 4660:26025 (0x65A9) SW"));
        assertTrue(device.line(3), device.line(3).startsWith("GSM ARFCN 80BSIC 7 "));
        assertTrue(device.line(6), device.line(6).startsWith("MCC:MNC 310:260 Carrier"));
        assertTrue(device.line(7), device.line(7).startsWith("MMAP 47.60620 -122.33210 s 1200"));

        device.shadowTelephony.setAllCellInfo(Collections.singletonList(new CellInfoWcdma(CellInfo.CONNECTION_PRIMARY_SERVING,
                true, SystemClock.elapsedRealtimeNanos(),
                new CellIdentityWcdma(4660, 26026, 211, 10700, "310", "260", null, null, Collections.emptyList(), null),
                new CellSignalStrengthWcdma(-80, 2, -90, 10))));
        device.settle();
        assertTrue(device.line(1), device.line(1).startsWith("GSM  310:260 4660:26026:211 (0x65AA) SW"));

        // Cell id 2003 shows as 0x7D3.
        device.shadowTelephony.setAllCellInfo(Collections.singletonList(lte(true, 7410, 2003, 17, -101)));
        device.settle();
        assertTrue(device.line(10), device.line(10).startsWith("LTE 310:260 7410:2003 (0x7D3) 17"));
        assertTrue(device.line(11), device.line(11).contains("RP -101 RQ -10"));

        device.shadowTelephony.setAllCellInfo(Collections.singletonList(new CellInfoCdma(CellInfo.CONNECTION_PRIMARY_SERVING,
                true, SystemClock.elapsedRealtimeNanos(),
                new CellIdentityCdma(7, 4106, 0x1234, -1440000, 720000, null, null),
                new CellSignalStrengthCdma(-75, -70, -80, -65, 8))));
        device.settle();
        assertTrue(device.line(1), device.line(1).startsWith("CDMA 4106:7:4660 (0x1234) SW"));
        assertTrue(device.line(2), device.line(2).startsWith("CDMA dBm  -75 EcIo -7 "));
        assertTrue(device.line(6), device.line(6).startsWith("BASE 50.00000 -100.00000"));
        assertTrue(Device.count("cell", ",CellInfo,") >= 8);
    }

    @Test
    public void dataConnectionChangeShowsItsToastAndTone() throws Exception {
        device.launch(true);
        // Sound is toggled first; the tone asserted below depends on it.
        device.menu(R.id.menuSound);

        // The listener the activity registered with the telephony shadow is called directly, with
        // DATA_CONNECTED (value 2) on LTE.
        device.shadowTelephony.getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
                TelephonyManager.NETWORK_TYPE_LTE);
        device.settle();

        assertEquals("DATA connected (2) unknown", ShadowToast.getTextOfLatestToast());
        assertEquals(91, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertTrue(device.line(3), device.line(3).contains(" unknown"));
        assertTrue(device.line(11), device.line(11).startsWith("4G unknown"));
        assertEquals(1, Device.count("cell", ",Data,"));
    }
}
