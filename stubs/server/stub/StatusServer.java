// Stand-in for the app's status server, which is the maker's and can't be had here (see README).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds the station database from the tables in a data folder (stubs/data: one CSV file a table, its header
 * the column definitions) and serves over HTTPS, with the key and certificate of stubs/status-server.p12 (for
 * status-server.example, password changeit), on 127.0.0.1:
 * <ul>
 * <li>GET /mtrChecker/api.php?deviceId=..&amp;dbVer=.. : {"status":3,"dbUrl":..,"dbVer":..} when
 * dbVer is older than the database served, else {"status":1};</li>
 * <li>GET /mtrChecker/mtr_db.sqlite : the database file.</li>
 * </ul>
 * The app reaches it as its HTTPS proxy, so the app's own address stays: the port takes CONNECT requests and
 * tunnels each to the server. Arguments: port, data folder.
 */
public class StatusServer {

    public static final int DB_VERSION = 2;

    private final HttpsServer server;
    private final ServerSocket proxy;
    private final byte[] database;

    public StatusServer(int port, File dataDir) throws Exception {
        database = buildDatabase(dataDir);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dataDir.getParentFile(), "status-server.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/mtrChecker/api.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String dbVer = query == null ? "" : query.replaceAll("(^|.*&)dbVer=([^&]*).*", "$2");
            int clientVersion = dbVer.matches("\\d+") ? Integer.parseInt(dbVer) : 0;
            String dbUrl = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/mtrChecker/mtr_db.sqlite";
            String json = clientVersion < DB_VERSION
                    ? "{\"status\":3,\"dbUrl\":\"" + dbUrl + "\",\"dbVer\":\"" + DB_VERSION + "\"}"
                    : "{\"status\":1}";
            send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/mtrChecker/mtr_db.sqlite", exchange -> send(exchange, "application/octet-stream", database));
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client)).start();
                }
            } catch (IOException closed) {
                // stop() closed the proxy port.
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
    }

    /** Reads the CONNECT request up to its blank line, answers 200, then relays bytes both ways. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket target = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            String end = "\r\n\r\n";
            for (int matched = 0, b; matched < end.length(); ) {
                if ((b = in.read()) < 0) return;
                matched = b == end.charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(target.getOutputStream());
                    target.shutdownOutput();
                } catch (IOException ignored) {
                }
            });
            up.start();
            target.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] buildDatabase(File dataDir) throws Exception {
        File file = File.createTempFile("mtr_db", ".sqlite");
        file.delete();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            for (String table : new String[]{"stations", "fares"}) {
                List<String> lines = Files.readAllLines(new File(dataDir, table + ".csv").toPath(), StandardCharsets.UTF_8);
                try (Statement create = db.createStatement()) {
                    create.execute("CREATE TABLE " + table + " (" + lines.get(0) + ")");
                }
                int columns = lines.get(0).split(",").length;
                String marks = String.join(",", Collections.nCopies(columns, "?"));
                try (PreparedStatement insert = db.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
                    for (String line : lines.subList(1, lines.size())) {
                        String[] values = line.split(",", -1);
                        for (int i = 0; i < columns; i++) insert.setString(i + 1, values[i]);
                        insert.executeUpdate();
                    }
                }
            }
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        new StatusServer(port, new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Status server stand-in on 127.0.0.1:" + port);
    }
}
