/*
 * Static helpers for the payment screens, with no state of their own: network and SMS checks, an
 * alert dialog, the current orientation, bitmap conversion and rounding, text filling, amount
 * formatting and an amount range test.
 */
package com.ralravel.zalo.zalosdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.payment.direct.PaymentAlertDialog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class Utils {

	/**
	 * False when there is no active network at all, as well as when one exists but is not
	 * connected.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * Builds a new dialog on each call.
	 */
	public static void showAlertDialog(Activity activity, String message, PaymentAlertDialog.OnOkListener listener) {
		new PaymentAlertDialog(activity).showAlert(message, listener);
	}

	/**
	 * The orientation the screen has now, to lock it.
	 */
	public static int getScreenOrientation(WindowManager windowManager) {
		// A square screen counts as portrait, since only strictly wider is landscape. For example,
		// 1080x1920 gives portrait and 1920x1080 gives landscape.
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels > dm.heightPixels ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Hands back the drawable's own bitmap rather than drawing a new one.
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables with no intrinsic size report -1, so each side is raised to at least 1; such a
		// drawable gives a 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The drawable is stretched over the whole bitmap.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The corner radius is a fifth of the shorter side. A 200x100 bitmap gets radius 20.
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 5f;
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps the source pixels only where the rounded rectangle was drawn, so the
		// corners outside it stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static void setTextViewContent(Activity activity, int id, String text) {
		// A missing view is skipped, so an id not in the activity's layout does nothing.
		TextView view = (TextView) activity.findViewById(id);
		if (view != null) {
			view.setText(text);
		}
	}

	/**
	 * 20000 gives "20.000".
	 */
	public static String longToStringNoDecimal(long value) {
		// Only the grouping separator is set; the other symbols come from the default locale. For
		// example, 1234567 gives "1.234.567", 999 gives "999" and -5000 gives "-5.000".
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator('.');
		return new DecimalFormat("#,###", symbols).format(value);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static boolean isCableOfSendingSMS(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Needs both the telephony feature and a ready SIM; a device without telephony never
		// reaches the SIM check.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
				&& tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * A bound below 0 is no bound; both bounds are inclusive.
	 */
	public static boolean filterAmount(int min, int max, long amount) {
		// For example, min 10000 and max -1 accept 20000 and reject 5000, while min -1 and max -1
		// accept any amount.
		return (min < 0 || amount >= min) && (max < 0 || amount <= max);
	}
}
