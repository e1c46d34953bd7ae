/*
 * Gives its subclasses a one-call toast with the given text and duration.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;

public class BaseActivity extends Activity {

	protected void Toast(String msg, int duration) {
		android.widget.Toast.makeText(this, msg, duration).show();
	}
}
