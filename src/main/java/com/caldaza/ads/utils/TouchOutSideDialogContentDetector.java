/*
 * Gesture listener that dismisses a dialog when a single tap ends; the caller attaches it to a
 * GestureDetector fed with the dialog root's touches.
 */
package com.caldaza.ads.utils;

import android.app.Dialog;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Closes the dialog on a single tap. It is fed only the touches that reach the dialog's root, and
 * the content is clickable, so only taps outside the content get here.
 */
public class TouchOutSideDialogContentDetector extends GestureDetector.SimpleOnGestureListener {

    private final Dialog dialog;

    public TouchOutSideDialogContentDetector(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        dialog.dismiss();
        // Returning true marks the tap as consumed.
        return true;
    }
}
