/*
 * Holds one ad entry read from a JSON object: id, title, banner URL, link, and coin count. Banner
 * bytes are never read from JSON; they are attached only through setBannerData. Keys missing from
 * the JSON leave their fields null or 0.
 */
package com.caldaza.ads.models;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MAdItem {

    private String id;
    private String title;
    private String bannerUrl;
    private String externalUrl;
    private int coin;

    private byte[] bannerData;


    public MAdItem() {
    }

    /**
     * Throws JSONException when the text is not a valid JSON object.
     */
    public MAdItem(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);

        init(jsonObject);
    }

    public MAdItem(JSONObject jsonObject) throws JSONException {
        init(jsonObject);
    }

    /**
     * The "hide_id" key fills id and "open_url" fills externalUrl. getInt throws JSONException
     * when the "coin" value cannot be read as a number.
     */
    private void init(JSONObject jsonObject) throws JSONException {
        if (jsonObject.has("hide_id")) {
            this.id = jsonObject.getString("hide_id");
        }

        if (jsonObject.has("title")) {
            this.title = jsonObject.getString("title");
        }

        if (jsonObject.has("banner_url")) {
            this.bannerUrl = jsonObject.getString("banner_url");
        }

        if (jsonObject.has("open_url")) {
            externalUrl = jsonObject.getString("open_url");
        }

        if (jsonObject.has("coin")) {
            this.coin = jsonObject.getInt("coin");
        }
    }

    public String getTitle() {
        // Concatenating with "" turns a missing title into the text "null", never a null
        // reference; the other string getters work the same way.
        return "" + title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return "" + id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * True only when the URL is neither null nor empty.
     */
    public boolean hasBannerUrl() {
        return !TextUtils.isEmpty(bannerUrl);
    }

    public String getBannerUrl() {
        return "" + bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getExternalUrl() {
        return "" + externalUrl;
    }

    public Uri getExternalUri() {
        // Unlike getExternalUrl, this parses the raw field without the "" prefix.
        return Uri.parse(externalUrl);
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public byte[] getBannerData() {
        // Returns the stored array itself, so changes to it show up in this item.
        return bannerData;
    }

    public void setBannerData(byte[] bannerData) {
        this.bannerData = bannerData;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }
}
