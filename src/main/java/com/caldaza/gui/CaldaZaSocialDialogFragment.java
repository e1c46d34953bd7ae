/*
 * Shows a page in a full-screen dialog. The URL travels in the fragment arguments, and
 * onCreateView builds the header, the buttons and a fresh WebView, then loads the page. Two
 * overridable hooks let subclasses change the JS bridge and show the back button.
 */
package com.caldaza.gui;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.caldaza.R;
import com.caldaza.js.JsHandler;
import com.caldaza.model.MUrl;

import java.util.concurrent.ExecutionException;

/**
 * A page shown over the game in a full-screen dialog with a close button; the page reaches the SDK
 * through JsHandler. A URL given while it is open replaces the page.
 */
public class CaldaZaSocialDialogFragment extends DialogFragment implements View.OnClickListener {

    private WebView webView;
    private View header;
    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * Needed so the system can recreate the fragment; the URL then comes back from the saved
     * arguments.
     */
    public CaldaZaSocialDialogFragment() {
    }

    public CaldaZaSocialDialogFragment(MUrl url) {
        // Arguments survive recreation, unlike a field set in a constructor.
        setArguments(CaldaZaWebFragment.arguments(url));
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.caldaza_dialog_web, container, false);
        header = view.findViewById(R.id.caldaza_header);
        view.findViewById(R.id.btn_close).setOnClickListener(this);
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_back).setVisibility(hasBackButton() ? View.VISIBLE : View.GONE);
        // A new WebView is made each time the view is built, so page state is not kept across view
        // rebuilds.
        webView = CaldaZaWebFragment.newWebView(getActivity(), newJsHandler());
        ((ViewGroup) view.findViewById(R.id.caldaza_content)).addView(webView);
        try {
            loadUrlWithMobHeaders(CaldaZaWebFragment.url(getArguments()));
        } catch (Exception e) {
            // A load failure leaves the dialog open with an empty page.
            e.printStackTrace();
        }
        return view;
    }

    JsHandler newJsHandler() {
        return new JsHandler(getActivity(), this);
    }

    boolean hasBackButton() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Without history, back closes the dialog just like the close button.
        if (v.getId() == R.id.btn_back && webView.canGoBack()) {
            webView.goBack();
        } else {
            dismiss();
        }
    }

    public void loadUrlWithMobHeaders(MUrl url) throws InterruptedException, ExecutionException {
        // webView and header are set in onCreateView, so before that both are null.
        CaldaZaWebFragment.load(webView, url, header);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Calls super first, then the caller's listener, which receives the same dialog.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
