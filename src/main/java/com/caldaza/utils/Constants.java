/*
 * Gathers the platform's web endpoints, all built from one host over HTTPS, and the name of the
 * JavaScript bridge.
 */
package com.caldaza.utils;

public final class Constants {

    /** Host of the platform server and its web forms. */
    public static final String DOMAIN_NAME = "sdk-api.example";

    /**
     * Each endpoint is concatenated from DOMAIN_NAME when the class loads, so changing the host
     * moves every page and login call together.
     */
    public static final String URL_USER = "https://" + DOMAIN_NAME + "/plf/users/login";
    public static final String URL_DASHBOARD = "https://" + DOMAIN_NAME + "/plf/users/dashboard";
    public static final String URL_PAYMENT = "https://" + DOMAIN_NAME + "/plf/payments/index";
    public static final String URL_RECEIVE_MAC_ADDRESS = "https://" + DOMAIN_NAME + "/plf/users/loginPlayNow";
    public static final String URL_RECEIVE_ACCESS_TOKEN = "https://" + DOMAIN_NAME + "/plf/users/loginFacebook";
    public static final String URL_LOGIN_GOOGLE_ACCOUNT = "https://" + DOMAIN_NAME + "/plf/users/loginGoogle";
    public static final String URL_UPDATE_FROM_FACEBOOK = "https://" + DOMAIN_NAME + "/plf/users/updateFromFacebookV2";

    /** Name under which the web pages reach the SDK's JavaScript bridge. */
    public static final String JS_BRIDGE_NAME = "caldaza";

    /**
     * Private constructor, because the class only holds constants.
     */
    private Constants() {
    }
}
