/*
 * Stand-in for the Facebook SDK's game request dialog, not part of the SDK: it opens the stand-in
 * Facebook screen with the request's message for request code 64210.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.share.model.GameRequestContent;

public final class GameRequestDialog {

    public static final int REQUEST_CODE = 64210;

    private GameRequestDialog() {
    }

    public static void show(Activity activity, GameRequestContent content) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_MESSAGE, content.getMessage()), REQUEST_CODE);
    }
}
