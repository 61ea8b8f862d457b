// Stand-in for the app's status server, which is the maker's and can't be had here (see README).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

/**
 * Builds the station database from the tables in a data folder (stubs/data: one CSV file a table, its header
 * the column definitions) and serves, on 127.0.0.1:
 * <ul>
 * <li>GET /mtrChecker/api.php?deviceId=..&amp;dbVer=.. : {"status":3,"dbUrl":..,"dbVer":..} when
 * dbVer is older than the database served, else {"status":1};</li>
 * <li>GET /mtrChecker/mtr_db.sqlite : the database file.</li>
 * </ul>
 * The app reaches it as its HTTP proxy, so the app's own address stays. Arguments: port, data folder.
 */
public class StatusServer {

    public static final int DB_VERSION = 2;

    private final HttpServer server;
    private final byte[] database;

    public StatusServer(int port, File dataDir) throws Exception {
        database = buildDatabase(dataDir);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mtrChecker/api.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String dbVer = query == null ? "" : query.replaceAll("(^|.*&)dbVer=([^&]*).*", "$2");
            int clientVersion = dbVer.matches("\\d+") ? Integer.parseInt(dbVer) : 0;
            String dbUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/mtrChecker/mtr_db.sqlite";
            String json = clientVersion < DB_VERSION
                    ? "{\"status\":3,\"dbUrl\":\"" + dbUrl + "\",\"dbVer\":\"" + DB_VERSION + "\"}"
                    : "{\"status\":1}";
            send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/mtrChecker/mtr_db.sqlite", exchange -> send(exchange, "application/octet-stream", database));
        server.start();
    }

    public void stop() {
        server.stop(0);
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
