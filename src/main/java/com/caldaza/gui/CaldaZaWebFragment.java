/*
 * Hosts one WebView in a Fragment and keeps its URL and header auto-hide flag in the fragment
 * arguments, so a fragment rebuilt through the no-argument constructor reloads the same page.
 * onCreateView builds the WebView with a JsHandler bridge and loads the page through load. load
 * fetches the API headers on a pool thread, blocks for them, wires the header view's scroll
 * behaviour and then loads. The other public methods act on that same WebView and skip it while it
 * is still null, before onCreateView has run.
 */
package com.caldaza.gui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldaza.R;
import com.caldaza.api.MobApi;
import com.caldaza.api.PostTask;
import com.caldaza.js.JsHandler;
import com.caldaza.model.MUrl;
import com.caldaza.utils.Constants;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * One SDK page in CaldaZaActivity: a WebView whose page reaches the SDK through JsHandler.
 */
public class CaldaZaWebFragment extends Fragment {

    private static final String ARG_URL = "url";
    private static final String ARG_AUTOHIDE = "autohide";

    /**
     * Null until onCreateView runs; every method that touches it checks for null first.
     */
    private WebView webView;

    public CaldaZaWebFragment() {
    }

    public CaldaZaWebFragment(MUrl url) {
        setArguments(arguments(url));
    }

    /**
     * arguments and url are inverses over the same two keys, so an MUrl survives the Bundle round
     * trip unchanged.
     */
    static Bundle arguments(MUrl url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url.getUrl());
        args.putBoolean(ARG_AUTOHIDE, url.isEnableHeaderBarAutoHide());
        return args;
    }

    static MUrl url(Bundle args) {
        return new MUrl(args.getString(ARG_URL), args.getBoolean(ARG_AUTOHIDE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = newWebView(getActivity(), new JsHandler(getActivity(), this));
        // If the header fetch fails, the error is printed and the WebView is still returned,
        // blank, so the fragment shows anyway.
        try {
            loadUrlWithMobHeaders(url(getArguments()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return webView;
    }

    /**
     * A WebView for the SDK's pages: script and storage on, links kept inside, the bridge under
     * Constants.JS_BRIDGE_NAME.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    static WebView newWebView(Context context, Object jsHandler) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(jsHandler, Constants.JS_BRIDGE_NAME);
        return webView;
    }

    /**
     * Loads the page with the API's headers (read off the main thread). With auto-hide the header
     * goes while the page scrolls down and comes back when it scrolls up.
     */
    static void load(WebView webView, MUrl url, final View header) throws InterruptedException, ExecutionException {
        // get() blocks the calling thread until the headers arrive, and its interruption or
        // execution failure propagates to the caller. THREAD_POOL_EXECUTOR is used instead of the
        // default serial executor, so the fetch does not wait behind other queued AsyncTasks.
        HashMap<String, String> headers = new AsyncTask<Void, Void, HashMap<String, String>>() {
            @Override
            protected HashMap<String, String> doInBackground(Void... voids) {
                return MobApi.getMobHeaders();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        // setOnScrollChangeListener exists on View only from API 23 (M). Below that, or with no
        // header view, the header is left as it is and never auto-hides.
        if (header != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            header.setVisibility(View.VISIBLE);
            // Without auto-hide, passing null clears any listener left from an earlier load, and
            // the header stays visible.
            webView.setOnScrollChangeListener(!url.isEnableHeaderBarAutoHide() ? null : new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Scrolling down from 380 to 400 hides the header. Scrolling up from 380 to
                    // 360 shows it. An unchanged scrollY also shows it.
                    header.setVisibility(scrollY > oldScrollY ? View.GONE : View.VISIBLE);
                }
            });
        }
        webView.loadUrl(url.getUrl(), headers);
    }

    public void loadUrlWithMobHeaders(MUrl url) throws InterruptedException, ExecutionException {
        // The header is looked up in the host activity's layout. If that layout has no such id,
        // findViewById gives null and load skips the header handling.
        load(webView, url, getActivity().findViewById(R.id.caldaza_header));
    }

    /**
     * Posts a form with the API's headers and cookies and shows the page it answers.
     */
    public void postUrlWithMobHeaders(final String url, HashMap<String, String> params, final PostTask.Callback callback) {
        // The caller's callback is wrapped so the answer is already on screen before its onSuccess
        // runs. On failure the WebView is left untouched and the error is only forwarded.
        new PostTask(url, params, new PostTask.Callback() {
            @Override
            public void onSuccess(String result) {
                if (webView != null) {
                    // Using the posted URL as the base URL makes relative links, images and
                    // scripts in the returned HTML resolve against it.
                    webView.loadDataWithBaseURL(url, result, "text/html", "UTF-8", null);
                }
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        }).execute();
    }

    public void postUrlWithMobHeaders(String url, HashMap<String, String> params) {
        postUrlWithMobHeaders(url, params, null);
    }

    public void reload() {
        if (webView != null) {
            webView.reload();
        }
    }

    boolean goBack() {
        // Returns true only when the WebView consumed the back step, so the caller can fall back
        // to its own back handling otherwise.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /** Runs a script in the page (main thread). */
    public void evaluateJs(String script) {
        if (webView != null) {
            // The script's result is discarded, since no callback is given.
            webView.evaluateJavascript(script, null);
        }
    }
}
