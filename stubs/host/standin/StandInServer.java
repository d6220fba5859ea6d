// Stand-in for the analytics balancer and its worker, and for the Graph API's profile request
// (servers that cannot be had here): an HTTP server on 127.0.0.1 that checks signatures with the
// app's secret, answers the balancer's functions from its own config and clock, verifies receipts,
// and keeps every metrics report it receives, by user. Starting it points the SDK's address
// settings (eltenix.balancer.url, eltenix.graph.url) at it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {

    private final HttpServer server;
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> graphProfiles = new ConcurrentHashMap<>();
    /** The config it answers the balancer's config request with; a test may change it. */
    public final JSONObject config = new JSONObject();
    /** A test's own reply to the config request, in place of the computed one. */
    public volatile String configReply;
    /** While set, reports are refused with status 500. */
    public volatile boolean refuseReports;
    /** Seconds added to this server's clock. */
    public volatile long clockOffset;
    /** Each report received, by user (cuid when sent, else uid): {"params": query, "report": body}. */
    public final Map<String, List<JSONObject>> reports = new ConcurrentHashMap<>();

    public StandInServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/web", exchange -> handle(exchange, this::web));
        server.createContext("/core", exchange -> handle(exchange, this::core));
        server.createContext("/graph/", exchange -> handle(exchange, this::graph));
        server.start();
        config.put("configVersion", "1").put("timeForRequest", 60).put("countForRequest", 10)
                .put("eventParamsCount", 10).put("useCustomUDID", false)
                .put("excludeMetrics", new JSONArray()).put("excludeProfileKeys", new JSONArray());
        System.setProperty("eltenix.balancer.url", url("/web"));
        System.setProperty("eltenix.graph.url", url("/graph/"));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void addApp(String applicationKey, String secretKey) {
        secrets.put(applicationKey, secretKey);
    }

    /** A Graph user: the profile that a request with this token gets. */
    public void addGraphUser(String token, JSONObject profile) {
        graphProfiles.put(token, profile);
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        Object answer(Map<String, String> query, byte[] body, String path) throws Exception;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        String reply;
        try {
            Map<String, String> query = new TreeMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", "UTF-8"));
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0) body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            Object answer = handler.answer(query, body, exchange.getRequestURI().getPath());
            if (answer instanceof Integer) {
                status = (Integer) answer;
                reply = "{\"error\":" + status + "}";
            } else {
                reply = answer.toString();
            }
        } catch (Exception e) {
            status = 400;
            reply = "{\"error\":\"" + e + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** True when "s" is the MD5 of the other parameters (sorted), the body and the app's secret. */
    private boolean isSigned(Map<String, String> query, byte[] body) throws Exception {
        String secret = secrets.get(query.get("id"));
        if (secret == null || !query.containsKey("s")) return false;
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> param : query.entrySet()) {
            if (!param.getKey().equals("s")) signed.append(param.getKey()).append('=').append(param.getValue());
        }
        signed.append(new String(body, StandardCharsets.UTF_8)).append(secret);
        byte[] digest = MessageDigest.getInstance("MD5").digest(signed.toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest)).equals(query.get("s"));
    }

    private Object web(Map<String, String> query, byte[] body, String path) throws Exception {
        switch (String.valueOf(query.get("f"))) {
            case "get_worker_server_url_v3":
                if (!isSigned(query, body)) return 403;
                if (configReply != null) return configReply;
                JSONObject posted = new JSONObject(new String(body, StandardCharsets.UTF_8));
                boolean current = config.optString("configVersion").equals(posted.optString("configVersion"));
                return new JSONObject(config.toString()).put("result", current ? 0 : 1).put("worker", url(""));
            case "check_receipt_v2":
                return new JSONObject().put("status", receiptStatus(body));
            case "get_current_time":
                if (!isSigned(query, body)) return 403;
                return new JSONObject().put("time", System.currentTimeMillis() / 1000 + clockOffset);
            default:
                return 404;
        }
    }

    /** 0 when the receipt's SHA1withRSA signature holds for the posted key, 1 when not, 2 when unreadable. */
    private int receiptStatus(byte[] body) {
        try {
            JSONObject metric = new JSONObject(new String(body, StandardCharsets.UTF_8));
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(metric.getString("publicKey"))));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(metric.getString("receipt").getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(metric.getString("signature"))) ? 0 : 1;
        } catch (Exception e) {
            return 2;
        }
    }

    private Object core(Map<String, String> query, byte[] body, String path) throws Exception {
        if (!isSigned(query, body)) return 403;
        if (refuseReports) return 500;
        String user = query.containsKey("cuid") ? query.get("cuid") : query.get("uid");
        JSONObject report = new JSONObject().put("params", new JSONObject(query))
                .put("report", new JSONObject(new String(body, StandardCharsets.UTF_8)));
        reports.computeIfAbsent(user, key -> new ArrayList<>()).add(report);
        return "{}";
    }

    private Object graph(Map<String, String> query, byte[] body, String path) {
        JSONObject profile = graphProfiles.get(String.valueOf(query.get("access_token")));
        String userId = path.substring("/graph/".length()).replace("/", "");
        return profile != null && profile.optString("id").equals(userId) ? profile : 400;
    }
}
