/*
 * Carries out the commands the dashboard page sends; each takes the raw params string and turns it
 * into an intent, dialog, broadcast or event record. Intents go through open, which catches
 * failures such as no app being able to handle them. The one shared instance also holds the
 * image-upload state across the picker round trip. mobSelectImage remembers the fragment and
 * upload URL and starts the picker. The host activity must forward its result to handleResult,
 * which scales and uploads the image and adds the returned URL. sendImages then pushes the whole
 * list to the last fragment seen.
 */
package com.caldaza.js;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.caldaza.R;
import com.caldaza.api.UploadBitmapTask;
import com.caldaza.component.EventClientManager;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.gui.CaldaZaSocialDialogFragment;
import com.caldaza.gui.CaldaZaWebFragment;
import com.caldaza.model.MUrl;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.Res;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The dashboard page's commands. A command's params are either the value itself or a JSON object
 * holding it under its key ("url", "id", "email", "phone", "text", "link", "message", "event"). The images
 * uploaded for an issue are kept here, and the page gets their list as mobImageData([url...]).
 */
public final class CmdDashboard {
    private static final int REQUEST_SELECT_IMAGE = 20002;
    private static final int MAX_IMAGE_SIDE = 1024;
    /**
     * Created on the first getInstance and kept for the life of the process, so the image list
     * outlives any single activity or fragment.
     */
    private static CmdDashboard INSTANCE;

    /**
     * Upload callbacks are posted to this main-looper handler, so their list changes and toasts
     * run on the main thread whatever thread calls them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * add does not check for duplicates, and remove(Object) deletes only the first equal entry.
     */
    private final ArrayList<String> images = new ArrayList<>();
    /**
     * The fragment passed to the most recent image command; sendImages reports to it.
     */
    private CaldaZaWebFragment imageFragment;
    private String uploadUrl;

    private CmdDashboard() {
    }

