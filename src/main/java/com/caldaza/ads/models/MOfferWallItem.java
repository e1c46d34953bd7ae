/*
 * Holds one offer-wall entry read from a JSON object: banner and icon URLs, open link, package
 * name, name, download count, and coin count. Keys missing from the JSON leave their fields null
 * or 0. The featured flag and the banner bytes are never read from JSON; they change only through
 * their setters. Every string getter prefixes "", so a missing value comes back as the text
 * "null", never a null reference.
 */
package com.caldaza.ads.models;

import org.json.JSONException;
import org.json.JSONObject;

public class MOfferWallItem {

    private String bannerUrl;
    private String appIconUrl;
    private String openUrl;
    private String packageName;
    private String name;
    /**
     * The download count is kept as the raw string from the JSON, not parsed as a number.
     */
    private String countDownloaded;

    /**
     * Defaults to false, since no JSON key sets it.
     */
    private boolean isFeatured;

    private byte[] bannerData;

    private int coin;

    public MOfferWallItem() {
    }

    public MOfferWallItem(String json) throws JSONException {

        JSONObject jsonObject = new JSONObject(json);
        init(jsonObject);
    }

    public MOfferWallItem(JSONObject jsonObject) throws JSONException {
        init(jsonObject);
    }

    /**
     * Key names differ from field names: "app_icon" fills appIconUrl and "downloaded" fills
     * countDownloaded. getInt throws JSONException when the "coin" value cannot be read as a
     * number.
     */
    private void init(JSONObject jsonObject) throws JSONException {

        if (jsonObject.has("banner_url")) {
            this.bannerUrl = jsonObject.getString("banner_url");
        }

        if (jsonObject.has("app_icon")) {
            this.appIconUrl = jsonObject.getString("app_icon");
        }

        if (jsonObject.has("open_url")) {
            this.openUrl = jsonObject.getString("open_url");
        }

        if (jsonObject.has("package_name")) {
            this.packageName = jsonObject.getString("package_name");
        }

        if (jsonObject.has("name")) {
            this.name = jsonObject.getString("name");
        }

        if (jsonObject.has("downloaded")) {
            this.countDownloaded = jsonObject.getString("downloaded");
        }

        if(jsonObject.has("coin")) {
            this.coin = jsonObject.getInt("coin");
        }

    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public String getBannerUrl() {
        return "" + bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public byte[] getBannerData() {
        // Returns the stored array itself, not a copy.
        return bannerData;
    }

    public void setBannerData(byte[] bannerData) {
        this.bannerData = bannerData;
    }

    public String getAppIconUrl() {
        return "" + appIconUrl;
    }

    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }

    public String getName() {
        return "" + name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return "" + packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getCountDownloaded() {
        return "" + countDownloaded;
    }

    public void setCountDownloaded(String countDownloaded) {
        this.countDownloaded = countDownloaded;
    }

    public boolean isFeatured() {
        return isFeatured;
    }

    public void setFeatured(boolean isFeatured) {
        this.isFeatured = isFeatured;
    }

    public String getOpenUrl() {
        return "" + openUrl;
    }

    public void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }
}
