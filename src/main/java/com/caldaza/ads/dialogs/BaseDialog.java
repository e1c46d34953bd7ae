/*
 * Base for the ad dialogs: it keeps the host activity and the ad model in protected fields that
 * subclasses build their content from.
 */
package com.caldaza.ads.dialogs;

import android.app.Activity;
import android.app.Dialog;

import com.caldaza.ads.models.MAd;

/**
 * A full-window, untitled, transparent dialog over an activity, showing one ad.
 */
public abstract class BaseDialog extends Dialog {

    protected Activity activity;

    protected MAd model;

    public BaseDialog(Activity activity, MAd model) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        this.model = model;
    }
}
