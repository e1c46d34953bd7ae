/*
 * onCreateView builds the list in code and hands its adapter to a LoadOffersTask. That task
 * fetches the offer JSON off the main thread and adds the items in onPostExecute. The AdListener
 * gets onAdLoaded or onAdLoadedError from that task, onAdOpened from onStart and onAdClosed from
 * onDestroyView. Its calls therefore follow the fragment lifecycle and the network, not a fixed
 * order.
 */
package com.caldaza.ads;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldaza.ads.models.MOfferWallItem;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Offer wall: the user's offers in a list (name, downloads, coins); a tap opens the offer's link.
 * The list is loaded when the view is made. The listener hears onAdOpened when the wall starts and
 * onAdClosed when its view goes, whether closed here or with its host.
 */
public class OfferWallFragment extends Fragment {

    /**
     * Read at each event, so it may be set after the fragment is added.
     */
    private AdListener adListener;

    /**
     * Replaced on each onCreateView, so the click listener always reads the newest view's adapter.
     */
    private ArrayAdapter<MOfferWallItem> adapter;

    public OfferWallFragment() {
    }

    /**
     * The fragment takes its context from the activity that adds it.
     */
    public OfferWallFragment(Activity activity) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isShowing() {
        return isAdded() && isVisible();
    }

    public void close() {
        try {
            // Skips a fragment that is not added or not visible. commitAllowingStateLoss lets the
            // removal go through after the host has saved its state, and any failure is only
            // printed.
            if (!isShowing()) return;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        listView.setBackgroundColor(Color.WHITE);

        // Resource 0 is passed because getView inflates its own rows and never uses it.
        adapter = new ArrayAdapter<MOfferWallItem>(inflater.getContext(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as they come, so every field is set again below.
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.ads_offer_wall_item, parent, false);
                MOfferWallItem item = getItem(position);
                ((TextView) row.findViewById(R.id.ads_offer_name)).setText(item.getName());
                ((TextView) row.findViewById(R.id.ads_offer_downloaded)).setText(item.getCountDownloaded());
                TextView txtCoin = (TextView) row.findViewById(R.id.ads_offer_coin);
                txtCoin.setText("+" + item.getCoin());
                // INVISIBLE keeps the coin's space, so rows stay aligned when an offer gives no
                // coins.
                txtCoin.setVisibility(item.getCoin() > 0 ? View.VISIBLE : View.INVISIBLE);
                return row;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    MOfferWallItem item = adapter.getItem(position);
                    // A missing or unparsable URL, or no app to open it, is printed and the tap is
                    // ignored.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getOpenUrl())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The task keeps this adapter. If the view is recreated before the task ends, its items go
        // to the old list, while the new view starts its own load.
        new LoadOffersTask(adapter).execute();
        return listView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again when the user returns from an opened offer, so onAdOpened can arrive
        // more than once.
        if (adListener != null) adListener.onAdOpened();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adListener != null) adListener.onAdClosed();
    }

    private class LoadOffersTask extends AsyncTask<Void, Void, ArrayList<MOfferWallItem>> {

        private final ArrayAdapter<MOfferWallItem> target;
        /**
         * Holds the HTTP status when one came back, or -1 when the request or the JSON failed.
         */
        private int errCode = -1;
        private String errMessage;

        LoadOffersTask(ArrayAdapter<MOfferWallItem> target) {
            this.target = target;
        }

        @Override
        protected ArrayList<MOfferWallItem> doInBackground(Void... voids) {
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                errCode = AdsManager.get(AdsManager.userUrl("/offerwall"), body);
                if (errCode != HttpURLConnection.HTTP_OK) {
                    errMessage = "offerwall: HTTP " + errCode;
                    return null;
                }
                // The body must be a JSON array of offer objects, and one bad entry fails the
                // whole load.
                JSONArray array = new JSONArray(body.toString("UTF-8"));
                ArrayList<MOfferWallItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    items.add(new MOfferWallItem(array.getJSONObject(i)));
                }
                return items;
            } catch (Exception e) {
                e.printStackTrace();
                errCode = -1;
                errMessage = String.valueOf(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<MOfferWallItem> items) {
            // onPostExecute runs on the main thread, where the adapter may be changed; addAll also
            // refreshes the list.
            if (items != null) target.addAll(items);
            if (adListener == null) return;
            if (items != null) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdLoadedError(errCode, errMessage);
            }
        }
    }
}
