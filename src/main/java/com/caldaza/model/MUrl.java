/*
 * Immutable pair of a page URL and whether that page's header bar hides on scroll.
 * CaldaZaWebFragment stores both values in its arguments and rebuilds the pair from them.
 */
package com.caldaza.model;

public class MUrl {

    private final String url;
    private final boolean enableHeaderBarAutoHide;

    public MUrl(String url, boolean enableHeaderBarAutoHide) {
        this.url = url;
        this.enableHeaderBarAutoHide = enableHeaderBarAutoHide;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEnableHeaderBarAutoHide() {
        return enableHeaderBarAutoHide;
    }
}
