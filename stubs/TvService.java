// Stand-in for the TV service (Xtream-style player_api.php with its stream and image files).
// Not the real service: it serves the data file a run gives it and checks the credentials in it.
// Run: java -cp target/stubs/json-20240303.jar stubs/TvService.java PORT stubs/tv-data.json
// "{base}" in the data file stands for this server's own address, e.g. http://localhost:8080;
// ids in "missing_streams" are listed but have no stream file (404).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class TvService {
    static JSONObject data;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)
                .replace("{base}", "http://localhost:" + port));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", TvService::handle);
        server.start();
        System.out.println("TV service stand-in on http://localhost:" + port);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static boolean valid(String user, String pass) {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("username").equals(user) && u.getString("password").equals(pass)) return true;
        }
        return false;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + path + " agent=" + exchange.getRequestHeaders().getFirst("User-Agent"));
        try {
            if (path.equals("/player_api.php")) { api(exchange, query(exchange.getRequestURI().getRawQuery())); return; }
            if (path.startsWith("/images/")) { send(exchange, 200, "image/png", poster(path)); return; }
            String[] parts = path.split("/");
            // /live|movie|series/<user>/<pass>/<id>.<ext>
            if (parts.length == 5 && valid(parts[2], parts[3])) {
                String id = parts[4].replaceAll("\\..*$", "");
                String list = parts[1].equals("live") ? "live_streams" : parts[1].equals("movie") ? "vod_streams" : null;
                boolean missing = data.optJSONArray("missing_streams") != null
                        && data.getJSONArray("missing_streams").toList().contains(id);
                if (!missing && (list != null ? find(data.getJSONArray(list), "stream_id", id) : episode(id))) {
                    // Whatever extension the path asks for, the reply is a two-second WAV tone
                    // pitched from the id, so a player gets audio only, whereas an Xtream-style
                    // service streams the channel or file itself in the container the extension
                    // names.
                    send(exchange, 200, "audio/wav", tone(Integer.parseInt(id)));
                    return;
                }
            }
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void api(HttpExchange exchange, Map<String, String> q) throws IOException {
        String user = q.getOrDefault("username", ""), pass = q.getOrDefault("password", "");
        String action = q.getOrDefault("action", "");
        Object answer;
        if (!valid(user, pass)) answer = new JSONObject().put("user_info", new JSONObject().put("auth", 0));
        else if (action.isEmpty()) answer = new JSONObject()
                .put("user_info", new JSONObject().put("auth", 1).put("username", user).put("status", "Active"))
                .put("server_info", new JSONObject().put("url", "localhost"));
        else if (action.equals("get_series_info")) {
            JSONObject info = data.getJSONObject("series_info").optJSONObject(q.getOrDefault("series_id", ""));
            answer = info == null ? new JSONObject().put("episodes", new JSONObject()) : info;
        } else {
            String key = action.replaceFirst("^get_", "");
            if (!data.has(key)) { send(exchange, 404, "text/plain", new byte[0]); return; }
            answer = data.get(key);
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    static boolean find(JSONArray rows, String field, String id) {
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).optString(field).equals(id)) return true;
        return false;
    }

    static boolean episode(String id) {
        JSONObject shows = data.getJSONObject("series_info");
        for (String show : shows.keySet()) {
            JSONObject seasons = shows.getJSONObject(show).getJSONObject("episodes");
            for (String season : seasons.keySet()) if (find(seasons.getJSONArray(season), "id", id)) return true;
        }
        return false;
    }

    /** Two seconds of a sine tone as 8 kHz mono WAV, its pitch taken from the stream id. */
    static byte[] tone(int id) {
        int rate = 8000, samples = rate * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        double pitch = 220 + id % 20 * 20;
        for (int i = 0; i < samples; i++) wav.putShort((short) (Math.sin(2 * Math.PI * pitch * i / rate) * 8000));
        return wav.array();
    }

    /** A solid poster whose colour is taken from its name. */
    static byte[] poster(String path) throws IOException {
        BufferedImage image = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xFF) / 255f, 0.5f, 0.7f));
        g.fillRect(0, 0, 120, 180);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
