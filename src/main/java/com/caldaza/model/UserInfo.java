/*
 * Maps the post-login JSON into a user block and a daily block through Gson. It also carries two
 * timer settings that the server JSON does not contain. parse is the only way in from text. The
 * transient timer fields are filled later by setters, and Gson never writes or reads them.
 */
package com.caldaza.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The logged-in user as served after login: {"User": {...}, "UserDaily": {...}}.
 */
public class UserInfo {

    /**
     * Initialized so that a response without this key still gives a non-null object. An explicit
     * null in the JSON overrides it.
     */
    @SerializedName("User")
    private User user = new User();

    @SerializedName("UserDaily")
    private UserDaily userDaily = new UserDaily();

    /**
     * transient keeps these out of Gson, so after parse they start as null and false.
     */
    private transient TimerData timerData;
    private transient boolean enableTimer;

    /**
     * Null when the text is null or not such an object.
     */
    public static UserInfo parse(String json) {
        try {
            // Any parse failure, including malformed JSON or a mismatched shape, is caught and
            // reported as null instead of being thrown.
            return new Gson().fromJson(json, UserInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public User getUser() {
        return user;
    }

    public UserDaily getUserDaily() {
        return userDaily;
    }

    public TimerData getTimerData() {
        return timerData;
    }

    public void setTimerData(TimerData timerData) {
        this.timerData = timerData;
    }

    public boolean isEnableTimer() {
        return enableTimer;
    }

    public void setEnableTimer(boolean enableTimer) {
        this.enableTimer = enableTimer;
    }

    public static class User {

        /**
         * All ids and the vip level are kept as strings exactly as received.
         */
        @SerializedName("user_id")
        private String userId;

        @SerializedName("account_id")
        private String accountId;

        @SerializedName("username")
        private String userName;

        @SerializedName("vip")
        private String vip;

        @SerializedName("vip_image")
        private String vipImage;

        public String getUserId() {
            return userId;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getUserName() {
            return userName;
        }

        public String getVip() {
            return vip;
        }

        public String getVipImage() {
            return vipImage;
        }
    }

    public static class UserDaily {

        /** 2 or more: the user is asked to secure the account. */
        @SerializedName("type_hello")
        private int typeHello;

        @SerializedName("title")
        private String title;

        @SerializedName("coin")
        private int coin;

        public int getTypeHello() {
            return typeHello;
        }

        public String getTitle() {
            return title;
        }

        public int getCoin() {
            return coin;
        }
    }
}
