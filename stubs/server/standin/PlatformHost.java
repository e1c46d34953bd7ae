/*
 * Stand-in for the platform server (Constants.DOMAIN_NAME, sdk-api.example): the API in its
 * Blowfish {"data": ...} envelope, the login form posts, receipts and image uploads, and the web
 * forms (login, account, dashboard, payment) whose buttons call the SDK's bridge. It keeps what it
 * is sent (accounts, tokens, characters, events, push ids, orders, images) and answers from it.
 */
package standin;

import com.caldaza.utils.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class PlatformHost implements HttpHandler {

    /** The same value as the SDK's EncryptionUtils key. */
    private static final String BLOWFISH_KEY = "BLOWFISH_KEY_PLACEHOLDER";
    private static final String SESSION_COOKIE = "caldaza_session";
    /** The keys of an account that make the after-login answer. */
    private static final String[] AFTER_LOGIN_KEYS = {"saveLogin", "userInfo", "ntf", "menu", "enable_dashboard", "show_ads", "enable_timer", "timer"};

    /** Game settings by app key, made when a key is first seen: {"game": {...}, "noti_mode": bool}. */
    public static final Map<String, JSONObject> GAMES = new ConcurrentHashMap<>();
    /** Accounts by login ("device:ID", "facebook:TOKEN", "google:ID_TOKEN", "zalo:CODE"). */
    public static final Map<String, JSONObject> ACCOUNTS = new ConcurrentHashMap<>();
    /** Accounts by the access tokens handed out at login. */
    public static final Map<String, JSONObject> TOKENS = new ConcurrentHashMap<>();
    /** Every event received: {"data": {...}, "headers": {caldaza-* headers}}. */
    public static final List<JSONObject> EVENTS = new CopyOnWriteArrayList<>();
    public static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

    /** Products sold on the payment form, with their price in cents. */
    public static final Map<String, String> PRODUCTS = new HashMap<>(Map.of("gem_100", "100", "gem_500", "500"));

    private static final AtomicInteger IDS = new AtomicInteger(1000);

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            switch (path) {
                case "/plf/Oauthv2/getInfoBeforeAuthenv3.json": infoBeforeAuthen(ex); break;
                case "/plf/Oauthv2/getInfoAfterAuthenv3.json": infoAfterAuthen(ex); break;
                case "/plf/Oauthv2/saveFCM.json": saveFcm(ex); break;
                case "/plf/Oauthv2/saveCharacter.json": saveCharacter(ex); break;
                case "/plf/Oauthv3/saveEventClient.json": saveEvent(ex); break;
                case "/plf/payments/googleRetrieveReceipt.json": googleReceipt(ex); break;
                case "/plf/payments/paypalRetrieveReceipt.json": paypalReceipt(ex); break;
                case "/plf/users/zaloAccessToken.json": zaloLogin(ex); break;
                case "/plf/users/loginPlayNow": guestLogin(ex); break;
                case "/plf/users/loginFacebook": identityLogin(ex, "access_token", "facebook"); break;
                case "/plf/users/loginGoogle": identityLogin(ex, "id_token", "google"); break;
                case "/plf/users/updateFromFacebookV2": upgradeFacebook(ex); break;
                case "/plf/issues/uploadImage": uploadImage(ex); break;
                case "/plf/users/login": loginPage(ex); break;
                case "/plf/users/dashboard": dashboardPage(ex); break;
                case "/plf/payments/index": paymentPage(ex); break;
                case "/plf/payments/pay": webPay(ex); break;
                default:
                    byte[] image = path.startsWith("/plf/issues/image/") ? IMAGES.get(path.substring(18)) : null;
                    if (image != null) {
                        Exchanges.send(ex, 200, "image/png", image);
                    } else {
                        Exchanges.send(ex, 404, "text/plain", "no such page " + path);
                    }
            }
        } catch (Exception e) {
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    private static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    /** The account named by the caldaza-token header, else by the session cookie. */
    private static JSONObject account(HttpExchange ex) {
        String token = header(ex, "caldaza-token");
        for (String cookies : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split(";")) {
                if (token == null && cookie.trim().startsWith(SESSION_COOKIE + "=")) {
                    token = cookie.trim().substring(SESSION_COOKIE.length() + 1);
                }
            }
        }
        return token == null ? null : TOKENS.get(token);
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject json) throws IOException {
        Exchanges.send(ex, code, "application/json", json.toString());
    }

    private static void sendEncoded(HttpExchange ex, JSONObject json) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(BLOWFISH_KEY.getBytes(StandardCharsets.UTF_8), "Blowfish"));
        byte[] encrypted = cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8));
        sendJson(ex, 200, new JSONObject().put("data", Base64.getEncoder().encodeToString(encrypted)));
    }

    private static JSONObject game(String appKey) throws Exception {
        synchronized (GAMES) {
            if (!GAMES.containsKey(appKey)) {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
                rsa.initialize(2048);
                String publicKey = Base64.getEncoder().encodeToString(rsa.generateKeyPair().getPublic().getEncoded());
                GAMES.put(appKey, new JSONObject().put("noti_mode", false).put("game", new JSONObject()
                        .put("time_session", 10).put("google_iab", new JSONObject().put("hashkey", publicKey))));
            }
            return GAMES.get(appKey);
        }
    }

    /** Puts a game in notification mode (its players are asked to let it draw over other apps) or out of it. */
    public static void setNotiMode(String appKey, boolean on) throws Exception {
        game(appKey).put("noti_mode", on);
    }

    private static void infoBeforeAuthen(HttpExchange ex) throws Exception {
        String appKey = header(ex, "caldaza-appkey");
        sendEncoded(ex, appKey != null && !appKey.isEmpty() ? game(appKey) : new JSONObject());
    }

    private static void infoAfterAuthen(HttpExchange ex) throws Exception {
        JSONObject account = account(ex);
        if (account == null) {
            Exchanges.send(ex, 401, "text/plain", "not logged in");
            return;
        }
        JSONObject answer = new JSONObject();
        for (String key : AFTER_LOGIN_KEYS) {
            if (account.has(key)) {
                answer.put(key, account.get(key));
            }
        }
        sendEncoded(ex, answer);
    }

    /** Done for a known account only: a 401 otherwise. */
    private static JSONObject loggedIn(HttpExchange ex) throws IOException {
        JSONObject account = account(ex);
        if (account == null) {
            Exchanges.send(ex, 401, "text/plain", "not logged in");
        }
        return account;
    }

    private static void saveFcm(HttpExchange ex) throws Exception {
        String regId = Exchanges.form(ex).get("regid");
        JSONObject account = loggedIn(ex);
        if (account != null) {
            account.getJSONObject("push_ids").put(regId, System.currentTimeMillis());
            sendJson(ex, 200, new JSONObject().put("status", 0));
        }
    }

    private static void saveCharacter(HttpExchange ex) throws Exception {
        Map<String, String> form = Exchanges.form(ex);
        JSONObject account = loggedIn(ex);
        if (account != null) {
            account.getJSONObject("characters").put(form.get("areaid") + "/" + form.get("roleid"), new JSONObject(form));
            sendJson(ex, 200, new JSONObject().put("status", 0));
        }
    }

    private static void saveEvent(HttpExchange ex) throws Exception {
        JSONObject headers = new JSONObject();
        for (Map.Entry<String, List<String>> entry : ex.getRequestHeaders().entrySet()) {
            if (entry.getKey().toLowerCase().startsWith("caldaza")) {
                headers.put(entry.getKey().toLowerCase(), entry.getValue().get(0));
            }
        }
        EVENTS.add(new JSONObject().put("data", new JSONObject(Exchanges.form(ex).get("data"))).put("headers", headers));
        sendJson(ex, 200, new JSONObject().put("status", 0).put("count", EVENTS.size()));
    }

    /** {"status": "0", the order...} or {"status": "1", "message"}. */
    private static JSONObject order(HttpExchange ex, JSONObject account, String transaction, String product, String price,
                              String state, String roleId, String areaId) throws Exception {
        JSONObject answer = new JSONObject().put("status", "1");
        if (account == null) {
            answer.put("message", "not logged in");
        } else if (transaction == null || product == null) {
            answer.put("message", "bad receipt");
        } else if (account.getJSONObject("orders").has(transaction)) {
            answer.put("message", "receipt already used");
        } else {
            answer.put("status", "0").put("user_id", account.getJSONObject("userInfo").getJSONObject("User").get("user_id"))
                    .put("order_id", String.valueOf(IDS.incrementAndGet())).put("order_product", product)
                    .put("details", product).put("time", String.valueOf(System.currentTimeMillis() / 1000))
                    .put("platform_price", price).put("game_price", price).put("state", state)
                    .put("game_role_id", roleId).put("game_area_id", areaId).put("is_sandbox", "1");
            account.getJSONObject("orders").put(transaction, answer);
        }
        return answer;
    }

    private static void googleReceipt(HttpExchange ex) throws Exception {
        JSONObject receipt = new JSONObject(Exchanges.form(ex).get("transaction_receipt"));
        JSONObject purchase = new JSONObject(receipt.getString("original_json"));
        String product = purchase.optString("productId", null);
        sendJson(ex, 200, order(ex, account(ex), purchase.optString("purchaseToken", null), product,
                purchase.optString("price", PRODUCTS.getOrDefault(product, "0")), purchase.optString("developerPayload", ""),
                header(ex, "caldaza-role-id"), header(ex, "caldaza-area-id")));
    }

    private static void paypalReceipt(HttpExchange ex) throws Exception {
        Map<String, String> form = Exchanges.form(ex);
        sendJson(ex, 200, order(ex, account(ex), form.get("transaction_receipt"), "paypal", "0", "",
                form.get("game_role_id"), form.get("game_area_id")));
    }

    /** Finds or makes the account of a login and hands out a new token for it. */
    private static JSONObject login(HttpExchange ex, String identity, String method) throws JSONException {
        JSONObject account;
        boolean created;
        synchronized (ACCOUNTS) {
            account = ACCOUNTS.get(identity);
            created = account == null;
            if (created) {
                account = newAccount(method);
                ACCOUNTS.put(identity, account);
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, account);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
        return new JSONObject()
                .put("User", new JSONObject().put("is_register", created ? 1 : 0).put("register_name", method).toString())
                .put("maccess_token", token)
                .put("token_expire", String.valueOf(System.currentTimeMillis() / 1000 + 30 * 24 * 3600));
    }

    private static JSONObject newAccount(String method) throws JSONException {
        int id = IDS.incrementAndGet();
        long now = System.currentTimeMillis();
        JSONArray menu = new JSONArray()
                .put(new JSONObject().put("id", 1).put("priority", 1).put("is_tab", true).put("show", true)
                        .put("title", "Tài khoản").put("horizontal_show", true).put("horizontal_title", "Tài khoản")
                        .put("action", new JSONArray().put(new JSONObject().put("id", 11).put("title", "Tài khoản").put("action", Constants.URL_USER))))
                .put(new JSONObject().put("id", 2).put("priority", 2).put("show", true).put("title", "Tin tức")
                        .put("horizontal_show", true).put("horizontal_title", "Tin tức").put("action", Constants.URL_USER));
        return new JSONObject()
                .put("saveLogin", "1")
                .put("userInfo", new JSONObject()
                        .put("User", new JSONObject().put("user_id", String.valueOf(id)).put("account_id", "acc" + id)
                                .put("username", method + id).put("vip", "VIP 0")
                                .put("vip_image", "https://" + Constants.DOMAIN_NAME + "/plf/vip/0.png"))
                        .put("UserDaily", new JSONObject().put("type_hello", "play_now".equals(method) ? 2 : 1).put("title", "Đăng nhập hằng ngày").put("coin", 10)))
                .put("ntf", new JSONArray().put(new JSONObject().put("id", 2).put("noti", true)))
                .put("menu", menu)
                .put("enable_dashboard", true)
                .put("show_ads", 1)
                .put("enable_timer", true)
                .put("timer", new JSONArray().put(new JSONObject().put("id", 1).put("start_time", now).put("end_time", now + 3600000)))
                .put("characters", new JSONObject())
                .put("push_ids", new JSONObject())
                .put("orders", new JSONObject());
    }

    /** The page that hands a login result to the SDK through its JavaScript bridge. */
    private static void sendLoginPage(HttpExchange ex, JSONObject result) throws IOException {
        Exchanges.send(ex, 200, "text/html; charset=utf-8", "<html><body><script>" + Constants.JS_BRIDGE_NAME
                + ".mobAppSDKexecute(\"mobLoginSuccess\", " + JSONObject.quote(result.toString()) + ");</script></body></html>");
    }

    private static void guestLogin(HttpExchange ex) throws Exception {
        Map<String, String> form = Exchanges.form(ex);
        String device = form.get("mac_address");
        byte[] digest = MessageDigest.getInstance("SHA-1").digest((device + "abc").getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder();
        for (byte b : digest) {
            key.append(String.format("%02x", b));
        }
        if (device == null || device.isEmpty() || !key.toString().equals(form.get("key"))) {
            Exchanges.send(ex, 403, "text/plain", "bad device key");
            return;
        }
        sendLoginPage(ex, login(ex, "device:" + device, "play_now"));
    }

    private static void identityLogin(HttpExchange ex, String field, String method) throws Exception {
        String value = Exchanges.form(ex).get(field);
        if (value == null || value.isEmpty()) {
            Exchanges.send(ex, 400, "text/plain", "no " + field);
            return;
        }
        sendLoginPage(ex, login(ex, method + ":" + value, method));
    }

    /** Links a Facebook login to the logged-in account, then logs in through it. */
    private static void upgradeFacebook(HttpExchange ex) throws Exception {
        String token = Exchanges.form(ex).get("token");
        JSONObject account = loggedIn(ex);
        if (account != null) {
            ACCOUNTS.put("facebook:" + token, account);
            account.getJSONObject("userInfo").getJSONObject("UserDaily").put("type_hello", 1);
            sendLoginPage(ex, login(ex, "facebook:" + token, "facebook"));
        }
    }

    private static void zaloLogin(HttpExchange ex) throws Exception {
        String code = Exchanges.query(ex).get("zl_oauthCode");
        if (code == null || code.isEmpty()) {
            Exchanges.send(ex, 400, "text/plain", "no zl_oauthCode");
            return;
        }
        JSONObject zaloAccount = OAuthHost.issued(code);
        String identity = "zalo:" + (zaloAccount == null ? code : zaloAccount.get("uid"));
        sendJson(ex, 200, new JSONObject().put("data", login(ex, identity, "zalo").toString()));
    }

    /** Keeps the one part of a multipart post (UploadBitmapTask) and answers where it is served. */
    private static void uploadImage(HttpExchange ex) throws Exception {
        JSONObject account = loggedIn(ex);
        if (account == null) {
            return;
        }
        String type = header(ex, "Content-Type");
        String boundary = type == null ? "" : type.substring(type.indexOf("boundary=") + 9);
        String body = new String(Exchanges.body(ex), StandardCharsets.ISO_8859_1);
        int start = body.indexOf("\r\n\r\n");
        int end = body.indexOf("\r\n--" + boundary + "--");
        if (boundary.isEmpty() || start < 0 || end < start) {
            Exchanges.send(ex, 400, "text/plain", "no image part");
            return;
        }
        String id = String.valueOf(IDS.incrementAndGet());
        IMAGES.put(id, body.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1));
        sendJson(ex, 200, new JSONObject().put("status", 0).put("url", "https://" + Constants.DOMAIN_NAME + "/plf/issues/image/" + id));
    }

    /** The account of a page request; its token also goes into the session cookie for the page's links. */
    private static JSONObject pageAccount(HttpExchange ex) {
        JSONObject account = account(ex);
        String token = header(ex, "caldaza-token");
        if (account != null && token != null) {
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/");
        }
        return account;
    }

    private static void sendPage(HttpExchange ex, String title, String body) throws IOException {
        Exchanges.send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h3>"
                + title + "</h3>\n" + body + "</body></html>");
    }

    /** A button whose script calls the SDK's bridge. */
    private static String button(String id, String text, String command, Object params) {
        return "<button id=\"" + id + "\" onclick='" + Constants.JS_BRIDGE_NAME + ".mobAppSDKexecute(" + JSONObject.quote(command)
                + ", " + JSONObject.quote(String.valueOf(params)) + ")'>" + text + "</button>\n";
    }

    private static String user(JSONObject account) throws JSONException {
        return account.getJSONObject("userInfo").getJSONObject("User").getString("username");
    }

    /** The login form, or the account page of a logged-in user. */
    private static void loginPage(HttpExchange ex) throws Exception {
        JSONObject account = pageAccount(ex);
        if (account != null) {
            sendPage(ex, "Tài khoản " + user(account), button("btn_link_facebook", "Liên kết Facebook", "mobFacebookForUpdate", ""));
            return;
        }
        sendPage(ex, "Đăng nhập", button("btn_guest", "Chơi ngay", "mobLoginGuest", "")
                + button("btn_facebook", "Facebook", "mobLoginStartFb", "")
                + button("btn_google", "Google", "mobLoginGooglePlay", "")
                + button("btn_zalo", "Zalo", "mobLoginZalo", ""));
    }

    private static void dashboardPage(HttpExchange ex) throws Exception {
        JSONObject account = pageAccount(ex);
        if (account == null) {
            sendPage(ex, "Hãy đăng nhập", "");
            return;
        }
        String userId = account.getJSONObject("userInfo").getJSONObject("User").getString("user_id");
        String site = "https://game.example/";
        sendPage(ex, "Xin chào " + user(account), button("btn_browser", "Trang game", "mobOpenBrowser", new JSONObject().put("url", site))
                + button("btn_fanpage", "Fan page", "mobOpenFanPage", new JSONObject().put("id", "caldazagame"))
                + button("btn_group", "Nhóm", "mobOpenGroup", new JSONObject().put("id", "caldazagroup"))
                + button("btn_email", "Email hỗ trợ", "mobSendEmail", new JSONObject().put("email", "support@game.example").put("subject", "Hỗ trợ " + userId))
                + button("btn_sms", "Tin nhắn hỗ trợ", "mobSendSMS", new JSONObject().put("phone", "19001234").put("body", "HT " + userId))
                + button("btn_call", "Gọi hỗ trợ", "mobMakePhoneCall", new JSONObject().put("phone", "19001234"))
                + button("btn_share", "Chia sẻ", "mobActionShareFB", new JSONObject().put("link", site))
                + button("btn_invite", "Mời bạn", "mobAppInvite", new JSONObject().put("link", site + "invite/" + userId))
                + button("btn_contact", "Liên hệ", "mobOpenContact", new JSONObject().put("url", site + "contact"))
                + button("btn_copy", "Sao chép ID", "mobCopyToClipboard", new JSONObject().put("text", userId))
                + button("btn_modal", "Tài khoản", "mobOpenModal", new JSONObject().put("url", Constants.URL_USER))
                + button("btn_offerwall", "Kiếm xu", "mobOpenOfferWall", "")
                + button("btn_friend", "Chọn bạn", "mobChooseFriend", new JSONObject().put("message", "Cùng chơi với " + user(account) + " nhé!"))
                + button("btn_track", "Nhận quà", "track", new JSONObject().put("event", "gift_click").put("params", new JSONObject().put("from", "dashboard")))
                + button("btn_upload", "Gửi ảnh lỗi", "loadImageUpload", new JSONObject().put("url", "https://" + Constants.DOMAIN_NAME + "/plf/issues/uploadImage"))
                + button("btn_issue", "Ảnh đã gửi", "mobGetIssue", "")
                + button("btn_clear", "Bỏ ảnh", "mobGetError", ""));
    }

    /** Each product twice: through Google Play (the SDK's in-app billing) or paid on the web (a link). */
    private static void paymentPage(HttpExchange ex) throws Exception {
        JSONObject account = pageAccount(ex);
        if (account == null) {
            sendPage(ex, "Hãy đăng nhập", "");
            return;
        }
        StringBuilder body = new StringBuilder();
        for (String product : new TreeSet<>(PRODUCTS.keySet())) {
            String query = "product_id=" + product + "&state=" + encode(Exchanges.query(ex).get("state"))
                    + "&role_id=" + encode(header(ex, "caldaza-role-id")) + "&area_id=" + encode(header(ex, "caldaza-area-id"));
            body.append(button("iap_" + product, "Google Play " + product, "mobPaymentStartIAP", new JSONObject().put("product_id", product)));
            body.append("<a id=\"pay_" + product + "\" href=\"/plf/payments/pay?" + query.replace("&", "&amp;") + "\">Thẻ " + product + "</a>\n");
        }
        sendPage(ex, "Nạp " + user(account), body.toString());
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The web payment: the order is made and handed to the SDK by the answer page's script. */
    private static void webPay(HttpExchange ex) throws Exception {
        Map<String, String> query = Exchanges.query(ex);
        String product = query.get("product_id");
        JSONObject answer = order(ex, account(ex), UUID.randomUUID().toString(), PRODUCTS.containsKey(product) ? product : null,
                PRODUCTS.get(product), query.get("state"), query.get("role_id"), query.get("area_id"));
        Exchanges.send(ex, 200, "text/html; charset=utf-8", "<html><body><script>" + Constants.JS_BRIDGE_NAME
                + ".mobAppSDKexecute(\"mobPaymentSuccess\", " + JSONObject.quote(answer.toString()) + ");</script></body></html>");
    }
}
