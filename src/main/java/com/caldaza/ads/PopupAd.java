/*
 * A LoadAdTask fetches the popup JSON and every banner off the main thread. Only when all of them
 * succeed does it store the MAd in ad, on the main thread. show() then builds a Type_2_4_Dialog
 * from that ad and reports opening and closing through the listener. The loaded ad is kept after
 * showing, so show() can open it again, and a failed reload leaves the earlier ad in place.
 */
package com.caldaza.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.caldaza.ads.dialogs.Type_2_4_Dialog;
import com.caldaza.ads.models.MAd;
import com.caldaza.ads.models.MAdItem;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

/**
 * Popup ad. loadAd() fetches the user's ad and its banners in the background; show() opens the
 * loaded ad in a Type_2_4_Dialog. The listener is read when each result arrives, so it may be set
 * after loadAd().
 */
public class PopupAd {

    private final Activity activity;

    private AdListener adListener;

    /**
     * Null until a load succeeds, and written only in onPostExecute on the main thread.
     */
    private MAd ad;

    public PopupAd(Activity activity) {
        this.activity = activity;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        new LoadAdTask().execute();
    }

    /**
     * Does nothing until an ad is loaded. A failure to show is reported as onAdLoadedError.
     */
    public void show() {
        try {
            if (ad == null) return;

            Type_2_4_Dialog dialog = new Type_2_4_Dialog(activity, ad);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (adListener != null) adListener.onAdClosed();
                }
            });
            dialog.show();

            // onAdOpened follows dialog.show(). If construction or show throws, onAdLoadedError is
            // sent instead and no onAdClosed follows.
            if (adListener != null) adListener.onAdOpened();
        } catch (Exception e) {
            e.printStackTrace();
            if (adListener != null) adListener.onAdLoadedError(-1, String.valueOf(e));
        }
    }

    private class LoadAdTask extends AsyncTask<Void, Void, MAd> {

        private int errCode = -1;
        private String errMessage;

        @Override
        protected MAd doInBackground(Void... voids) {
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int code = AdsManager.get(AdsManager.userUrl("/popup"), body);
                if (code != HttpURLConnection.HTTP_OK) return fail(code, "popup: HTTP " + code);

                MAd result = new MAd(new JSONObject(body.toString("UTF-8")));
                // An ad without items is a failure, since there is nothing to show.
                if (result.getAdItems().isEmpty()) return fail(-1, "popup: no items");

                // The dialog sizes itself from the first banner as it opens, so every banner is
                // fetched before the ad counts as loaded.
                for (MAdItem item : result.getAdItems()) {
                    // Items with no banner URL are kept without banner data.
                    if (!item.hasBannerUrl()) continue;
                    ByteArrayOutputStream banner = new ByteArrayOutputStream();
                    code = AdsManager.get(item.getBannerUrl(), banner);
                    // One failed banner fails the whole ad, even when the others already arrived.
                    if (code != HttpURLConnection.HTTP_OK) return fail(code, "banner: HTTP " + code);
                    item.setBannerData(banner.toByteArray());
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return fail(-1, String.valueOf(e));
            }
        }

        /**
         * Stores the error for onPostExecute and returns null, so each failure is a single return.
         * A 404 on the ad gives code 404 and message popup: HTTP 404.
         */
        private MAd fail(int code, String message) {
            errCode = code;
            errMessage = message;
            return null;
        }

        @Override
        protected void onPostExecute(MAd result) {
            if (result != null) ad = result;
            if (adListener == null) return;
            if (result != null) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdLoadedError(errCode, errMessage);
            }
        }
    }
}
