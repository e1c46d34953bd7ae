/*
 * Shows a title-less dialog with two buttons and routes each tap to one of two paths. The cancel
 * button calls an optional listener set by the caller. The other button sends two local broadcasts
 * on the "com.caldaza.broadcast" action for receivers elsewhere to act on. Every tap dismisses the
 * dialog before either path runs.
 */
package com.caldaza.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;

import com.caldaza.R;
import com.caldaza.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks a player on a guest account to link it. "Later" closes and tells the cancel listener;
 * "link" closes and opens the account page (the "dashboard" broadcast), telling the SDK to go on
 * with its popups when the game comes back.
 */
public class CaldaZaUpgradeDialog extends Dialog implements View.OnClickListener {

    private final Activity activity;
    private View.OnClickListener onCancelClickListener;

    public CaldaZaUpgradeDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        // The window feature must be requested before setContentView, because Android throws if it
        // is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.caldaza_dialog_upgrade);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_upgrade_info).setOnClickListener(this);
    }

    public void setOnCancelClickListener(View.OnClickListener onCancelClickListener) {
        this.onCancelClickListener = onCancelClickListener;
    }

    @Override
    public void onClick(View v) {
        // Dismissing first means both branches close the dialog, including when the cancel
        // listener is null or a broadcast fails.
        dismiss();
        if (v.getId() == R.id.btn_cancel) {
            if (onCancelClickListener != null) {
                onCancelClickListener.onClick(v);
            }
            return;
        }
        try {
            LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
            // The two broadcasts go out in this order: first a notice of the tap, then "data"
            // holding a JSON array with one object whose "action" is Constants.URL_USER.
            // JSONObject.put can throw JSONException, which is caught below and only printed.
            broadcasts.sendBroadcast(new Intent("com.caldaza.broadcast").putExtra("category", "CaldaZaUpgradeDialog.btnUpgradeInfo"));
            broadcasts.sendBroadcast(new Intent("com.caldaza.broadcast").putExtra("category", "dashboard")
                    .putExtra("data", new JSONArray().put(new JSONObject().put("action", Constants.URL_USER)).toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
