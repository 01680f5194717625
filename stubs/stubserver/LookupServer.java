/*
 * Stand-in for the two web services CellTracker calls (not the real ones): the cell tower
 * lookup (mmap_url) and the external address service (whatsmyIP). It listens on 127.0.0.1 only:
 *   POST /mmap  reads the binary request that CellTracker.writeMmapData writes, looks the cell up
 *               in a CSV table (stubs/cell_lookup_table.csv) and answers in the layout that
 *               readMmapData reads: code 0 with the position, or code 1 (NOT FOUND).
 *   GET  /ip    answers the caller's own address as text, with a trailing newline.
 * Run: java -cp target/classes stubserver.LookupServer PORT [TABLE]   (PORT 0 picks a free port)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LookupServer {
    public static final String DEFAULT_TABLE = "stubs/cell_lookup_table.csv";

    /** MCC:MNC-or-SID:LAC-or-NID:CID-or-BID to {latitude, longitude, accuracy}. */
    private final Map<String, double[]> cells = new HashMap<>();
    private final HttpServer server;

    private LookupServer(int port, String table) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(table), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s*,\\s*");
            cells.put(f[0].trim() + ":" + f[1] + ":" + f[2] + ":" + f[3],
                    new double[] {Double.parseDouble(f[4]), Double.parseDouble(f[5]), Double.parseDouble(f[6])});
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mmap", this::lookup);
        server.createContext("/ip", this::address);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 for a free port) with the given cell table. */
    public static LookupServer start(int port, String table) throws IOException {
        return new LookupServer(port, table);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void lookup(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        int n1 = in.readShort();
        in.readLong();
        in.readUTF();   // country
        in.readUTF();   // device
        in.readUTF();   // version
        in.readUTF();   // client
        int n2 = in.readByte();
        in.readInt();
        in.readInt();
        in.readInt();   // 0 for GSM and LTE, 4 for CDMA
        in.readUTF();
        int cid = in.readInt();
        int lac = in.readInt();
        int mnc = in.readInt();
        int mcc = in.readInt();
        double[] cell = cells.get(mcc + ":" + mnc + ":" + lac + ":" + cid);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(n1);
        out.writeByte(n2);
        if (cell == null) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
            out.writeInt((int) Math.round(cell[0] * 1e6));
            out.writeInt((int) Math.round(cell[1] * 1e6));
            out.writeInt((int) cell[2]);
            out.writeInt(0);
            out.writeUTF("");
        }
        out.flush();
        send(exchange, body.toByteArray());
    }

    private void address(HttpExchange exchange) throws IOException {
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        send(exchange, (caller + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        LookupServer server = start(port, args.length > 1 ? args[1] : DEFAULT_TABLE);
        System.out.println("LookupServer listening on 127.0.0.1:" + server.getPort());
    }
}
