// Stand-in for the servers the app talks to, which can't be had here: the app's own settings,
// data and image host (aws_server_url, google_server_url), the Places nearby-search service
// (google_nearby_url) and Google Drive with the token endpoint that res/raw/cred.json names
// (ImageDownloadService). Every answer is made from the plain files under stubs/data.
// Run alone from the project's root: java stubs/StubServer.java
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    /** The port that the app's string resources name. */
    public static final int PORT = 8089;
    private static final Path DATA = Paths.get("stubs", "data");
    /** The placeholder AES key of DataService. */
    private static final byte[] KEY = new byte[16];
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("Stub server on http://localhost:" + PORT + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/settings.json", ex -> send(ex, 200, settings()));
        server.createContext("/data.zip", ex -> send(ex, 200, dataZip()));
        server.createContext("/img/", ex -> sendFile(ex, DATA.resolve("img").resolve(last(ex))));
        // Always answers status OK, even with no results, whereas the Places API reports
        // ZERO_RESULTS then; it filters only by type and radius and returns just name, vicinity
        // and location.
        server.createContext("/maps/api/place/nearbysearch/json", ex -> send(ex, 200, nearby(query(ex))));
        server.createContext("/token", ex -> {
            // Only checks that an assertion field is present, while Google's token endpoint
            // verifies the signed assertion and the grant type before it issues a token.
            if (!query(ex).containsKey("assertion")) {
                send(ex, 400, "{\"error\":\"invalid_request\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String token = UUID.randomUUID().toString();
            // Tokens are kept for the server's whole life even though the answer says they expire
            // in 3600 seconds; Google's tokens stop working after they expire.
            tokens.add(token);
            send(ex, 200, ("{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}")
                    .getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/drive/v3/files/", ex -> {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                send(ex, 401, new byte[0]);
                return;
            }
            // Sends the stored file's bytes whatever the query asks, whereas Drive v3 files.get
            // returns metadata JSON unless alt=media is requested.
            sendFile(ex, DATA.resolve("drive").resolve(last(ex) + ".png"));
        });
        server.start();
        return server;
    }

    /** The flyers, and the data version: a checksum of the data files, so any change is a new version. */
    private static byte[] settings() throws IOException {
        CRC32 crc = new CRC32();
        for (Path file : dataFiles()) {
            crc.update(file.getFileName().toString().getBytes(StandardCharsets.UTF_8));
            crc.update(Files.readAllBytes(file));
        }
        String flyers = Files.readString(DATA.resolve("flyers.json"));
        return ("{\"settings\":" + flyers + ",\"version\":{\"ver\":\"" + Long.toHexString(crc.getValue())
                + "\",\"filekey\":\"data.zip\"}}").getBytes(StandardCharsets.UTF_8);
    }

    /** Zips the data files; the ".e" files are encrypted as DataService decrypts them. */
    private static byte[] dataZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : dataFiles()) {
                String name = file.getFileName().toString();
                byte[] content = Files.readAllBytes(file);
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.endsWith(".e") ? encrypt(content) : content);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] encrypt(byte[] plain) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return Base64.getEncoder().encode(cipher.doFinal(plain));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static List<Path> dataFiles() throws IOException {
        try (Stream<Path> files = Files.list(DATA.resolve("files"))) {
            return files.sorted().collect(Collectors.toList());
        }
    }

    /**
     * The places of the asked type within the asked radius (metres) of the asked location, from
     * places.tsv (type, name, vicinity, lat, lng).
     */
    private static byte[] nearby(Map<String, String> query) throws IOException {
        String[] location = query.get("location").split(",");
        double lat = Double.parseDouble(location[0]);
        double lng = Double.parseDouble(location[1]);
        double radius = Double.parseDouble(query.get("radius"));
        StringBuilder results = new StringBuilder();
        for (String line : Files.readAllLines(DATA.resolve("places.tsv"))) {
            String[] place = line.split("\t");
            if (place.length < 5 || !place[0].equals(query.get("type"))) continue;
            double placeLat = Double.parseDouble(place[3]);
            double placeLng = Double.parseDouble(place[4]);
            if (distance(lat, lng, placeLat, placeLng) > radius) continue;
            results.append(results.length() == 0 ? "" : ",")
                    .append("{\"name\":\"").append(place[1]).append("\",\"vicinity\":\"").append(place[2])
                    .append("\",\"geometry\":{\"location\":{\"lat\":").append(placeLat)
                    .append(",\"lng\":").append(placeLng).append("}}}");
        }
        return ("{\"results\":[" + results + "],\"status\":\"OK\"}").getBytes(StandardCharsets.UTF_8);
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371009 * Math.asin(Math.sqrt(a));
    }

    /** The query string and, for a form post, the body's fields. */
    private static Map<String, String> query(HttpExchange ex) throws IOException {
        String text = ex.getRequestURI().getRawQuery();
        if ("POST".equals(ex.getRequestMethod())) {
            text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> fields = new HashMap<>();
        for (String pair : String.valueOf(text).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                fields.put(field[0], URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String last(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static void sendFile(HttpExchange ex, Path file) throws IOException {
        if (Files.isRegularFile(file)) {
            send(ex, 200, Files.readAllBytes(file));
        } else {
            send(ex, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        if (body.length > 0 && body[0] == '{') {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