    public static CmdDashboard getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CmdDashboard();
        }
        return INSTANCE;
    }

    private static JSONObject json(String params) {
        try {
            // Only the first JSON value is read. An object gives the object. Anything else, such
            // as a bare string or malformed text, gives null.
            Object value = new JSONTokener(params).nextValue();
            return value instanceof JSONObject ? (JSONObject) value : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String param(String params, String key) {
        JSONObject json = json(params);
        // With params {"url":"a"} and key "url", the result is "a". A missing key gives "" through
        // optString. Params "abc" give "abc" itself. Null params give "".
        return json != null ? json.optString(key) : params == null ? "" : params;
    }

    private static void open(Activity activity, Intent intent) {
        try {
            // startActivity throws when no app matches the intent. The error is caught, so one bad
            // command cannot crash the page's call.
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void view(Activity activity, String uri) {
        open(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    void mobOpenContact(Activity activity, String params) {
        view(activity, param(params, "url"));
    }

    void mobAppInvite(Activity activity, String params) {
        // An invite uses the same share sheet as mobAppShare.
        mobAppShare(activity, params);
    }

    void mobAppShare(Activity activity, String params) {
        // A chooser with a null title makes the system ask each time instead of going to a default
        // app.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, param(params, "link"));
        open(activity, Intent.createChooser(send, null));
    }

    void mobSendEmail(Activity activity, String params) {
        JSONObject json = json(params);
        // ACTION_SENDTO with a mailto: URI limits the choice to email apps. Subject and body come
        // only from a JSON object; with a bare address both extras are empty strings.
        open(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + param(params, "email")))
                .putExtra(Intent.EXTRA_SUBJECT, json == null ? "" : json.optString("subject"))
                .putExtra(Intent.EXTRA_TEXT, json == null ? "" : json.optString("body")));
    }

    void mobSendSMS(Activity activity, String params) {
        JSONObject json = json(params);
        open(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + param(params, "phone")))
                .putExtra("sms_body", json == null ? "" : json.optString("body")));
    }

    void mobMakePhoneCall(Activity activity, String params) {
        // ACTION_DIAL only fills in the dialer and places no call, so no call permission is
        // needed.
        open(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + param(params, "phone"))));
    }

    public void mobOpenBrowser(Activity activity, String params) {
        view(activity, param(params, "url"));
    }

    /** In the Facebook app when it is there, else in the browser. */
    public void mobOpenFBFanpage(Activity activity, String params) {
        String id = param(params, "id");
        view(activity, DeviceUtils.isAppInstalled(activity, "com.facebook.katana") ? "fb://page/" + id : "https://www.facebook.com/" + id);
    }

    public void mobOpenFBGroup(Activity activity, String params) {
        String id = param(params, "id");
        view(activity, DeviceUtils.isAppInstalled(activity, "com.facebook.katana") ? "fb://group/" + id : "https://www.facebook.com/groups/" + id);
    }

    void mobOpenModal(Activity activity, String params) {
        // The modal page always has header auto-hide turned off.
        new CaldaZaSocialDialogFragment(new MUrl(param(params, "url"), false)).show(activity.getFragmentManager(), "tag_fragment_modal");
    }

    /** Leaves the dashboard; the game activity, back on top, opens the offer wall. */
    void mobOpenOfferWall(final Activity activity, String params) {
        if (activity instanceof CaldaZaActivity) {
            // Only the dashboard activity itself is finished. The broadcast waits 500 ms on the
            // main looper, so it goes out after finish has been called rather than while the
            // dashboard is still on top.
            activity.finish();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.caldaza.broadcast").putExtra("category", "mobOpenOfferWall"));
            }
        }, 500);
    }

    void mobCopyToClipboard(Activity activity, String params) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // "caldaza" is the clip's label; the copied value is the "text" param, or params itself
        // when it is not JSON.
        clipboard.setPrimaryClip(ClipData.newPlainText("caldaza", param(params, "text")));
        Toast.makeText(activity, Res.string(activity, R.string.copied), Toast.LENGTH_SHORT).show();
    }

    /** Facebook's game request: the player chooses the friends it goes to (request code 64210). */
    void mobChooseFriend(Activity activity, String params) {
        GameRequestDialog.show(activity, new GameRequestContent.Builder().setMessage(param(params, "message")).build());
    }

    /** {"event": name, "params": {...}} goes to the platform's event log. */
    void trackingFromWeb(Activity activity, String params) {
        try {
            JSONObject json = json(params);
            String event = param(params, "event");
            HashMap<String, Object> values = new HashMap<>();
            // Only the nested "params" object is copied, and its values keep the JSON types get
            // returns. With bare string params, that string becomes the event name and the values
            // map stays empty.
            JSONObject jsonValues = json == null ? null : json.optJSONObject("params");
            if (jsonValues != null) {
                for (Iterator<String> keys = jsonValues.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, jsonValues.get(key));
                }
            }
            EventClientManager.getInstance(activity).saveEventClient("normal", event, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Opens the image picker; the image chosen is uploaded to params' "url". */
    void mobSelectImage(Activity activity, CaldaZaWebFragment webFragment, String params) {
        // The fragment and URL are kept in fields because the picker's result arrives later, in
        // handleResult, which has no other way to reach them.
        imageFragment = webFragment;
        uploadUrl = param(params, "url");
        // The request code is the one handleResult checks, so the host activity must pass its
        // onActivityResult on to handleResult.
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_SELECT_IMAGE);
    }

    void mobGetIssue(Activity activity, CaldaZaWebFragment webFragment, String params) {
        imageFragment = webFragment;
        // Resends the current list unchanged so the page can redraw it.
        sendImages();
    }

    void deleteImageData(Activity activity, CaldaZaWebFragment webFragment, String params) {
        imageFragment = webFragment;
        images.remove(param(params, "url"));
        sendImages();
    }

    void clearImageData(Activity activity) {
        // Empties the list without telling the page.
        images.clear();
    }

    private void sendImages() {
        if (imageFragment != null) {
            // With images ["a","b"], the page runs mobImageData(["a","b"]); an empty list sends
            // mobImageData([]). JSONArray escapes quotes inside the URLs.
            imageFragment.evaluateJs("mobImageData(" + new JSONArray(images) + ")");
        }
    }

    public void handleResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        // Other request codes, cancelled picks and results without a URI return at once, so the
        // host can forward every result here.
        if (requestCode != REQUEST_SELECT_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        try {
            InputStream in = activity.getContentResolver().openInputStream(data.getData());
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // A 4000×3000 image gives scale 0.256 and becomes 1024×768. An 800×600 image gives a
            // scale above 1 and is uploaded as it is.
            float scale = (float) MAX_IMAGE_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (scale < 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
            }
            // Uploads to the URL from the latest mobSelectImage. A successful reply is read as a
            // JSON object with "url".
            new UploadBitmapTask(uploadUrl, bitmap, new UploadBitmapTask.Callback() {
                @Override
                public void onSuccess(final int status, final String response) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject json = json(response);
                            // A reply without a non-empty "url" leaves the list unchanged, but the
                            // list is still resent.
                            if (json != null && json.optString("url").length() > 0) {
                                images.add(json.optString("url"));
                            }
                            sendImages();
                        }
                    });
                }

                @Override
                public void onFailure(Throwable t) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failed upload only shows a toast; the page gets no new list.
                            Toast.makeText(activity, Res.string(activity, R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }).execute();
        } catch (Exception e) {
            // Read, decode and scaling errors are printed, and nothing is sent to the page.
            e.printStackTrace();
        }
    }
}
