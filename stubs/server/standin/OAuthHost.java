/*
 * Stand-in for the OAuth server's web login page (oauth.zaloapp.com), not part of the SDK.
 * GET /v2/mobile/web-login checks what the SDK's WebLoginActivity sends (app_id a positive number,
 * pkg_name, frm=sdk), signs in the one web account it holds, issues a new code for the app and
 * redirects to the SDK's callback address with error=0, uid, code, isRegister and data
 * ({"data":{"display_name","zprotect"}}). A failed check redirects there with the error code and
 * data {"errorMsg"}. The codes it issued are kept, so other stand-ins can tell whose a code is.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthHost implements HttpHandler {

    static final String CALLBACK = "zalosdk://oauth";
    static final long UID = 5000000001L;
    static final String DISPLAY_NAME = "Người chơi Zalo";

    private static final Map<String, JSONObject> CODES = new ConcurrentHashMap<>();

    /** The account and app a code was issued for ({"uid","display_name","app_id"}), or null. */
    public static JSONObject issued(String code) {
        return CODES.get(code);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/v2/mobile/web-login")) {
            Exchanges.send(exchange, 404, "text/plain", "no such path " + exchange.getRequestURI().getPath());
            return;
        }
        String location;
        try {
            location = CALLBACK + "?" + login(Exchanges.query(exchange));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Location", location);
        Exchanges.send(exchange, 302, "text/html", "<a href=\"" + location + "\">continue</a>");
    }

    private static String login(Map<String, String> query) throws JSONException {
        if (!query.getOrDefault("app_id", "").matches("[1-9][0-9]*")) {
            return error(-14, "app_id không hợp lệ");
        }
        if (query.getOrDefault("pkg_name", "").isEmpty() || !"sdk".equals(query.get("frm"))) {
            return error(-15, "pkg_name không hợp lệ");
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        JSONObject account = new JSONObject().put("uid", UID).put("display_name", DISPLAY_NAME).put("zprotect", 0);
        CODES.put(code, new JSONObject(account.toString()).put("app_id", query.get("app_id")));
        return "error=0&uid=" + UID + "&code=" + code + "&isRegister=" + ("1".equals(query.get("reg")) ? "1" : "0")
                + "&data=" + encode(new JSONObject().put("data", account).toString());
    }

    private static String error(int code, String message) throws JSONException {
        return "error=" + code + "&data=" + encode(new JSONObject().put("errorMsg", message).toString());
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
