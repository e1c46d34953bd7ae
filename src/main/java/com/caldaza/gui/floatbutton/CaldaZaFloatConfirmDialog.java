/*
 * Shows a title-less DialogFragment with a checkbox and confirm and cancel buttons, all reported
 * to one EventListener that also receives the checkbox changes. The listener is held only in a
 * field set by the two-argument constructor. A dialog re-created through the no-argument
 * constructor therefore has none.
 */
package com.caldaza.gui.floatbutton;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.caldaza.R;

/**
 * Tells the player that the float button is hidden and how it comes back, with a "don't show
 * again" box. The buttons only report to the listener, which dismisses the dialog.
 */
public class CaldaZaFloatConfirmDialog extends DialogFragment implements View.OnClickListener {

    private EventListener eventListener;

    public CaldaZaFloatConfirmDialog() {
    }

    /**
     * The activity argument is not kept; only the listener is stored.
     */
    public CaldaZaFloatConfirmDialog(Activity activity, EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only if called before the dialog is created, which is why it sits
        // in onCreate. Theme 0 picks the default theme for the style.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.float_confirm_dialog, container, false);
        ((CheckBox) view.findViewById(R.id.chk_dont_show_again)).setOnCheckedChangeListener(eventListener);
        view.findViewById(R.id.btn_confirm).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Rebuilt by the system after a restart, the dialog has no listener left to report to.
        if (eventListener == null) {
            dismiss();
        } else if (v.getId() == R.id.btn_confirm) {
            eventListener.onConfirmClick(v);
        } else {
            eventListener.onCancelClick(v);
        }
    }

    /**
     * Extending OnCheckedChangeListener lets one object take both the button clicks and the
     * checkbox changes.
     */
    public interface EventListener extends CompoundButton.OnCheckedChangeListener {
        void onConfirmClick(View confirmBtn);

        void onCancelClick(View cancelBtn);
    }
}
