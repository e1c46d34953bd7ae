/*
 * Robolectric tests for the platform task classes, each run against a local server whose account,
 * game, event and image records are read and changed directly through PlatformHost. The helpers
 * give one shape to every test. await pumps the main looper until a result shows up, and post
 * wraps PostTask. guestLogin pulls the login result out of the HTML the server returns, and login
 * stores the token so that later tasks send it. afterLogin gathers every listener call of one
 * GetInfoAfterAuthenTask, and single asserts there was exactly one. GameConfigManager and the
 * preferences are shared singleton state, so setUp resets the app key and token, and tests rely on
 * the order of their own steps.
 */
package com.caldaza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;

import com.caldaza.CaldaZaSDK;
import com.caldaza.component.EventClientManager;
import com.caldaza.component.GameConfigManager;
import com.caldaza.model.Game;
import com.caldaza.model.MobAccessToken;
import com.caldaza.model.TimerData;
import com.caldaza.model.TimerObject;
import com.caldaza.model.UserInfo;
import com.caldaza.utils.Constants;
import com.caldaza.utils.FloatButtonTimerHelper;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Utils;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import standin.PlatformHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlatformApiTest {

    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Set so that utilities reading preferences and cookies use the Robolectric application.
        CaldaZaSDK.applicationContext = context;
        // The GameConfigManager singleton keeps values from earlier tests, so the app key is
        // restored and any token is cleared here.
        GameConfigManager.getInstance().setAppKey("app-test");
        GameConfigManager.getInstance().setAccessToken(null);
    }

    /** Runs the main looper until the value is there. */
    private static <T> T await(Callable<T> value) throws Exception {
        // 500 rounds of 20 ms is about 10 seconds. The looper is idled before each check so
        // main-thread callbacks are delivered, and a null value means "not yet".
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            T t = value.call();
            if (t != null) {
                return t;
            }
            Thread.sleep(20);
        }
        fail("no answer");
        // fail throws, but the method still needs a return value.
        return null;
    }

    private static String post(String url, String... keyValues) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        // Arguments come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        // Holds either the success string or the Throwable, so both outcomes end the wait.
        AtomicReference<Object> answer = new AtomicReference<>();
        new PostTask(url, params, new PostTask.Callback() {
            public void onSuccess(String result) {
                answer.set(result);
            }

            public void onFailure(Throwable e) {
                answer.set(e);
            }
        }).execute();
        Object result = await(answer::get);
        // A failure comes back as null, which is how a forged key is detected.
        return result instanceof String ? (String) result : null;
    }

    /** The guest login form post, as CmdLogin makes it; returns what the page hands the bridge. */
    private static String guestLogin(String device) throws Exception {
        // The key is Utils.getSHACheckSum over the device id followed by a fixed suffix; any other
        // key is refused.
        String html = post(Constants.URL_RECEIVE_MAC_ADDRESS, "mac_address", device, "key", Utils.getSHACheckSum(device + "abc"));
        // Finds the bridge call for "mobLoginSuccess" and captures its quoted string argument.
        // Wrapping that in brackets and parsing it as a JSON array undoes the string escaping.
        Matcher m = Pattern.compile(Constants.JS_BRIDGE_NAME + "\\.mobAppSDKexecute\\(\"mobLoginSuccess\", (\".*\")\\);").matcher(html);
        assertTrue(html, m.find());
        return new JSONArray("[" + m.group(1) + "]").getString(0);
    }

    private static String login(String device) throws Exception {
        // Stored so that later tasks and page headers carry this token.
        String token = MobAccessToken.parse(guestLogin(device)).getToken();
        GameConfigManager.getInstance().setAccessToken(token);
        return token;
    }

    /** Every listener call of one GetInfoAfterAuthenTask: a UserInfo, "no user" or a Throwable. */
    private static List<Object> afterLogin() throws Exception {
        // A thread-safe list, because listener calls may land while the test thread reads it; the
        // wait ends at the first call, and single then checks that there was only one.
        List<Object> calls = new CopyOnWriteArrayList<>();
        new GetInfoAfterAuthenTask(new GetInfoAfterAuthenTask.Listener() {
            public void onSuccess(UserInfo userInfo) {
                calls.add(userInfo == null ? "no user" : userInfo);
            }

            public void onFailure(Throwable e) {
                calls.add(e);
            }
        }).execute();
        await(() -> calls.isEmpty() ? null : calls);
        return calls;
    }

    private static Object single(List<Object> calls) {
        assertEquals(calls.toString(), 1, calls.size());
        return calls.get(0);
    }

    /**
     * Starts a request with the test's callback and parses the body text as JSON. Error text
     * stored on failure is not JSON, so the parse throws and the test fails.
     */
    private static JSONObject receipt(ReceiptSender starter) throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        starter.start(new Callback<ResponseBody>() {
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    body.set(response.body().string());
                } catch (Exception e) {
                    body.set(e.toString());
                }
            }

            public void onFailure(Call<ResponseBody> call, Throwable t) {
                body.set(t.toString());
            }
        });
        return new JSONObject(await(body::get));
    }

    private interface ReceiptSender {
        void start(Callback<ResponseBody> callback);
    }

    @Test
    public void gameSettingsComeInTheEnvelopeOnlyForAnAppKeyAndNotToACancelledTask() throws Exception {
        // Three cases share one listener: a normal fetch, a fetch with no app key and a cancelled
        // fetch.
        AtomicReference<Object[]> answer = new AtomicReference<>();
        GetInfoBeforeAuthenTask.Listener listener = new GetInfoBeforeAuthenTask.Listener() {
            public void onSuccess(Game game, boolean isShowNotiMode) {
                answer.set(new Object[]{game, isShowNotiMode});
            }

            public void onFailure(Throwable t) {
                answer.set(new Object[]{t});
            }
        };
        new GetInfoBeforeAuthenTask(listener).execute();
        Game game = (Game) await(answer::get)[0];
        // 10 is the session time in the server's record for "app-test".
        assertEquals(10, game.getTimeSession());
        assertEquals(PlatformHost.GAMES.get("app-test").getJSONObject("game").getJSONObject("google_iab").getString("hashkey"),
                game.getGoogleIAB().getHashkey());
        assertEquals(false, answer.get()[1]);

        answer.set(null);
        GameConfigManager.getInstance().setAppKey(null);
        // With no app key the task still calls onSuccess, but with a null Game.
        new GetInfoBeforeAuthenTask(listener).execute();
        assertNull(await(answer::get)[0]);

        answer.set(null);
        GetInfoBeforeAuthenTask cancelled = new GetInfoBeforeAuthenTask(listener);
        cancelled.execute();
        Thread.sleep(1000);
        // Cancelled after a 1 second head start. Twenty idle rounds then give any late callback a
        // chance to arrive, and the listener must stay silent.
        cancelled.cancel(true);
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNull(answer.get());
    }

    @Test
    public void guestLoginPageCarriesTheTokenWhoseCookieThenNamesTheUser() throws Exception {
        // A cookie that is already saved must survive login, and the session cookie is added
        // beside it.
        Preference.save(context, "shared_pref_cookies", new HashSet<>(Collections.singleton("lang=vi; Path=/")));
        String result = guestLogin("device-1");
        assertEquals(1, new JSONObject(new JSONObject(result).getString("User")).getInt("is_register"));
        String token = MobAccessToken.parse(result).getToken();
        // The session cookie carries the new token as its value.
        assertEquals(new HashSet<>(Arrays.asList("lang=vi; Path=/", "caldaza_session=" + token + "; Path=/")),
                Preference.getStringSet(context, "shared_pref_cookies", null));

        UserInfo userInfo = (UserInfo) single(afterLogin());
        assertEquals(PlatformHost.TOKENS.get(token).getJSONObject("userInfo").getJSONObject("User").getString("user_id"),
                userInfo.getUser().getUserId());

        // A second login from the same device is no longer a registration. The old session cookie
        // is replaced rather than kept, so the set still has exactly two entries.
        result = guestLogin("device-1");
        assertEquals(0, new JSONObject(new JSONObject(result).getString("User")).getInt("is_register"));
        token = MobAccessToken.parse(result).getToken();
        assertEquals(new HashSet<>(Arrays.asList("lang=vi; Path=/", "caldaza_session=" + token + "; Path=/")),
                Preference.getStringSet(context, "shared_pref_cookies", null));
        // A wrong key makes PostTask fail, so post returns null.
        assertNull(post(Constants.URL_RECEIVE_MAC_ADDRESS, "mac_address", "device-1", "key", "forged"));
    }

    @Test
    public void zaloCodeIsExchangedForALoginResult() throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        new LoginZaloTask(new LoginZaloTask.Listener() {
            public void onSuccess(String loginResult) {
                answer.set(loginResult);
            }

            public void onFailure(Throwable e) {
                answer.set(e);
            }
        }).execute("zalo-code-1");
        String data = (String) await(answer::get);
        // The returned token must be one the server issued.
        assertTrue(PlatformHost.TOKENS.containsKey(MobAccessToken.parse(data).getToken()));
        assertEquals("zalo", new JSONObject(new JSONObject(data).getString("User")).getString("register_name"));
    }

    @Test
    public void characterIsSavedThenSentInTheHeadersOfEventsAndPages() throws Exception {
        String token = login("device-2");
        // Saved on the server under the key "s1/r9", area id then role id.
        new SaveCharacterTask("s1", "Máy chủ 1", "r9", "Đức Anh").execute();
        JSONObject character = await(() -> PlatformHost.TOKENS.get(token).getJSONObject("characters").optJSONObject("s1/r9"));
        assertEquals("Đức Anh", character.getString("rolename"));

        // Other tests also add events, so the wait scans for the one carrying this test's token.
        EventClientManager.getInstance(context).saveEventClient("normal", "open_dashboard", Collections.<String, Object>singletonMap("n", 1));
        JSONObject event = await(() -> {
            for (JSONObject e : PlatformHost.EVENTS) {
                if (token.equals(e.getJSONObject("data").optString("token"))) {
                    return e;
                }
            }
            return null;
        });
        assertEquals("open_dashboard", event.getJSONObject("data").getString("event"));
        assertEquals(1, event.getJSONObject("data").getJSONObject("params").getInt("n"));
        JSONObject headers = event.getJSONObject("headers");
        assertEquals("r9", headers.getString("caldaza-role-id"));
        // Header values lose their diacritics, so "Đức Anh" is sent as "Duc Anh" and "Máy chủ 1"
        // as "May chu 1".
        assertEquals("Duc Anh", headers.getString("caldaza-role-name"));
        assertEquals("May chu 1", headers.getString("caldaza-area-name"));
        assertEquals(token, headers.getString("caldaza-token"));
        assertEquals("app-test", headers.getString("caldaza-appkey"));
        assertFalse(headers.getString("caldaza-advertising-id").isEmpty());

        // Page requests get the same converted role name and the same language as the event
        // headers.
        HashMap<String, String> pageHeaders = MobApi.getMobHeaders();
        assertEquals("Duc Anh", pageHeaders.get("caldaza-role-name"));
        assertEquals(headers.getString("caldaza_lang"), pageHeaders.get("caldaza_lang"));
    }

    @Test
    public void pushIdReceiptsAndUploadsAreKeptForTheUser() throws Exception {
        String token = login("device-3");
        JSONObject account = PlatformHost.TOKENS.get(token);
        // The push id is recorded under the logged-in account, keyed by its value.
        new RegisterTokenAndTask("reg-1").execute();
        await(() -> account.getJSONObject("push_ids").has("reg-1") ? true : null);

        String purchase = "{\"productId\":\"gem_100\",\"purchaseToken\":\"pt-1\",\"price\":\"99\"}";
        // The first receipt is accepted with status "0" and echoes the product and price. Sending
        // the same purchase token again gives status "1".
        JSONObject paid = receipt(cb -> new ProcessIABReceiptTask("inapp", "sig", purchase, cb).execute());
        assertEquals("0", paid.getString("status"));
        assertEquals("gem_100", paid.getString("order_product"));
        assertEquals("99", paid.getString("platform_price"));
        assertEquals("1", receipt(cb -> new ProcessIABReceiptTask("inapp", "sig", purchase, cb).execute()).getString("status"));

        // Set directly, so the PayPal receipt carries these role and area ids.
        GameConfigManager.getInstance().setCharacterInfo("r1", "s1", "Role", "Area");
        JSONObject paypal = receipt(cb -> new ProcessPaypalReceiptTask("pp-1", cb).execute());
        assertEquals("r1", paypal.getString("game_role_id"));
        assertEquals("s1", paypal.getString("game_area_id"));

        AtomicReference<String> upload = new AtomicReference<>();
        // Uploads a 4×4 bitmap. The answer's url ends in the name under which the server stored
        // non-empty image bytes.
        new UploadBitmapTask("https://sdk-api.example/plf/issues/uploadImage", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
                new UploadBitmapTask.Callback() {
                    public void onSuccess(int status, String response) {
                        upload.set(response);
                    }

                    public void onFailure(Throwable t) {
                        upload.set(t.toString());
                    }
                }).execute();
        String url = new JSONObject(await(upload::get)).getString("url");
        assertTrue(PlatformHost.IMAGES.get(url.substring(url.lastIndexOf('/') + 1)).length > 0);
    }

    @Test
    public void logoutEndsTheSessionSoTheServersRefusalReachesOnFailure() throws Exception {
        login("device-4");
        assertTrue(single(afterLogin()) instanceof UserInfo);
        new LogoutTask().execute();
        // The token and cookies are checked right after execute, without waiting on the looper.
        assertNull(GameConfigManager.getInstance().getAccessToken());
        assertTrue(Preference.getStringSet(context, "shared_pref_cookies", new HashSet<String>()).isEmpty());
        // With the session gone, the server refuses and afterLogin reports one Throwable.
        assertTrue(single(afterLogin()) instanceof Throwable);
    }

    @Test
    public void afterLoginAppliesUserMenuNotificationsFlagsAndTimers() throws Exception {
        String token = login("device-5");
        // Timers start a minute ahead, with ids 5 and 6 in order; a show_ads value of 2 is stored
        // as true.
        long start = System.currentTimeMillis() + 60000;
        PlatformHost.TOKENS.get(token).put("show_ads", 2).put("timer", new JSONArray()
                .put(new JSONObject().put("id", 5).put("start_time", start).put("end_time", start + 1000))
                .put(new JSONObject().put("id", 6).put("start_time", start + 2000).put("end_time", start + 3000)));
        UserInfo userInfo = (UserInfo) single(afterLogin());
        assertEquals(10, userInfo.getUserDaily().getCoin());
        // The account's menu has two items and its notification list holds the single id 2.
        assertEquals(2, GameConfigManager.getInstance().getMobMenu().getMenuItems().size());
        assertEquals(Collections.singletonList(2), NotificationUtils.getNtfs(context));
        assertTrue(GameConfigManager.getInstance().isHasUnreadNotifications());
        assertTrue(Utils.isDashboardEnabled(context));
        assertTrue(Preference.getBoolean(context, "shared_pref_show_ads", false));
        assertTrue(userInfo.isEnableTimer());
        assertEquals(new TimerObject(5, start, start + 1000), userInfo.getTimerData().getListTimerObject().get(0));

        FloatButtonTimerHelper.saveFloatButtonTimer(context, new Gson().toJson(userInfo.getTimerData()));
        TimerData saved = FloatButtonTimerHelper.getFloatButtonTimerData(context);
        // removeData rewrites the saved timers, so reading them back leaves only timer 6.
        saved.removeData(context, new TimerObject(5, start, start + 1000), saved.getListTimerObject());
        assertEquals(Collections.singletonList(new TimerObject(6, start + 2000, start + 3000)),
                FloatButtonTimerHelper.getFloatButtonTimerData(context).getListTimerObject());
    }

    @Test
    public void afterLoginKeepsAllBehindTheSaveLoginGateAndClearsWhatTheAnswerLacks() throws Exception {
        String token = login("device-6");
        JSONObject account = PlatformHost.TOKENS.get(token);
        single(afterLogin());
        // With saveLogin "0" the listener gets a null user and nothing is applied: show_ads stays
        // true from the previous call even though the server now sends 0, and the menu keeps its
        // two items.
        account.put("saveLogin", "0").put("show_ads", 0);
        assertEquals("no user", single(afterLogin()));
        assertTrue(Preference.getBoolean(context, "shared_pref_show_ads", false));
        assertEquals(2, GameConfigManager.getInstance().getMobMenu().getMenuItems().size());

        // With saveLogin "true" everything is applied again, and keys missing from the answer
        // reset the menu, unread flag, dashboard and show_ads.
        account.put("saveLogin", "true");
        for (String key : new String[]{"menu", "ntf", "enable_dashboard", "show_ads"}) {
            account.remove(key);
        }
        assertTrue(single(afterLogin()) instanceof UserInfo);
        assertTrue(GameConfigManager.getInstance().getMobMenu().getMenuItems().isEmpty());
        assertFalse(GameConfigManager.getInstance().isHasUnreadNotifications());
        assertFalse(Utils.isDashboardEnabled(context));
        assertFalse(Preference.getBoolean(context, "shared_pref_show_ads", false));

        // Without userInfo the answer yields a null user.
        account.remove("userInfo");
        assertEquals("no user", single(afterLogin()));
    }

    @Test
    public void showAdsMustBeANumberElseTheWholeAnswerFailsOnce() throws Exception {
        String token = login("device-7");
        JSONObject account = PlatformHost.TOKENS.get(token);
        // 0 is stored as false; the default of true proves a value was written.
        account.put("show_ads", 0);
        single(afterLogin());
        assertFalse(Preference.getBoolean(context, "shared_pref_show_ads", true));

        // A boolean instead of a number makes the whole answer fail, with one JSONException passed
        // to onFailure.
        account.put("show_ads", true);
        assertTrue(single(afterLogin()) instanceof JSONException);
    }
}
