/*
 * Stand-in for the club site, which can't be reached from these machines; tests start it. It
 * serves HTTPS on 127.0.0.1:443 with a certificate for club-site.example (stubs/club-site.p12,
 * password club-site), which stubs/hosts maps to this machine, and makes this JVM trust that
 * certificate. GET /api/news answers 401 unless the Cookie header carries a __Host-barra-convidado
 * token whose first segment, base64url JSON, has an "exp" in the future; otherwise 200 with
 * {"items": [...]}, the first "limit" of the items published so far.
 */
package clubsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClubSite implements AutoCloseable {
    private static final char[] PASSWORD = "club-site".toCharArray();
    private final List<JSONObject> items = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    private ClubSite(SSLContext tls) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0); server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/news", this::news); server.start();
    }
    public static ClubSite start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12"); try (InputStream in = new FileInputStream("stubs/club-site.p12")) { keys.load(in, PASSWORD); }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); km.init(keys, PASSWORD);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); tm.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS"); tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory()); return new ClubSite(tls);
    }
    public void publish(JSONObject item) { items.add(item); }
    @Override public void close() { server.stop(0); }

    private void news(HttpExchange exchange) throws java.io.IOException {
        int status = 200; String body = "";
        try {
            if (!"GET".equals(exchange.getRequestMethod())) status = 405;
            else if (!signedIn(exchange.getRequestHeaders().getFirst("Cookie"))) status = 401;
            else {
                int limit = 100; String query = exchange.getRequestURI().getQuery(); if (query != null) for (String pair : query.split("&")) if (pair.startsWith("limit=")) limit = Integer.parseInt(pair.substring(6));
                JSONArray out = new JSONArray(); for (JSONObject item : items.subList(0, Math.min(limit, items.size()))) out.put(item);
                body = new JSONObject().put("items", out).toString();
            }
        } catch (Exception e) { status = 400; }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8); exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length); try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
    private static boolean signedIn(String cookie) throws Exception {
        if (cookie == null) return false;
        for (String part : cookie.split(";")) {
            String t = part.trim(); if (!t.startsWith("__Host-barra-convidado=")) continue;
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(t.substring(23).split("\\.")[0]), StandardCharsets.UTF_8));
            return payload.optLong("exp", 0) > System.currentTimeMillis() / 1000L;
        }
        return false;
    }
}
