/*
 * Stand-in for the tracking server (tracking.example), not part of the SDK. It issues SDK ids with
 * their private keys, and takes events in the two forms the SDK's EventTracker sends: et=0, a form
 * signed with the shared secret; et=1, a file encrypted with the key issued for the sdkId. It keeps
 * the events it accepts, by app id, and answers {"error":0}; anything it cannot accept gets a
 * non-zero error.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingHost implements HttpHandler {

    static final String SECRET = "SIGNATURE_SECRET_PLACEHOLDER";
    static final String[] SIGNED = {"pl", "appId", "oauthCode", "data", "apps", "ts", "zdId", "an", "av", "et", "gzip", "socialAcc"};

    private static final Map<String, String> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, List<JSONObject>> EVENTS = new ConcurrentHashMap<>();

    /** The events accepted so far for an app, in the order they came. */
    public static List<JSONObject> received(String appId) {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS.getOrDefault(appId, new ArrayList<>()));
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        try {
            if (path.equals("/apps/mobile/sdkid")) {
                answer = issue(Exchanges.form(exchange));
            } else if (path.equals("/apps/mobile/android")) {
                answer = "1".equals(Exchanges.query(exchange).get("et")) ? encrypted(exchange) : signed(exchange, path);
            } else {
                Exchanges.send(exchange, 404, "text/plain", "no such path " + path);
                return;
            }
        } catch (Exception e) {
            answer = error(-3, "bad request: " + e);
        }
        Exchanges.send(exchange, 200, "application/json", answer.toString());
    }

    private static JSONObject issue(Map<String, String> form) throws Exception {
        if (form.getOrDefault("appId", "").isEmpty() || form.getOrDefault("zdId", "").isEmpty()) {
            return error(-3, "appId and zdId are needed");
        }
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        String sdkId = UUID.randomUUID().toString();
        String privateKey = Base64.getEncoder().encodeToString(key);
        KEYS.put(sdkId, privateKey);
        return new JSONObject().put("error", 0).put("data", new JSONObject().put("sdkId", sdkId).put("privateKey", privateKey));
    }

    private static JSONObject signed(HttpExchange exchange, String path) throws Exception {
        Map<String, String> form = Exchanges.form(exchange);
        StringBuilder message = new StringBuilder("http://").append(exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", ""))
                .append(path).append('?');
        for (int i = 0; i < SIGNED.length; i++) {
            message.append(i > 0 ? "&" : "").append(SIGNED[i]).append('=').append(form.getOrDefault(SIGNED[i], ""));
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sig = new StringBuilder();
        for (byte b : mac.doFinal(message.toString().getBytes(StandardCharsets.UTF_8))) {
            sig.append(String.format("%02x", b));
        }
        if (!sig.toString().equals(form.get("sig"))) {
            return error(-1, "invalid signature");
        }
        return keep(form.get("appId"), form.get("data"));
    }

    private static JSONObject encrypted(HttpExchange exchange) throws Exception {
        String key = KEYS.get(Exchanges.query(exchange).getOrDefault("sdkId", ""));
        if (key == null) {
            return error(-2, "unknown sdkId");
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String body = new String(Exchanges.body(exchange), StandardCharsets.ISO_8859_1);
        int part = body.indexOf("name=\"zce\"");
        int start = body.indexOf("\r\n\r\n", part) + 4;
        byte[] file = body.substring(start, body.indexOf("\r\n" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new IvParameterSpec(file, 0, 16));
        JSONObject content = new JSONObject(new String(cipher.doFinal(file, 16, file.length - 16), StandardCharsets.UTF_8));
        return keep(content.getString("appId"), content.getString("data"));
    }

    private static JSONObject keep(String appId, String data) throws Exception {
        JSONArray events = new JSONObject(data).getJSONArray("evt");
        synchronized (EVENTS) {
            List<JSONObject> kept = EVENTS.computeIfAbsent(appId, k -> new ArrayList<>());
            for (int i = 0; i < events.length(); i++) {
                kept.add(events.getJSONObject(i));
            }
        }
        return new JSONObject().put("error", 0);
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject(Map.of("error", code, "message", message));
    }
}
