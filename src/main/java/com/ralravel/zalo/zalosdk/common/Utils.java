package com.ralravel.zalo.zalosdk.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralravel.zalo.zalosdk.payment.direct.PaymentAlertDialog;

public class Utils {

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public static void showAlertDialog(Activity activity, String message, PaymentAlertDialog.OnOkListener listener) {
		new PaymentAlertDialog(activity).showAlert(message, listener);
	}
}
