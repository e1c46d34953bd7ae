/*
 * Hosts either the offer wall fragment or one CaldaZaWebFragment whose page the side menu swaps.
 * onCreate reads the page list from the intent and finishes at once when there is no first page.
 * Otherwise it builds the title, the optional side menu and the web fragment. Back steps through
 * the web history before closing, and the static shouldReload flag lets other code request one
 * reload on the next resume.
 */
package com.caldaza.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldaza.CaldaZaSDK;
import com.caldaza.R;
import com.caldaza.ads.OfferWallFragment;
import com.caldaza.model.MUrl;
import com.caldaza.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The SDK's screen: the login, dashboard and payment pages, or the offer wall. KEY_DATA is a JSON
 * array of pages ({"action": url, "title"}; the first is shown, the others in a side menu), the
 * word "offerwall", or absent for the dashboard. It closes on the "dashboard_close" broadcast and
 * hands every activity result to CaldaZaSDK.
 */
public class CaldaZaActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String KEY_DATA = "key_data";
    public static final String KEY_ENABLE_AUTOHIDE_HEADER_BAR = "key_enable_autohide_header_bar";
    public static final String KEY_ENABLE_SIDE_MENU = "key_enable_side_menu";
    public static final String KEY_IS_LOGIN_FORM = "key_is_login_form";
    public static final String KEY_IS_DASHBOARD_FORM = "key_is_dashboard_form";
    public static final String KEY_IS_PAYMENT_FORM = "key_is_payment_form";

    /**
     * Static so it can be set without a reference to the activity; onResume clears it after one
     * reload.
     */
    public static boolean shouldReload = false;

    /**
     * Stays empty if KEY_DATA cannot be parsed, which makes onCreate finish.
     */
    private JSONArray items = new JSONArray();
    private boolean autoHide;
    /**
     * Null on the offer wall; onResume and onBackPressed check for that.
     */
    private CaldaZaWebFragment webFragment;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("dashboard_close".equals(intent.getStringExtra("category"))) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caldaza_activity);
        findViewById(R.id.btn_close).setOnClickListener(this);
        // Registered before the offer-wall return, so onDestroy always has a receiver to
        // unregister.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.caldaza.broadcast"));

        String data = getIntent().getStringExtra(KEY_DATA);
        if ("offerwall".equals(data)) {
            getFragmentManager().beginTransaction().add(R.id.caldaza_content, new OfferWallFragment(), "offerwall").commit();
            return;
        }
        try {
            // No data gives one untitled dashboard page. For example, [{"action": u1, "title":
            // "A"}, {"action": u2, "title": "B"}] shows u1 titled A, with a two-entry menu.
            items = data == null ? new JSONArray().put(new JSONObject().put("action", Constants.URL_DASHBOARD)) : new JSONArray(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Covers unparseable data, an empty array and a first element that is not an object.
        if (items.optJSONObject(0) == null) {
            finish();
            return;
        }
        // Both this option and the side menu option default to true when the caller omits them.
        autoHide = getIntent().getBooleanExtra(KEY_ENABLE_AUTOHIDE_HEADER_BAR, true);
        // A single page gets no menu even when the menu is enabled.
        if (getIntent().getBooleanExtra(KEY_ENABLE_SIDE_MENU, true) && items.length() > 1) {
            ArrayList<String> titles = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                // Titles are added in array order, so a menu position is also the index into
                // items.
                titles.add(items.optJSONObject(i).optString("title"));
            }
            ListView menu = (ListView) findViewById(R.id.caldaza_side_menu);
            menu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
            menu.setOnItemClickListener(this);
            menu.setVisibility(View.VISIBLE);
        }
        // optString turns a missing title or action into an empty string.
        JSONObject first = items.optJSONObject(0);
        ((TextView) findViewById(R.id.caldaza_title)).setText(first.optString("title"));
        webFragment = new CaldaZaWebFragment(new MUrl(first.optString("action"), autoHide));
        getFragmentManager().beginTransaction().add(R.id.caldaza_content, webFragment).commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            JSONObject item = items.getJSONObject(position);
            ((TextView) findViewById(R.id.caldaza_title)).setText(item.optString("title"));
            // Loads into the existing fragment rather than adding a new one.
            webFragment.loadUrlWithMobHeaders(new MUrl(item.optString("action"), autoHide));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close button has this listener.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldReload && webFragment != null) {
            // Cleared before reloading, so one request gives exactly one reload.
            shouldReload = false;
            webFragment.reload();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the results of activities started from this screen reach the SDK.
        CaldaZaSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // When the page does not go back, the activity closes.
        if (webFragment == null || !webFragment.goBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
