// Stand-in for the support server (https://support.example/player/api/): playback reports get a
// fresh reference. It also stands for the licence server behind app access and always refuses.
// Run: java -cp target/stubs/json-20240303.jar stubs/SupportServer.java ADDRESS PORT KEYSTORE.p12

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class SupportServer {
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], Integer.parseInt(args[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(args[2])));
        server.createContext("/player/api/support/report", SupportServer::report);
        server.createContext("/player/api/access/activate", SupportServer::activate);
        server.start();
        System.out.println("Support stand-in on https://" + args[0] + ":" + args[1]);
    }

    static SSLContext tls(String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** A report must carry every field the app sends, with the right types. */
    static void report(HttpExchange exchange) throws IOException {
        try {
            JSONObject r = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            r.getString("category"); r.getInt("errorCode"); r.getInt("httpStatus"); r.getString("appVersion");
            r.getString("deviceModel"); r.getInt("androidApi"); r.getLong("dnsRevision"); r.getString("playback");
            String reference = String.format("%012X", random.nextLong() & 0xFFFFFFFFFFFFL);
            System.out.println("report " + r + " -> " + reference);
            send(exchange, 200, new JSONObject().put("reference", reference));
        } catch (Exception bad) {
            send(exchange, 400, new JSONObject().put("error", "Malformed report"));
        }
    }

    static void activate(HttpExchange exchange) throws IOException {
        System.out.println("activation refused");
        send(exchange, 403, new JSONObject().put("error", "Activation refused"));
    }

    static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
