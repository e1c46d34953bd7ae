/*
 * Stand-in for the ads server (ads-api.example), not part of the SDK. It holds a small catalogue of
 * games and answers, for the user named in user_id, the popup ad (its items with banner links) and
 * the offer wall; each item's link carries that user as the install referrer. Banners are drawn on
 * request: one solid colour an item, as a PNG.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class AdsHost implements HttpHandler {

    private static final int AUTO_SLIDE_TIME = 3000;

    /** id, title, package, coin, downloads, banner colour. */
    private static final Object[][] GAMES = {
            {"1", "Rồng Lửa", "com.caldaza.ronglua", 50, "1.2M", 0xC62828},
            {"2", "Kiếm Hiệp", "com.caldaza.kiemhiep", 0, "350K", 0x1565C0},
            {"3", "Cờ Tướng", "com.caldaza.cotuong", 20, "80K", 0x2E7D32},
    };

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/banner/") && path.endsWith(".png")) {
            Object[] game = find(path.substring("/banner/".length(), path.length() - ".png".length()));
            if (game == null) {
                Exchanges.send(exchange, 404, "text/plain", "no such banner");
            } else {
                Exchanges.send(exchange, 200, "image/png", banner((Integer) game[5]));
            }
            return;
        }

        String userId = Exchanges.query(exchange).get("user_id");
        if (userId == null || userId.isEmpty()) {
            Exchanges.send(exchange, 400, "application/json", new JSONObject().put("error", "user_id required").toString());
            return;
        }
        String host = "https://" + exchange.getRequestHeaders().getFirst("Host");

        if ("/popup".equals(path)) {
            JSONArray items = new JSONArray();
            for (Object[] game : GAMES) {
                items.put(new JSONObject()
                        .put("hide_id", game[0])
                        .put("title", game[1])
                        .put("banner_url", host + "/banner/" + game[0] + ".png")
                        .put("open_url", storeUrl(game, userId))
                        .put("coin", game[3]));
            }
            Exchanges.send(exchange, 200, "application/json",
                    new JSONObject().put("auto_slide_time", AUTO_SLIDE_TIME).put("items", items).toString());
        } else if ("/offerwall".equals(path)) {
            JSONArray offers = new JSONArray();
            for (Object[] game : GAMES) {
                offers.put(new JSONObject()
                        .put("banner_url", host + "/banner/" + game[0] + ".png")
                        .put("open_url", storeUrl(game, userId))
                        .put("package_name", game[2])
                        .put("name", game[1])
                        .put("downloaded", game[4])
                        .put("coin", game[3]));
            }
            Exchanges.send(exchange, 200, "application/json", offers.toString());
        } else {
            Exchanges.send(exchange, 404, "text/plain", "not found");
        }
    }

    private static Object[] find(String id) {
        for (Object[] game : GAMES) {
            if (game[0].equals(id)) return game;
        }
        return null;
    }

    private static String storeUrl(Object[] game, String userId) {
        return "https://play.google.com/store/apps/details?id=" + game[2]
                + "&referrer=" + URLEncoder.encode("user_id=" + userId, StandardCharsets.UTF_8);
    }

    private static byte[] banner(int rgb) throws IOException {
        int width = 600;
        int height = 300;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, rgb);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
