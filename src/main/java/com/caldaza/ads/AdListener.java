/*
 * Four ad events: loaded, a failure with code and message, shown, and dismissed.
 */
package com.caldaza.ads;

/**
 * What an ad reports. Every call arrives on the main thread.
 */
public interface AdListener {

    void onAdLoaded();

    void onAdLoadedError(int errCode, String errMessage);

    void onAdOpened();

    void onAdClosed();
}
