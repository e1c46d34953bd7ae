/*
 * Wraps AlertDialog.Builder with one OK button that dismisses the dialog and then calls the
 * optional listener. Because setCancelable is false, back and outside taps leave it open, so OK is
 * the only way out.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with one OK button that cannot be cancelled. Nothing is shown over a finishing
 * activity.
 */
public class PaymentAlertDialog {

	public interface OnOkListener {
		void onOK();
	}

	private final Context context;

	public PaymentAlertDialog(Context context) {
		this.context = context;
	}

	public void showAlert(String message) {
		showAlert(message, null);
	}

	public void showAlert(String message, final OnOkListener listener) {
		// A non-Activity context is never checked. A finishing activity gets nothing, and the
		// listener is not called either.
		if (context instanceof Activity && ((Activity) context).isFinishing())
			return;

		new AlertDialog.Builder(context)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null)
							listener.onOK();
					}
				})
				.show();
	}
}
