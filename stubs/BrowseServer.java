// Stand-in for the browse server (https://browse.example/player/api/browse/<action>). Not the real
// server: sessions are checked against the TV service at the host the app names; catalog pages,
// artwork and the guide (from the guide file the run gives it) are worked out here.
// Run: java -cp target/stubs/json-20240303.jar stubs/BrowseServer.java ADDRESS PORT KEYSTORE.p12 GUIDE.json

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowseServer {
    static final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static JSONObject guide;

    public static void main(String[] args) throws Exception {
        guide = new JSONObject(new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/player/api/browse/", BrowseServer::handle);
        server.start();
        System.out.println("Browse stand-in on https://" + args[0] + ":" + args[1]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), action = path.substring(path.lastIndexOf('/') + 1);
        System.out.println("browse " + action);
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (action.equals("session")) {
                String host = body.getString("host"), user = body.getString("user"), password = body.getString("password");
                JSONObject login = new JSONObject(new String(get(host + "/player_api.php?username=" + encode(user)
                        + "&password=" + encode(password), body.optString("agent")), StandardCharsets.UTF_8));
                if (login.optJSONObject("user_info") == null || login.getJSONObject("user_info").optInt("auth") != 1) {
                    send(exchange, 403, new JSONObject().put("error", "Sign-in refused"));
                    return;
                }
                String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
                sessions.put(token, body.put("catalogs", new JSONObject()));
                send(exchange, 200, new JSONObject().put("token", token).put("expires", System.currentTimeMillis() / 1000 + 3600));
                return;
            }
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            JSONObject session = auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
            if (session == null) { send(exchange, 401, new JSONObject().put("error", "Unknown token")); return; }
            switch (action) {
                case "catalog": send(exchange, 200, page(session, body)); break;
                case "artwork": send(exchange, 200, new JSONObject().put("data",
                        Base64.getEncoder().encodeToString(get(body.getString("url"), session.optString("agent"))))); break;
                case "guide": send(exchange, 200, new JSONObject().put("programs",
                        programs(body.getString("channel"), body.getLong("start"), body.getLong("end")))); break;
                case "close": sessions.remove(auth.substring(7)); send(exchange, 200, new JSONObject()); break;
                default: send(exchange, 404, new JSONObject().put("error", "Unknown action"));
            }
        } catch (Exception e) {
            send(exchange, 502, new JSONObject().put("error", String.valueOf(e)));
        }
    }

    static String encode(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }

    static byte[] get(String url, String agent) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", agent);
        if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
    }

    /** The session's catalog of a kind, loaded from the TV service once a session. */
    static JSONArray list(JSONObject session, String action) throws IOException {
        JSONObject cache = session.getJSONObject("catalogs");
        if (!cache.has(action)) cache.put(action, new JSONArray(new String(get(session.getString("host")
                + "/player_api.php?username=" + encode(session.getString("user")) + "&password="
                + encode(session.getString("password")) + "&action=" + action, session.optString("agent")), StandardCharsets.UTF_8)));
        return cache.getJSONArray(action);
    }

    static JSONObject page(JSONObject session, JSONObject body) throws IOException {
        String kind = body.getString("kind"), idField = kind.equals("series") ? "series_id" : "stream_id";
        JSONArray categories = list(session, "get_" + kind + "_categories");
        JSONArray all = list(session, kind.equals("series") ? "get_series" : "get_" + kind + "_streams");
        List<String> ids = new ArrayList<>(), groups = new ArrayList<>();
        if (body.has("ids")) for (Object id : body.getJSONArray("ids")) ids.add(String.valueOf(id));
        if (body.has("groups")) for (Object id : body.getJSONArray("groups")) groups.add(String.valueOf(id));
        String query = body.optString("query", "").toLowerCase();
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            if (body.has("ids") && !ids.contains(row.optString(idField))) continue;
            if (body.has("category") && !body.getString("category").equals(row.optString("category_id"))) continue;
            if (body.has("groups") && !groups.contains(row.optString("category_id"))) continue;
            if (body.optBoolean("hideAdult") && row.optInt("is_adult") == 1) continue;
            if (!query.isEmpty() && !row.optString("name").toLowerCase().contains(query)) continue;
            rows.add(row);
        }
        int mode = body.optInt("sort", 2);
        if (body.optBoolean("idOrder")) rows.sort(Comparator.comparingInt(row -> ids.indexOf(row.optString(idField))));
        else if (mode == 0) rows.sort(Comparator.comparingLong((JSONObject row) -> row.optLong("last_modified")).reversed());
        else if (mode == 1) rows.sort((l, r) -> l.optString("name").compareToIgnoreCase(r.optString("name")));
        else if (mode == 3) rows.sort(Comparator.comparingDouble((JSONObject row) -> row.optDouble("rating", 0)).reversed());
        else if (mode == 4) rows.sort(Comparator.comparingLong((JSONObject row) -> row.optLong("added")).reversed());
        int offset = Math.max(0, body.optInt("offset", 0)), end = Math.min(rows.size(), offset + Math.max(1, body.optInt("limit", 200)));
        JSONArray shownCategories = new JSONArray();
        for (int i = 0; i < categories.length(); i++)
            if (!body.has("groups") || groups.contains(categories.getJSONObject(i).optString("category_id")))
                shownCategories.put(categories.getJSONObject(i));
        List<JSONObject> items = offset < end ? rows.subList(offset, end) : List.of();
        return new JSONObject().put("categories", shownCategories).put("items", new JSONArray(items))
                .put("offset", offset).put("total", rows.size()).put("nextOffset", offset + items.size())
                .put("revision", Integer.toHexString(all.toString().hashCode()));
    }

    /** A channel's daily schedule laid over the days between start and end (epoch ms). */
    static JSONArray programs(String channel, long start, long end) {
        JSONArray out = new JSONArray(), day = guide.optJSONArray(channel);
        if (day == null) return out;
        ZoneId zone = ZoneId.systemDefault();
        LocalDate date = Instant.ofEpochMilli(start).atZone(zone).toLocalDate().minusDays(1);
        for (; date.atStartOfDay(zone).toInstant().toEpochMilli() <= end; date = date.plusDays(1)) {
            for (int i = 0; i < day.length(); i++) {
                JSONObject entry = day.getJSONObject(i);
                long from = date.atTime(LocalTime.parse(entry.getString("time"))).atZone(zone).toInstant().toEpochMilli();
                long to = i + 1 < day.length()
                        ? date.atTime(LocalTime.parse(day.getJSONObject(i + 1).getString("time"))).atZone(zone).toInstant().toEpochMilli()
                        : date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
                if (to > start && from < end) out.put(new JSONObject().put("start", from).put("stop", to)
                        .put("title", entry.getString("title")).put("description", entry.optString("description")));
            }
        }
        return out;
    }

    static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
