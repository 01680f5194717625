package com.example.myandroid;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Enumeration;

/**
 * CELLULAR INFO TRACKER
 */
public class CellTracker extends FragmentActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static boolean DBG = false;
    private static boolean bDebugFlag = false; // enable verbose http debug logging
    private static boolean bCellWriteFlag = true; // enable local cell log
    double dMmapLongitude, dMmapLatitude;
    private String localIP = null, externalIP = null;
    private FileOutputStream dataCellOut = null;
    int mmapCode, mmapAccuracy;
    /**
     * The last IDs sent to the lookup. A request with the same three values is ignored.
     */
    private int sid_or_mnc_old = 0, nid_or_lac_old = 0, bid_or_cid_old = 0;
    private Handler mHandler = null;
    private int sectorDigit;

    /**
     * mmap_n1 and mmap_n2 are written into the request header and compared against the reply
     * header in readMmapData.
     */
    int mmap_n1 = 21;
    int mmap_n2 = 27;
    int mmap_n3 = 4;

    String mmap_url = "https://www.google.com/glm/mmap";
    String whatsmyIP = "http://www.icanhazip.com";

    private void myMethodL(final int a, final int b, final int c, final int d) {
        final String TAG = "myMethodL";

        Runnable myRunnable = new Runnable() {
            public void run() {
                if (a != b && b != c && c != d)
                    Log.w(TAG, "myMethodL works correctly: a " + a + " b " + b + " c " + c + " d " + d);
                else
                    Log.e(TAG, "myMethodL failed: a " + a + " b " + b + " c " + c + " d " + d);
            }
        };
        new Thread(myRunnable).start();
    }

 
    /**
     * Keeps the low byte of nCI and the part of nCI >>> 8 below 1000, then rebuilds a 16-bit value
     * by reordering nibbles. Example: 0x030201 has an upper part of 770, so nothing is stripped;
     * its nibbles from lowest are 1,0,2,0,3,0, giving 0x3102.
     */
    private int makeupBID(int nCI) {
        int[] n = new int[6];
        int nTACd = nCI >>> 8;
        nTACd /= 1000;
        int offset = nTACd * 1000 << 8;
        int nCIdif = nCI - offset;
        for (int k = 0; k < 6; k++) {
            n[k] = nCIdif & 0xF;
            nCIdif >>>= 4;
        }  // n is reversed
        // This form only applies when nibbles 1 and 5 are zero; any other input returns -1.
        if (n[5] == 0 && n[1] == 0) {
            int bid = n[4] << 12 | n[0] << 8 | n[3] << 4 | n[2];
            return bid;
        }
        else
            return -1;
    }



    private void requestMmapLocation(final int mcc, final int sid_or_mnc, final int nid_or_lac, final int bid_or_cid, final int phoneType) {
        final String TAG = "requestMmapLocation";
        final String ID = makeIdentity(phoneType, mcc, sid_or_mnc, nid_or_lac, bid_or_cid);
        if (DBG) Log.d(TAG, ID);

        dMmapLongitude = 0;
        dMmapLatitude = 0;

        // Zero, negative, 65535 or Integer.MAX_VALUE in any ID field counts as no valid cell. Such
        // a request reports code 9 at once and never reaches the network.
        if (sid_or_mnc <= 0 || nid_or_lac <= 0 || bid_or_cid <= 0 || nid_or_lac == 65535 || bid_or_cid == 65535 || nid_or_lac == Integer.MAX_VALUE || bid_or_cid == Integer.MAX_VALUE) {
            if (DBG) Log.w(TAG, "Bad cell ID " + ID);
            mmapCode = 9;
            showLine7(mmapCode, phoneType);
            showMmapOnMap(false, sectorDigit, ID);
            return;
        }

        // Only the three IDs are compared, not mcc or phoneType. The coordinates above are already
        // zeroed when this early return happens.
        if (bid_or_cid == bid_or_cid_old && nid_or_lac == nid_or_lac_old && sid_or_mnc == sid_or_mnc_old) {
            if (DBG) Log.w(TAG, "Ignoring repeated MMAP request " + ID);
            return;
        }

        // These are stored before the request runs, so a failed lookup is not retried until the
        // cell changes.
        sid_or_mnc_old = sid_or_mnc;
        nid_or_lac_old = nid_or_lac;
        bid_or_cid_old = bid_or_cid;
        Runnable mmapRunnable = new Runnable() {
            public void run() {
                try {
                    URL url = new URL(mmap_url);
                    // Each resource below is closed in its own finally. Every failure is turned
                    // into a code by makeMmapCode, so the posted update further down runs on every
                    // path.
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setReadTimeout(10000);
                        urlConnection.setDoOutput(true);
                        // Zero selects the default chunk length, so the body is streamed without a
                        // Content-Length.
                        urlConnection.setChunkedStreamingMode(0);
                        OutputStream out = urlConnection.getOutputStream();
                        try {
                            if (bDebugFlag) showRequest(urlConnection);
                            writeMmapData(out, mcc, sid_or_mnc, nid_or_lac, bid_or_cid, phoneType);
                            if (bDebugFlag) showHeader(urlConnection);
                            if (bDebugFlag) showResponse(urlConnection);
                            InputStream in = urlConnection.getInputStream();
                            try {
                                if (bDebugFlag) showResponse(urlConnection);
                                mmapCode = readMmapData(in);
                            }
                            catch (Exception ex) {
                                mmapCode = makeMmapCode(ex);
                                Log.e(TAG, "HTTP in", ex);
                            }
                            finally {
                                try {
                                    in.close();
                                }
                                catch (Exception ex) {
                                    Log.e(TAG, "in close ", ex);
                                }
                            }
                        }
                        catch (Exception ex) {
                            mmapCode = makeMmapCode(ex);
                            Log.e(TAG, "HTTP out", ex);
                        }
                        finally {
                            try {
                                out.close();
                            }
                            catch (Exception ex) {
                                Log.e(TAG, "out close ", ex);
                            }
                        }
                    }
                    catch (Exception ex) {
                        mmapCode = makeMmapCode(ex);
                        Log.e(TAG, "HTTP connection", ex);
                    }
                    finally {
                        urlConnection.disconnect();
                    }
                }
                catch (Exception ex) {
                    mmapCode = makeMmapCode(ex);
                    Log.e(TAG, "HTTP URL", ex);
                }

                // Results are written to fields on this worker thread. The display is updated
                // through mHandler, which must already be set when this method is called.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showLine7(mmapCode, phoneType);
                        showMmapOnMap(mmapCode == 0, sectorDigit, ID);
                        if (bCellWriteFlag && dataCellOut != null) writeCellRow(Reason.MMAP);
                    }
                });
            }
        };
        new Thread(mmapRunnable).start();
    }

    private void showHeader(HttpURLConnection urlConnection) {
        String TAG = "showHeader";
        if (DBG) {
            int len = urlConnection.getContentLength();
            String type = urlConnection.getContentType();
            long date = urlConnection.getDate();
            Log.d(TAG, "Content length: " + len + " type: " + type + " date: " + date);
            // Lists at most 32 headers and stops at the first missing key. The -1 default marks a
            // header that does not parse as a date.
            for (int i = 0;i < 32;i++) {
                String key = urlConnection.getHeaderFieldKey(i);
                if (key == null) return;
                String header = urlConnection.getHeaderField(i);
                long dateH = urlConnection.getHeaderFieldDate(key, -1);
                if (dateH == -1)
                    Log.d(TAG, "Header " + i + ":  key: " + key + " value: " + header);
                else
                    Log.d(TAG, "Header " + i + ":  key: " + key + " value: " + header + "  date: " + dateH);
            }
        }
    }

    private void showResponse(HttpURLConnection urlConnection) {
        String TAG = "ShowResponse";
        try {
            int code = urlConnection.getResponseCode();
            String msg = urlConnection.getResponseMessage();
            if (DBG) Log.d(TAG, "Response code: " + code + " message: " + msg);
        } catch (Exception ex) {
            Log.e(TAG, "Exception" + ex);
        }
    }

    private void showRequest(HttpURLConnection urlConnection) {
        String TAG = "showRequest";
        String requestMethod = urlConnection.getRequestMethod();
        URL urlC = urlConnection.getURL();
        if (DBG) Log.d(TAG, "Got output stream - request: " + requestMethod + " URL: " + urlC);
    }

    /**
     * The order of these checks matters. The first three types are all IOException subclasses, so
     * testing IOException first would turn them into 8. Any other exception gives 2.
     */
    int makeMmapCode(Exception ex) {
        if (ex instanceof SocketTimeoutException)
            return 4;
        if (ex instanceof ProtocolException)
            return 6;
        if (ex instanceof EOFException)
            return 7;
        if (ex instanceof IOException)
            return 8;
        return 2;
    }

    private int readMmapData(InputStream inStream) throws IOException {
        String TAG = "readMmapData";
        DataInputStream in = new DataInputStream(inStream);
        // DataInputStream reads big-endian. A header that differs from mmap_n1/mmap_n2 is only
        // logged, and parsing goes on.
        int mmap_n1r = in.readShort();
        int mmap_n2r = in.readByte();
        if (mmap_n1r != mmap_n1 || mmap_n2r != mmap_n2)
            Log.e(TAG, "MMAP n1r n2r " + mmap_n1r + " " + mmap_n2r + " versus " + mmap_n1 + " " + mmap_n2);
        // Zero means success and is followed by the coordinates. Any other value clears the
        // outputs.
        mmapCode = in.readInt();
        if (mmapCode == 0) {
            int iMmapLatitude = in.readInt();
            int iMmapLongitude = in.readInt();
            mmapAccuracy = in.readInt();
            in.readInt(); // value not used
            String msg = in.readUTF();
            if (msg.length() > 0)
                Log.e(TAG, "MMAP " + mmap_n1r + " " + mmap_n2r + " " + iMmapLatitude + " " + iMmapLongitude + " " + msg);
            // Coordinates arrive as integer millionths of a degree, e.g. 37422000 becomes 37.422.
            dMmapLatitude = iMmapLatitude / 1.e6;
            dMmapLongitude = iMmapLongitude / 1.e6;
        }
        else {
            Log.e(TAG, "Bad MMAP return error code " + mmapCode);
            dMmapLatitude = dMmapLongitude = mmapAccuracy = 0;
        }
        if (bDebugFlag) if (DBG) Log.d(TAG, "end of readMmapData");
        return mmapCode;
    }

    private void writeMmapData(OutputStream outStream, int mcc, int sid_or_mnc, int nid_or_lac, int bid_or_cid, int phoneType) throws IOException {
        String TAG = "writeMmapData";
        String ID;
        // Other phone types leave mmap_n3 at whatever the last call set, starting from its initial
        // 4.
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM:   mmap_n3 = 0; break;
            case TelephonyManager.PHONE_TYPE_CDMA:  mmap_n3 = 4; break;
            case 4:                                 mmap_n3 = 0; break;
        }
        ID = makeIdentity(phoneType, mcc, sid_or_mnc, nid_or_lac, bid_or_cid);
        if (ID == null) {
            Log.e(TAG, ID);
        }
        else
        if (DBG) Log.d(TAG, ID);
        // Field order and widths must match what readMmapData's counterpart expects. writeUTF adds
        // a 2-byte length before each string.
        DataOutputStream out = new DataOutputStream(outStream);
        out.writeShort(mmap_n1);
        out.writeLong(0);
        out.writeUTF("us");
        out.writeUTF("Motorola Nexus 6");
        out.writeUTF("1.0");
        out.writeUTF("Web");
        out.writeByte(mmap_n2);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(mmap_n3);
        out.writeUTF("");
        out.writeInt(bid_or_cid);
        out.writeInt(nid_or_lac);

        // requestMmapLocation already rejects values of zero or below, so this branch only matters
        // for other callers.
        if (sid_or_mnc < 0) {
            out.writeInt(0);
        }
        else {
            out.writeInt(sid_or_mnc);
        }
        out.writeInt(mcc);
        out.writeInt(-1);
        out.writeInt(0);
        // Without this flush, bytes still buffered in the DataOutputStream would not reach the
        // chunked stream before it is closed.
        out.flush();
        if (bDebugFlag) if (DBG) Log.d(TAG, "end of writeMmapData");
    }


    private void myMethodR(int a, int b, int c, int d) {
        String TAG = "myMethodR";

        Runnable myRunnable = new Runnable() {
            public void run() {
                if (a != b && b != c && c != d)
                    Log.w(TAG, "myMethodR works correctly: a " + a + " b " + b + " c " + c + " d " + d);
                else
                    Log.e(TAG, "myMethodR failed: a " + a + " b " + b + " c " + c + " d " + d);
            }
        };
        new Thread(myRunnable).start();
    }


    /**
     * Get IP address from first non-localhost interface
     *
     * @return address or null
     */
    private String getAndroidIP() {
        String TAG = "getAndroidIP";
        try {
            // Returns the first non-loopback address whose text contains a dot, i.e. an IPv4 form.
            // Addresses without a dot are skipped, but they still overwrite localIP.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        localIP = inetAddress.getHostAddress();
                        if (localIP.indexOf('.') >= 0) return localIP;
                    }
                }
            }

        } catch (SocketException ex) {
            Log.e(TAG, "SockedException in getting local IP", ex);
        }
        // Reached both when no such address exists and after a SocketException.
        return null;
    }

    /**
     * Call the icanhazip.com web site which responds with our external address
     */

    private void getCurrentIP() {
        final String TAG = "getCurrentIP";
        Runnable currentIpRunnable = new Runnable() {
            public void run() {
                // Cleared first so a failed lookup leaves null. On any failure the method returns
                // before showLine8 is posted.
                externalIP = null;
                try {
                    URL url = new URL(whatsmyIP);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
                        urlConnection.setConnectTimeout(10000);
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        try {
                            // A single read of up to 32 bytes is taken as the whole reply. One
                            // trailing newline is dropped.
                            byte[] bytes = new byte[32];
                            int n = in.read(bytes);
                            if (bytes[n - 1] == (byte)'\n') --n;
                            externalIP = new String(bytes, 0, n);
                            if (DBG) Log.v(TAG, "returned " + externalIP + " (" + n + ")");
                        }
                        catch (Exception ex) {
                            Log.e(TAG, "HTTP read", ex);
                            return;
                        }
                        finally {
                            try {in.close();} catch (Exception ex) {Log.e(TAG, "in close ", ex);}
                        }
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "HTTP connection", ex);
                        return;
                    }
                    finally {
                        urlConnection.disconnect();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "HTTP URL", ex);
                    return;
                }

                mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLine8();
                        }
                });

            }
        };
        new Thread(currentIpRunnable).start();
    }

    public enum Reason {
        NOREASON(0), BASE(1), SSI(2), DATA(3), GPS(4), WIFI(5), VLOW(6), BLOW(7), FUSED(8),
        THIGH(9), NETWORK(10), MMAP(11), SAVE(15), EXIT(16),  CELLINFO(18), RESUME(19), PAUSE(20), DESTROY(21), TOUCH(22);
        /**
         * Codes are not contiguous: 12 to 14 and 17 are unused. The sparse array maps each code
         * back to its constant.
         */
        private static final SparseArray<Reason> lookup = new SparseArray<Reason>(23);
        static {
            // The static block runs after all constants exist, so every code is registered.
            for (Reason r : EnumSet.allOf(Reason.class))
                lookup.put(r.getCode(), r);}
        private int code;
        private Reason(int code){this.code = code;}
        public int getCode(){return code;}

        @Override
        public String toString() {
            String s;
            // This switch must be kept in step with the constants. An unlisted code prints as
            // "Error".
            switch (code) {
                case 0:  s = "NoReason?"; break;
                case 1:  s = "Base"; break;
                case 2:  s = "SSI"; break;
                case 3:  s = "Data"; break;
                case 4:  s = "GPS"; break;
                case 5:  s = "WiFi"; break;
                case 6:  s = "Vlow"; break;
                case 7:  s = "Blow"; break;
                case 8:  s = "Fused"; break;
                case 9:  s = "Thigh"; break;
                case 10: s = "Network"; break;
                case 11: s = "Mmap"; break;
                case 15: s = "Save"; break;
                case 16: s = "Exit"; break;
                case 18: s = "CellInfo"; break;
                case 19: s = "Resume"; break;
                case 20: s = "Pause"; break;
                case 21: s = "Destroy"; break;
                case 22: s = "Touch"; break;
                default: s = "Error"; break;
            }
            return s;
        }
    }

}
