/*
 * Serves a fixed Xtream-style API and one M3U file on a free local port for the tests. Each
 * request records its User-Agent, and handle then picks a body by path and by substrings of the
 * query. Wrong credentials get an auth-0 answer, a query with no action gets auth 1, and each
 * known action gets canned JSON. liveStreams and m3u are plain fields, so tests can change the
 * data between requests.
 */
package tv.firstwave.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A small Xtream-style provider on this machine for the tests: user viewer, password secret. */
final class Provider {
    final HttpServer server;
    /** The user agent of the last request. */
    volatile String agent;
    /**
     * Three channels, two in category 1 and one in category 2; tests replace this to check that a
     * refresh fetches again.
     */
    String liveStreams = "[{\"stream_id\":\"101\",\"name\":\"Harbour News\",\"category_id\":\"1\"},"
            + "{\"stream_id\":\"102\",\"name\":\"City Weather\",\"category_id\":\"1\"},"
            + "{\"stream_id\":\"201\",\"name\":\"Cartoon Corner\",\"category_id\":\"2\"}]";
    String m3u = "#EXTM3U\n#EXTINF:-1 group-title=\"Radio\" tvg-logo=\"\",Lake FM\nhttp://localhost/lake.mp3\n";

    Provider() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url() { return "http://localhost:" + server.getAddress().getPort(); }

    void handle(HttpExchange exchange) throws java.io.IOException {
        agent = exchange.getRequestHeaders().getFirst("User-Agent");
        // String.valueOf turns a missing query into the text null, so the contains checks below
        // need no null test.
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String path = exchange.getRequestURI().getPath(), body = null;
        if (path.equals("/list.m3u")) body = m3u;
        else if (path.equals("/player_api.php")) {
            // The credentials must appear in this order. Actions are matched by substring, so
            // get_series_info is checked before get_series, which it contains.
            if (!query.contains("username=viewer&password=secret")) body = "{\"user_info\":{\"auth\":0}}";
            else if (!query.contains("action=")) body = "{\"user_info\":{\"auth\":1}}";
            else if (query.contains("get_live_categories"))
                body = "[{\"category_id\":\"1\",\"category_name\":\"News\"},{\"category_id\":\"2\",\"category_name\":\"Kids\"}]";
            else if (query.contains("get_live_streams")) body = liveStreams;
            else if (query.contains("get_vod_categories")) body = "[{\"category_id\":\"10\",\"category_name\":\"Drama\"}]";
            else if (query.contains("get_vod_streams"))
                body = "[{\"stream_id\":\"1001\",\"name\":\"Autumn Letters\",\"category_id\":\"10\",\"rating\":\"6\",\"container_extension\":\"mp4\"},"
                        + "{\"stream_id\":\"1002\",\"name\":\"Balloon Summer\",\"category_id\":\"10\",\"rating\":\"8\",\"container_extension\":\"mkv\"}]";
            else if (query.contains("get_series_categories")) body = "[{\"category_id\":\"20\",\"category_name\":\"Mystery\"}]";
            else if (query.contains("get_series_info"))
                body = "{\"episodes\":{\"1\":[{\"id\":\"30011\",\"episode_num\":1,\"title\":\"Arrival\",\"container_extension\":\"mp4\"}]}}";
            else if (query.contains("get_series")) body = "[{\"series_id\":\"3001\",\"name\":\"Quiet Village\",\"category_id\":\"20\"}]";
        }
        // An unknown path or action leaves body null and gets 404. An empty body is sent with
        // length -1, which HttpServer takes as no response body.
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
