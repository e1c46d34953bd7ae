/*
 * Stand-in for the payment server (payment.example), not part of the SDK. Every call but the status
 * poll carries the app (app_id, frm=sdk) and the Zalo login (code, zaloId, loginChannel,
 * trackingAppUser); the code must be one OAuthHost issued to that user for that app.
 * - /sdk/payment/info: the app's channels, their promotions and order, the SMS service phones and
 *   the app's name, from the app's settings (setApp).
 * - /sdk/payment/giftcodes: the user's unused gift codes; a user gets two on the first ask.
 * - /sdk/payment/submit: opens a transaction on a channel (code in "channel") and answers its id,
 *   status (0 processing, 1 success, negative fail) and "from", the payer's key for status polls.
 *   Cards (serial, pin; each card once) and bank channels stay processing until their status is
 *   asked; the wallet pays from the user's balance; a gift code pays its value once; SMS waits
 *   for its message (receiveSms); Google waits for its receipt.
 * - /sdk/payment/status: zacTranxID="id1,id2" and from; a bare array
 *   [{"zacTranxId","status","amount"}] of those ids that belong to from.
 * - /sdk/payment/google/verify: checks the purchase receipt against its transaction (product,
 *   payload, each purchase token once) and completes it.
 * Errors answer {"errorCode":<0,"message"}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHost implements HttpHandler {

    static final String STATUS_URL = "https://payment.example/sdk/payment/status";
    static final String[] CHANNELS = {"zingcardChannel", "telcoChannel", "atmChannel", "redeemcodeChannel",
            "smsChannel", "zingwalletChannel", "googlewalletChannel", "creditcardChannel"};
    static final long WALLET_START = 100000;

    private static final Map<String, JSONObject> APPS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> TRANSACTIONS = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> GIFT_CODES = new ConcurrentHashMap<>();
    private static final Map<Long, Long> WALLETS = new ConcurrentHashMap<>();
    private static final Set<String> USED = ConcurrentHashMap.newKeySet();
    private static final JSONArray SMS_PHONES = new JSONArray();

    static {
        try {
            for (long amount : new long[] {10000, 20000, 50000}) {
                SMS_PHONES.put(new JSONObject().put("phone", "87" + amount / 10000 + "0").put("amount", amount));
            }
            setApp("1000", new JSONObject().put("appName", "Sample game")
                    .put("channels", new JSONArray().put("googlewalletChannel").put("atmChannel").put("telcoChannel")
                            .put("zingcardChannel").put("zingwalletChannel").put("creditcardChannel")
                            .put("redeemcodeChannel").put("smsChannel"))
                    .put("promotion", new JSONObject()
                            .put("telcoChannel", new JSONObject().put("text", "Tặng thêm <b>10%</b>"))
                            .put("atmChannel", new JSONObject().put("minAmount", 10000).put("maxAmount", 5000000).put("text", ""))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets an app's payment settings, {"appName", "channels": [names, in the order shown],
     * "promotion": {name: {"minAmount", "maxAmount", "text"}}}, and gives back the ones before.
     */
    public static JSONObject setApp(String appId, JSONObject settings) {
        return APPS.put(appId, settings);
    }

    /** The carrier hands over a message sent to a service phone. */
    public static synchronized void receiveSms(String phone, String text) {
        JSONObject tx = TRANSACTIONS.get(text.replaceFirst("^ZP ", ""));
        if (tx == null || tx.optInt("channel") != 160 || tx.optInt("status") != 0) {
            return;
        }
        try {
            if (phone.equals(tx.getString("phone"))) {
                tx.put("status", 1);
            } else {
                tx.put("status", -1).put("message", "Sai đầu số dịch vụ");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = Exchanges.form(exchange);
        String answer;
        try {
            synchronized (PaymentHost.class) {
                answer = answer(path, form);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (answer == null) {
            Exchanges.send(exchange, 404, "text/plain", "no such path " + path);
        } else {
            Exchanges.send(exchange, 200, "application/json", answer);
        }
    }

    private static String answer(String path, Map<String, String> form) throws JSONException {
        if (path.equals("/sdk/payment/status")) {
            return status(form).toString();
        }
        if (!path.equals("/sdk/payment/info") && !path.equals("/sdk/payment/giftcodes")
                && !path.equals("/sdk/payment/submit") && !path.equals("/sdk/payment/google/verify")) {
            return null;
        }
        JSONObject issued = OAuthHost.issued(form.getOrDefault("code", ""));
        JSONObject app = APPS.get(form.getOrDefault("app_id", ""));
        if (issued == null || !String.valueOf(issued.getLong("uid")).equals(form.get("zaloId"))
                || !issued.getString("app_id").equals(form.get("app_id")) || !"sdk".equals(form.get("frm"))
                || form.getOrDefault("loginChannel", "").isEmpty() || form.getOrDefault("trackingAppUser", "").isEmpty()) {
            return error(-5, "Phiên đăng nhập không hợp lệ");
        }
        if (app == null) {
            return error(-3, "Ứng dụng chưa đăng ký thanh toán");
        }
        long uid = issued.getLong("uid");
        switch (path) {
            case "/sdk/payment/info":
                return info(app).toString();
            case "/sdk/payment/giftcodes":
                return giftCodes(uid).toString();
            case "/sdk/payment/submit":
                return submit(form, uid);
            default:
                return verify(form, uid);
        }
    }

    private static JSONObject info(JSONObject app) throws JSONException {
        JSONObject answer = new JSONObject().put("errorCode", 0).put("appName", app.optString("appName"));
        JSONObject promotion = new JSONObject();
        JSONArray order = new JSONArray();
        JSONArray enabled = app.getJSONArray("channels");
        for (int i = 0; i < enabled.length(); i++) {
            String name = enabled.getString(i);
            JSONObject p = app.getJSONObject("promotion").optJSONObject(name);
            promotion.put(name, new JSONObject().put("minAmount", p == null ? -1 : p.optInt("minAmount", -1))
                    .put("maxAmount", p == null ? -1 : p.optInt("maxAmount", -1)).put("text", p == null ? "" : p.optString("text")));
            order.put(new JSONObject().put("channel", name));
        }
        for (String name : CHANNELS) {
            answer.put(name, promotion.has(name));
        }
        return answer.put("promotion", promotion).put("paymentChannel", order).put("smsServicePhones", SMS_PHONES);
    }

    private static JSONObject giftCodes(long uid) throws JSONException {
        boolean issued = false;
        JSONArray codes = new JSONArray();
        for (Map.Entry<String, JSONObject> e : GIFT_CODES.entrySet()) {
            issued |= e.getValue().getLong("uid") == uid;
            if (e.getValue().getLong("uid") == uid && !e.getValue().getBoolean("used")) {
                codes.put(new JSONObject().put("code", e.getKey()).put("text", "Mã trị giá " + e.getValue().getLong("amount") + " VNĐ"));
            }
        }
        if (!issued) {
            for (long amount : new long[] {10000, 20000}) {
                String code = "GC" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
                GIFT_CODES.put(code, new JSONObject().put("uid", uid).put("amount", amount).put("used", false));
            }
            return giftCodes(uid);
        }
        return new JSONObject().put("errorCode", 0).put("total", codes.length()).put("maxPaging", 1).put("currentPage", 1)
                .put("codes", codes).put("expiredTime", System.currentTimeMillis() + 3600000);
    }

    private static String submit(Map<String, String> form, long uid) throws JSONException {
        long amount = number(form.get("amount"));
        int channel = (int) number(form.get("channel"));
        if (form.getOrDefault("appTranxID", "").isEmpty() || form.getOrDefault("appUser", "").isEmpty() || amount < 0) {
            return error(-2, "Thông tin thanh toán không hợp lệ");
        }
        String items = form.getOrDefault("items", "null");
        if (items.startsWith("[")) {
            JSONArray list = new JSONArray(items);
            long sum = 0;
            for (int i = 0; i < list.length(); i++) {
                sum += list.getJSONObject(i).getLong("itemPrice") * list.getJSONObject(i).getInt("itemQuantity");
            }
            if (sum != amount) {
                return error(-2, "Số tiền không khớp với danh sách vật phẩm");
            }
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        String from = form.get("app_id") + ":" + uid;
        JSONObject tx = new JSONObject().put("uid", uid).put("appTranxID", form.get("appTranxID")).put("channel", channel)
                .put("amount", amount).put("status", 0).put("from", from);
        JSONObject answer = new JSONObject();
        if (channel == 100 || channel / 10 == 12) {
            String serial = form.getOrDefault("serial", "");
            if (!serial.matches("\\d{6,15}") || !form.getOrDefault("pin", "").matches("\\d{8,15}")) {
                return error(-2, "Thẻ không hợp lệ");
            }
            if (!USED.add("card:" + channel + ":" + serial)) {
                return error(-3, "Thẻ đã được sử dụng");
            }
            tx.put("amount", amount > 0 ? amount : 10000);
        } else if (channel == 101) {
            long balance = WALLETS.getOrDefault(uid, WALLET_START);
            if (amount <= 0) {
                return error(-2, "Số tiền không hợp lệ");
            } else if (balance < amount) {
                tx.put("status", -1).put("message", "Số dư ví không đủ");
            } else {
                WALLETS.put(uid, balance - amount);
                tx.put("status", 1);
            }
        } else if (channel == 181 || channel == 191) {
            if (amount <= 0) {
                return error(-2, "Số tiền không hợp lệ");
            }
        } else if (channel == 200) {
            JSONObject gift = GIFT_CODES.get(form.getOrDefault("giftCode", ""));
            if (gift == null || gift.getLong("uid") != uid || gift.getBoolean("used")) {
                return error(-2, "Mã quà tặng không hợp lệ");
            }
            gift.put("used", true);
            tx.put("amount", gift.getLong("amount")).put("status", 1);
        } else if (channel == 160) {
            for (int i = 0; i < SMS_PHONES.length(); i++) {
                if (SMS_PHONES.getJSONObject(i).getString("phone").equals(form.get("phone"))) {
                    tx.put("phone", form.get("phone")).put("amount", SMS_PHONES.getJSONObject(i).getLong("amount"));
                }
            }
            if (!tx.has("phone")) {
                return error(-2, "Đầu số dịch vụ không hợp lệ");
            }
            answer.put("phone", tx.getString("phone")).put("smsContent", "ZP " + id)
                    .put("statusUrl", URLEncoder.encode(STATUS_URL, StandardCharsets.UTF_8));
        } else if (channel == 220) {
            if (form.getOrDefault("productID", "").isEmpty()) {
                return error(-2, "Thiếu mã sản phẩm");
            }
            tx.put("productID", form.get("productID"));
        } else {
            return error(-1, "Kênh thanh toán không được hỗ trợ");
        }
        TRANSACTIONS.put(id, tx);
        return answer.put("errorCode", 0).put("zacTranxID", id).put("status", tx.getInt("status"))
                .put("amount", tx.getLong("amount")).put("message", tx.optString("message")).put("from", from).toString();
    }

    /** Cards and bank payments are confirmed when their status is first asked. */
    private static JSONArray status(Map<String, String> form) throws JSONException {
        JSONArray answer = new JSONArray();
        for (String id : form.getOrDefault("zacTranxID", "").split(",")) {
            JSONObject tx = TRANSACTIONS.get(id);
            if (tx == null || !tx.getString("from").equals(form.get("from"))) {
                continue;
            }
            int channel = tx.getInt("channel");
            if (tx.getInt("status") == 0 && (channel == 100 || channel / 10 == 12 || channel == 181 || channel == 191)) {
                tx.put("status", 1);
            }
            answer.put(new JSONObject().put("zacTranxId", id).put("status", tx.getInt("status"))
                    .put("amount", tx.getLong("amount")).put("message", tx.optString("message")));
        }
        return answer;
    }

    private static String verify(Map<String, String> form, long uid) throws JSONException {
        String id = form.getOrDefault("zacTranxID", "");
        JSONObject tx = TRANSACTIONS.get(id);
        JSONObject receipt;
        try {
            receipt = new JSONObject(form.getOrDefault("receipt", ""));
        } catch (JSONException e) {
            return error(-2, "Biên nhận không hợp lệ");
        }
        String token = receipt.optString("purchaseToken");
        if (tx == null || tx.getInt("channel") != 220 || tx.getLong("uid") != uid
                || !receipt.optString("productId").equals(tx.getString("productID"))
                || !id.equals(receipt.optString("developerPayload")) || !id.equals(form.get("developerPayload"))
                || receipt.optInt("purchaseState", -1) != 0 || token.isEmpty()) {
            return error(-2, "Biên nhận không hợp lệ");
        }
        if (!token.equals(tx.optString("token"))) {
            if (tx.getInt("status") != 0 || !USED.add("token:" + token)) {
                return error(-3, "Biên nhận đã được sử dụng");
            }
            tx.put("status", 1).put("token", token);
        }
        return new JSONObject().put("errorCode", 0).put("status", 1).put("amount", tx.getLong("amount"))
                .put("appTranxID", tx.getString("appTranxID")).toString();
    }

    private static long number(String value) {
        try {
            return Long.parseLong(value);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String error(int code, String message) throws JSONException {
        return new JSONObject().put("errorCode", code).put("message", message).toString();
    }
}
