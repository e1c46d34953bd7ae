/*
 * Shows the payment-channel picker and hands the chosen channel to PaymentChannelActivity.
 * onCreate parses the payment info and options from the intent, then reads cached channel flags,
 * the promotion object and the channel order from the "zacPref" preferences. inflatePaymentChannel
 * filters the channels by amount limits, device ability and include/exclude options, and sets each
 * row's visibility. orderPaymentChannel then reads those visibilities to reorder and collapse the
 * list, so it must run after them. A tap on a row stores state and starts PaymentChannelActivity
 * with extras, then this activity finishes. Leaving by exit, back or a load error reports cancel
 * to the payment listener.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralravel.zalo.devicetrackingsdk.eventbus.UncaughtExceptionMessage;
import com.ralravel.zalo.zalosdk.common.DeviceHelper;
import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.eventbus.EventBus;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication;
import com.ralravel.zalo.zalosdk.payment.direct.CommonPaymentAdapter.PaymentHttpRequest;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService.PaymentMethodType;
import com.ralravel.zalo.zalosdk.resource.CommonXMLParser;
import com.ralravel.zalo.zalosdk.resource.GlobalData;
import com.ralravel.zalo.zalosdk.resource.R;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class PaymentGatewayActivity extends BaseActivity implements OnClickListener{

	/**
	 * Channel rows inside listPayment. mergeView stands in for zingView and telcoView when both of
	 * those channels are enabled.
	 */
	View mergeView;
	View zingView;
	View telcoView;
	View atmView;
	View redeemView;
	View smsView;
	/**
	 * Last row, shown only when the list is collapsed. Its tag holds how many channel rows stayed
	 * visible.
	 */
	View choose_another_channel;
	View zingWalletView;
	View googleView;
	View creditcardView;
	LinearLayout listPayment;
	
	/**
	 * Parsed from the "payInfo" extra. Its amount and suggestAmount drive every amount check, and
	 * displayInfo and displayName fill the header.
	 */
	ZaloPaymentInfo info;
	/**
	 * Null when the intent has no extras. Otherwise it carries the include and exclude method
	 * types applied in inflatePaymentChannel.
	 */
	ZaloPaymentOption paymentOption;
	
	/**
	 * Defaults to 30 * 60000 = 1,800,000 ms, and is replaced by the "durationTimeForAsync" string
	 * resource when that parses as a long.
	 */
	long durationTimeForAsync;
	/**
	 * Per-channel enable flags. They start as cached preference values, are narrowed by
	 * inflatePaymentChannel, and decide row visibility there and when "choose another channel" is
	 * tapped.
	 */
	boolean zingcardChannel;
	boolean telcoChannel;
	boolean atmChannel;
	boolean redeemcodeChannel;
	boolean smsChannel;
	boolean zingwalletChannel;
	boolean googlewalletChannel;
	boolean creditcardChannel;
	
	/**
	 * JSON array text read from preferences, defaulting to "[]". It is passed through unchanged to
	 * PaymentChannelActivity.
	 */
	String smsServicePhones;
	/**
	 * Stays 0 unless showGiftCodeTotal has read a cached count. orderPaymentChannel pins the
	 * redeem row on top only when this count is positive.
	 */
	int totalGiftCode;
	/**
	 * Maps each channel name to an object with optional minAmount, maxAmount and text. An empty
	 * object makes isAmountSupport reject every channel.
	 */
	JSONObject promotion;
	/**
	 * Ordered list of objects whose "channel" field names a channel, and orderPaymentChannel lays
	 * rows out in this order.
	 */
	JSONArray paymentChannel;
	
	private String appName;
	private Drawable appIcon;
	/**
	 * Set to true in onCreate, and saved as "step0_canBack" before a channel activity starts.
	 */
	boolean canBack;
	
	/**
	 * Count of enabled channels, where zing and telco together count once as the merged row. It
	 * decides between the exit alert, auto-opening one channel, or showing the list.
	 */
	int channelVisible;
	/**
	 * True when the intent says the user came from the channel screen. Then the gift-code fetch is
	 * skipped and the cached total is shown instead.
	 */
	boolean fromPaymentChannel;
	
	/**
	 * Only this request code is forwarded to ZaloPaymentService in onActivityResult.
	 */
	final static int RC_REQUEST = 40001;
	final static int RC_REQUEST_FINISH_ACTIVITY = 40002;

	/**
	 * Code of the last channel that succeeded, read from preferences. 0 is treated as nothing
	 * recorded, and the codes are compared as raw numbers in orderPaymentChannel.
	 */
	int zalosdk_last_success_channel;
	
	@Override
	protected void onPause() {
		super.onPause();
		// Passing 0, 0 turns off the transition animation as the activity leaves the foreground.
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onStop() {
		// The event bus registration here pairs with onStart, so UncaughtExceptionMessage events
		// arrive only while the activity is started.
		GlobalData.transactionTimeOut = 0;
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		GlobalData.transactionTimeOut = 0;
		EventBus.getDefault().register(this);
		super.onStart();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(Utils.getScreenOrientation(getWindowManager()));
		if (ZaloSDKApplication.isConfigFullScreen()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Only this line assigns canBack in the shown code, so "step0_canBack" is always saved as
		// true.
		canBack = true;
		CommonXMLParser.initExpiredTimeCache(getApplicationContext());
		try {
			Intent intent = getIntent();
			String payInfoStr = intent.getStringExtra("payInfo");
			// Parsed first, because the header, amount checks and sandbox extras below all read
			// info.
			info = ZaloPaymentInfo.parse(payInfoStr);
			boolean useSandbox = intent.getBooleanExtra("useSandbox", false);
			fromPaymentChannel = intent.getBooleanExtra("fromPaymentChannel", false);
			Bundle bundle = intent.getExtras();
			if (bundle != null){
				// getString returns null when "paymentOption" is absent, and the result is
				// whatever fromJSONString makes of that.
				paymentOption = ZaloPaymentOption.fromJSONString(bundle.getString("paymentOption"));
			}
			setContentView(R.layout.zalosdk_payment_gateway_new);  
			listPayment = (LinearLayout) findViewById(R.id.list_payment);
			listPayment.setVisibility(View.VISIBLE);
			mergeView = findViewById(R.id.zalosdk_merge_card_ctl);
			zingView = findViewById(R.id.zalosdk_zingcard_ctl);
			telcoView = findViewById(R.id.zalosdk_mobile_card_ctl);
			atmView = findViewById(R.id.zalosdk_atm_ctl);
			redeemView = findViewById(R.id.zalosdk_reddem_ctl);
			smsView = findViewById(R.id.zalosdk_sms_ctl);
			zingWalletView = findViewById(R.id.zalosdk_zing_coin_ctl);
			googleView = findViewById(R.id.zalosdk_google_wallet_ctl);
			creditcardView = findViewById(R.id.zalosdk_credit_ctl);
			choose_another_channel = findViewById(R.id.choose_another_channel);
			findViewById(R.id.payment_maintance).setVisibility(View.GONE);
			
			// get payment resource.
			CommonXMLParser parser = CommonXMLParser.getInstance(this, "zalosdk_payment_gateway");
			// If the XML resources fail to load, an error alert is shown and tapping OK closes the
			// activity.
			parser.setListener(new CommonXMLParser.Listener() {
				@Override
				public void onErrorLoading() {
					Utils.showAlertDialog(PaymentGatewayActivity.this, "Có lỗi xảy ra, vui lòng thử lại sau", new PaymentAlertDialog.OnOkListener() {
						@Override
						public void onOK() {
							finish();
						}
					});
				}
			});
			
			durationTimeForAsync = 30 * 60000;
			try {
				// A missing or non-numeric resource throws NumberFormatException, which is
				// swallowed so the 30-minute default stays.
				durationTimeForAsync = Long.parseLong(StringResource.getString("durationTimeForAsync"));
			} catch (NumberFormatException e) {

			}
			
			Log.i(this.getClass().getName(), "amount:" + info.amount);
			
			// Must run before the two blocks below, because it fills appName and appIcon, falling
			// back to the package label and icon.
			getInfo();
			
			if (appIcon != null) {
				Bitmap roundedIcon = Utils.getRoundedCornerBitmap(Utils
						.drawableToBitmap(appIcon));
				ImageView avatar = (ImageView) findViewById(R.id.app_avatar);
				if (avatar != null) {
					if (roundedIcon != null) {
						avatar.setImageBitmap(roundedIcon);
					}
				}
			}
			// On small portrait screens the title slot shows the fixed "choose a payment channel"
			// text instead of the app name.
			if (appName.length() > 0) {
				int size = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);  
				if (size == Configuration.SCREENLAYOUT_SIZE_SMALL &&  DeviceHelper.isScreenPortrait(this)){
					Utils.setTextViewContent(this, R.id.zalosdk_bill_info_ctl, "Chọn kênh thanh toán");
				}else{					
					Utils.setTextViewContent(this, R.id.zalosdk_bill_info_ctl, appName);
				}
			}
			if (info.amount > 0){
				// Positive amounts are formatted without decimals and suffixed with "VNĐ". A zero
				// or negative amount hides the price label.
				Utils.setTextViewContent(this, R.id.payment_method_amount, Utils.longToStringNoDecimal(info.amount) + " VNĐ");
			}else{
				TextView price = (TextView) findViewById(R.id.payment_method_amount);
				price.setVisibility(View.GONE);
			}
			
			// In landscape the header is widened to 28% of screen width, but only when that
			// exceeds 155dp. For example, a 1920 px wide screen gives (int)(1920 * 0.28) = 537 px.
			if (!DeviceHelper.isScreenPortrait(this)){
				Utils.setTextViewContent(this, R.id.payment_method_name, "Chọn kênh thanh toán");
				TextView methodName = (TextView) findViewById(R.id.payment_method_name);
				methodName.setTypeface(null, Typeface.BOLD);
				View zalosdk_header = findViewById(R.id.zalosdk_header);
				if (zalosdk_header != null && zalosdk_header.getVisibility() == View.VISIBLE){
					int width = Utils.getScreenWidth(this);
					int newWidth = (int)(width * 0.28);
					if (newWidth > DeviceHelper.pxFromDp(this, 155)){
						RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) zalosdk_header.getLayoutParams();
						lParams.width = newWidth;
						zalosdk_header.setLayoutParams(lParams);
					}
				}
			}
			
			// Descriptions longer than 50 characters are cut to 47 characters plus "...", so the
			// shown text is at most 50 characters. An empty description hides its divider instead.
			if (info.displayInfo.length() > 50){
				Utils.setTextViewContent(this, R.id.payment_method_description, info.displayInfo.substring(0, 47) + "...");
			}
			else if (info.displayInfo.length() > 0) {				
				Utils.setTextViewContent(this, R.id.payment_method_description, info.displayInfo);
			}
			else{
				View divider = findViewById(R.id.divider_payment_description);
				if (divider != null){
					divider.setVisibility(View.GONE);
				}
			}
			
			if (!TextUtils.isEmpty(info.displayName))
				Utils.setTextViewContent(this, R.id.item_name, info.displayName);

			findViewById(R.id.zalosdk_exit_ctl).setOnClickListener(this);
			
			if (findViewById(R.id.channel_back) != null){
				findViewById(R.id.channel_back).setVisibility(View.INVISIBLE);
			}
			
			// Every flag defaults to false. If the cache holds none of them, inflatePaymentChannel
			// shows the maintenance view.
			SharedPreferences pref = getSharedPreferences("zacPref", Context.MODE_PRIVATE);

			zingcardChannel = pref.getBoolean("zingcardChannel", false);
			telcoChannel = pref.getBoolean("telcoChannel", false);
			atmChannel = pref.getBoolean("atmChannel", false);
			redeemcodeChannel = pref.getBoolean("redeemcodeChannel", false);
			smsChannel = pref.getBoolean("smsChannel", false);
			zingwalletChannel = pref.getBoolean("zingwalletChannel", false);
			googlewalletChannel = pref.getBoolean("googlewalletChannel", false);
			creditcardChannel = pref.getBoolean("creditcardChannel", false);
			smsServicePhones = pref.getString("smsServicePhones", "[]");
			zalosdk_last_success_channel = pref.getInt("zalosdk_last_success_channel", 0);
			
			String promotionStr = pref.getString("promotion", "{}");
			// A cached value that is not valid JSON throws JSONException here, which is caught
			// below and only printed, so the rest of setup is skipped.
			promotion = new JSONObject(promotionStr);
			
			String paymentChannelStr = pref.getString("paymentChannel", "[]");
			paymentChannel = new JSONArray(paymentChannelStr);
			
			// Sandbox mode skips the picker. It opens PaymentChannelActivity with the sandbox
			// layout as the channel, passing the raw payInfo string and the amount, then finishes
			// this activity.
			if (useSandbox){
				Intent sandboxIntent = new Intent(this,PaymentChannelActivity.class);
				sandboxIntent.putExtra("payInfo", getIntent().getStringExtra("payInfo"));						
				sandboxIntent.putExtra("channel", R.layout.zalosdk_sandbox);	
				sandboxIntent.putExtra("amount", info.amount);
				startActivity(sandboxIntent);
				finish();
			}
			else{
				// The activity is the click handler for every row, and onClick tells them apart by
				// view id.
				mergeView.setOnClickListener(this);
				zingView.setOnClickListener(this);
				telcoView.setOnClickListener(this);
				atmView.setOnClickListener(this);
				redeemView.setOnClickListener(this);
				smsView.setOnClickListener(this);
				zingWalletView.setOnClickListener(this);
				googleView.setOnClickListener(this);
				creditcardView.setOnClickListener(this);
				choose_another_channel.setOnClickListener(this);
			}
			
			
			// get payment resource.			
			parser = CommonXMLParser.getInstance(this, "zalosdk_payment_gateway");
			
			// The views must already be looked up and wired above, because the parser is given
			// this activity to apply the loaded layout resources.
			parser.loadViewFromXml(this);

			// get string resource.
			parser = CommonXMLParser.getInstance(this, "");
			parser.loadStringFromXml();
			
			// With no connection, a toast is shown and the activity closes before any channel work
			// or network request.
			if (!Utils.isOnline(this)){
	            Toast("Không có kết nối internet, vui lòng thử lại sau", Toast.LENGTH_SHORT);
        		finish();
	        }
			else{
				// Order matters here. getGiftCodeTotal may start the gift-code request,
				// initGateWayChannel sets row visibility, and orderPaymentChannel reads that
				// visibility to reorder and collapse rows.
				getGiftCodeTotal();
				initGateWayChannel();
				orderPaymentChannel();
				// GlobalData keeps this flag across activity instances, so a gateway reopened
				// after "choose another channel" was tapped comes back expanded.
				if (GlobalData.isChooseAnotherChanelClicked){
					choose_another_channel.performClick();
				}
			}
		} catch (JSONException e) {
			// JSON, IO and XML parsing failures are only printed, and the activity stays open with
			// whatever was set up so far.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Any other failure closes the activity and reports cancel. Errors from the listener
			// call, such as no listener being set, are swallowed.
			finish();
			try {
				ZaloPaymentService.Instance.getPaymentListner().onCancel();
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Rebuilds listPayment in the order of the cached "paymentChannel" array. Each
	 * removeView/addView pair moves that row to the end, so rows end up in array order.
	 * firstVisibleChannel and secondVisibleChannel record the first two visible rows, and the
	 * steps below depend on them.
	 */
	private void orderPaymentChannel() throws JSONException{
		// Counts visible rows placed so far. Only the first two names are recorded, for the
		// last-success and collapse checks below.
		int k = 0;
		if (paymentChannel == null){
			return;
		}
		int length = paymentChannel.length();
		String firstVisibleChannel = "";
		String secondVisibleChannel = "";
		for (int i =0; i < length; i++){
			JSONObject channel = paymentChannel.getJSONObject(i);
			String channelName = channel.getString("channel");
			boolean isVisibleChannel = false;
			// The zing row moves only when visible, so a hidden zing row keeps its place.
			if (channelName.equals("zingcardChannel")){
				if (zingView.getVisibility() == View.VISIBLE){
					listPayment.removeView(zingView);
					listPayment.addView(zingView);
					isVisibleChannel = true;
				}
			}
			else if (channelName.equals("telcoChannel")){
				// When telco is not shown on its own but the merged row is, the telcoChannel entry
				// places the merged row and records it as "mergeChannel".
				if (telcoView.getVisibility() == View.VISIBLE){
					listPayment.removeView(telcoView);
					listPayment.addView(telcoView);
					isVisibleChannel = true;
				}
				else{
					if (mergeView.getVisibility() == View.VISIBLE){
						listPayment.removeView(mergeView);
						listPayment.addView(mergeView);
						if (k == 0){
							firstVisibleChannel = "mergeChannel";
						}
						else if (k == 1){
							secondVisibleChannel = "mergeChannel";
						}
						k +=1;
					}
				}
			}
			else if (channelName.equals("atmChannel")){
				// These rows move whether or not they are visible. Only visible ones count toward
				// the first two names.
				listPayment.removeView(atmView);
				listPayment.addView(atmView);
				isVisibleChannel = atmView.getVisibility() == View.VISIBLE;
			}
			else if (channelName.equals("smsChannel")){
				listPayment.removeView(smsView);
				listPayment.addView(smsView);
				isVisibleChannel = smsView.getVisibility() == View.VISIBLE;
			}
			else if (channelName.equals("zingwalletChannel")){
				listPayment.removeView(zingWalletView);
				listPayment.addView(zingWalletView);
				isVisibleChannel = zingWalletView.getVisibility() == View.VISIBLE;
			}
			else if (channelName.equals("googlewalletChannel")){
				listPayment.removeView(googleView);
				listPayment.addView(googleView);
				isVisibleChannel = googleView.getVisibility() == View.VISIBLE;
			}
			else if (channelName.equals("redeemcodeChannel")){
				listPayment.removeView(redeemView);
				listPayment.addView(redeemView);
				isVisibleChannel = redeemView.getVisibility() == View.VISIBLE;
			}
			else if (channelName.equals("creditcardChannel")){
				listPayment.removeView(creditcardView);
				listPayment.addView(creditcardView);
				isVisibleChannel = creditcardView.getVisibility() == View.VISIBLE;
			}
			// Example: order [atm, sms, telco] with atm hidden gives first = smsChannel and second
			// = mergeChannel when zing and telco are both enabled.
			if (isVisibleChannel){
				if (k == 0){
					firstVisibleChannel = channelName;
				}
				else if (k == 1){
					secondVisibleChannel = channelName;
				}
				k +=1;
			}
		}
		
		// move last success channels to top
		if ((zalosdk_last_success_channel == 122 ||
			zalosdk_last_success_channel == 123 ||
			zalosdk_last_success_channel == 121 ||
			zalosdk_last_success_channel == 100) && mergeView.getVisibility() == View.VISIBLE){
			
			// Any of the codes 121, 122, 123 or 100 puts the merged row first when it is visible.
			// The later branches are tried only when this one does not apply.
			listPayment.removeView(mergeView);
			listPayment.addView(mergeView, 0);
		}
		else if ((zalosdk_last_success_channel == 122 ||
					zalosdk_last_success_channel == 123)
				|| (zalosdk_last_success_channel == 121 && telcoView.getVisibility() == View.VISIBLE
					&& (!firstVisibleChannel.equals("telcoChannel") && !secondVisibleChannel.equals("telcoChannel")))){
			
			// A single row is moved to the top only when it is visible and was not already among
			// the first two visible rows found in the loop.
			listPayment.removeView(telcoView);
			listPayment.addView(telcoView, 0);
		}
		else if ((zalosdk_last_success_channel == 100
					&& zingView.getVisibility() == View.VISIBLE)
				&& (!firstVisibleChannel.equals("zingcardChannel")
						&& !secondVisibleChannel.equals("zingcardChannel"))){
			
			listPayment.removeView(zingView);
			listPayment.addView(zingView, 0);
		}
		else if ((zalosdk_last_success_channel == 181
					&& atmView.getVisibility() == View.VISIBLE)
				&& (!firstVisibleChannel.equals("atmChannel")
						&& !secondVisibleChannel.equals("atmChannel"))){
			
			listPayment.removeView(atmView);
			listPayment.addView(atmView, 0);
		}
		else if ((zalosdk_last_success_channel == 160
					&& smsView.getVisibility() == View.VISIBLE)			
				&& (!firstVisibleChannel.equals("smsChannel")
						&& !secondVisibleChannel.equals("smsChannel"))){
			
			listPayment.removeView(smsView);
			listPayment.addView(smsView, 0);
		}
		else if ((zalosdk_last_success_channel == 101
					&& zingWalletView.getVisibility() == View.VISIBLE)
				&& (!firstVisibleChannel.equals("zingwalletChannel")
						&& !secondVisibleChannel.equals("zingwalletChannel"))){
			
			listPayment.removeView(zingWalletView);
			listPayment.addView(zingWalletView, 0);			
		}
		else if ((zalosdk_last_success_channel == 220
					&& googleView.getVisibility() == View.VISIBLE)
				&& (!firstVisibleChannel.equals("googlewalletChannel")
						&& !secondVisibleChannel.equals("googlewalletChannel"))){
			
			listPayment.removeView(googleView);
			listPayment.addView(googleView, 0);
		}
		else if ((zalosdk_last_success_channel == 200
					&& redeemView.getVisibility() == View.VISIBLE)
				&& (!firstVisibleChannel.equals("redeemcodeChannel")
						&& !secondVisibleChannel.equals("redeemcodeChannel"))){
			
			listPayment.removeView(redeemView);
			listPayment.addView(redeemView, 0);
		}
		else if ((zalosdk_last_success_channel == 191
					&& creditcardView.getVisibility() == View.VISIBLE)
				&&(!firstVisibleChannel.equals("creditcardChannel")
						&& !secondVisibleChannel.equals("creditcardChannel"))){
			
			listPayment.removeView(creditcardView);
			listPayment.addView(creditcardView, 0);
		}
		
		// Runs after the last-success move, so a redeem row with gift codes ends up above it at
		// index 0.
		if (redeemcodeChannel && totalGiftCode > 0){
			listPayment.removeView(redeemView);
			listPayment.addView(redeemView, 0);
			redeemView.setVisibility(View.VISIBLE);
		}
		
		// Five or more channels always collapse the list. Exactly four collapse only when no
		// last-success code is recorded, and three or fewer stay fully shown.
		if (channelVisible > 3 && 
				(channelVisible != 4 ||
				 zalosdk_last_success_channel == 0)){
			// The converted name is compared with the first two names recorded in the loop, and a
			// null result is treated like no last-success channel.
			String last_success_channel = StringResource.convertCodeToStringChannel(zalosdk_last_success_channel);
			if (zalosdk_last_success_channel == 122 ||
				zalosdk_last_success_channel == 123 ||
				zalosdk_last_success_channel == 121 ||
				(zalosdk_last_success_channel == 100 && mergeView.getVisibility() == View.VISIBLE)){
				last_success_channel = "mergeChannel";
			}
			// number of channels left visible above the "choose another channel" entry
			int newChanelVisible = 3;
			
			// Three rows stay only when a last-success row was pulled up from below the first two,
			// so the list shows that row plus the original first two. Otherwise two rows stay.
			if (zalosdk_last_success_channel == 0 || last_success_channel == null ||
				firstVisibleChannel.equals(last_success_channel) ||
				secondVisibleChannel.equals(last_success_channel)){
				newChanelVisible = 2;
			}
			
			// With gift codes available, redeem takes the top slot and hideChannel skips it, so
			// two further rows remain below it.
			if (redeemcodeChannel && totalGiftCode > 0)
				newChanelVisible = 2;

			hideChannel(redeemcodeChannel && totalGiftCode > 0, newChanelVisible);
			// Moving the entry to the end keeps it under every channel row, and its tag lets
			// showGiftCodeTotal redo the collapse.
			listPayment.removeView(choose_another_channel);
			listPayment.addView(choose_another_channel);
			choose_another_channel.setVisibility(View.VISIBLE);
			choose_another_channel.setTag(newChanelVisible);
		}
		else{
			choose_another_channel.setVisibility(View.GONE);
		}
		// In portrait the description is moved into the list after all rows, below the "choose
		// another channel" entry when that is shown.
		if (DeviceHelper.isScreenPortrait(this)){
			if (!TextUtils.isEmpty(info.displayInfo)){
				View desView = findViewById(R.id.payment_method_description);
				if (desView != null){
					desView.setVisibility(View.VISIBLE);
					listPayment.removeView(desView);
					listPayment.addView(desView);
				}
			}
		}
	}
	
	/**
	 * Counts visible rows from the top and sets every row after the first newChanelVisible visible
	 * ones to GONE. When redeemOnTop is true, index 0 is skipped and never counted. That row is the
	 * redeem view that was just moved there. Example: redeem at index 0, five more visible rows,
	 * and newChanelVisible 2 leaves redeem plus two rows showing.
	 */
	private void hideChannel(boolean redeemOnTop, int newChanelVisible){
		// k counts visible rows only, so rows that are already GONE never use up one of the kept
		// slots.
		int k =0;
		for (int i =redeemOnTop?1:0; i < listPayment.getChildCount(); i++){
			View v = listPayment.getChildAt(i);
			if (v.getVisibility() == View.VISIBLE){
				k+= 1;
			}
			// Once the limit is passed, every later row is hidden. This includes non-channel
			// children such as the "choose another channel" entry, which orderPaymentChannel then
			// moves to the end and shows again.
			if (k > newChanelVisible){
				v.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Replaces the picker with a plain alert on a transparent background. It is used when channels
	 * are enabled in the cache but none passes the filters in inflatePaymentChannel.
	 */
	private void showExitGateway(){
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.zalosdk_activity_alert);
		TextView message = (TextView) findViewById(R.id.zalosdk_message_ctl);
		message.setText(StringResource
				.getString("zalosdk_amount_not_support"));
		findViewById(R.id.zalosdk_ok_ctl).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				try {
					// The listener call is wrapped so a missing or failing listener does not stop
					// the close.
					ZaloPaymentService.Instance.getPaymentListner().onCancel();
				} catch (Exception e) {
					
				}
			}
		});
	}
	
	private void performClick(int viewId){
		// Hides the window before simulating the tap, so the one-channel case opens that channel
		// without the picker showing first. onClick then starts the channel activity and finishes
		// this one.
		setVisible(false);
		findViewById(viewId).performClick();
	}
	
	private void showMaintenanceView(){
		// Shows the maintenance panel in place of the list, and hides the scroll container when
		// the layout has one.
		findViewById(R.id.gateway_root).setVisibility(View.VISIBLE);
		findViewById(R.id.payment_maintance).setVisibility(View.VISIBLE);
		listPayment.setVisibility(View.GONE);
		if (findViewById(R.id.sv_list_payment) != null)
			findViewById(R.id.sv_list_payment).setVisibility(View.GONE);
		TextView maintance_title = (TextView)findViewById(R.id.maintance_title);
		maintance_title.setText(StringResource.getString("zalosdk_maintance"));
	}
	
	private void inflatePaymentChannel() {

		// Reached only with the cached flags, before any filtering. A channel list that becomes
		// empty after filtering leads instead to showExitGateway below.
		boolean noChannelEnabled = !zingcardChannel && !telcoChannel
				&& !atmChannel && !smsChannel && !zingwalletChannel
				&& !googlewalletChannel && !redeemcodeChannel
				&& !creditcardChannel;
		if (noChannelEnabled) {
			showMaintenanceView();
		} else {
			// Each flag stays true only if the cache enabled it and its promotion entry accepts
			// the amount. SMS also needs a device that can send SMS, credit card needs a positive
			// amount or suggestAmount, and Google Wallet needs info to pass
			// verifyGooglePaymentInfo.
			zingcardChannel = zingcardChannel && isAmountSupport("zingcardChannel");
			telcoChannel = telcoChannel && isAmountSupport("telcoChannel");
			atmChannel = atmChannel && isAmountSupport("atmChannel");
			redeemcodeChannel = redeemcodeChannel && isAmountSupport("redeemcodeChannel");
			smsChannel = smsChannel && isAmountSupport("smsChannel") && Utils.isCableOfSendingSMS(getApplicationContext());
			zingwalletChannel = zingwalletChannel && isAmountSupport("zingwalletChannel");
			creditcardChannel = creditcardChannel && isAmountSupport("creditcardChannel") && (info.amount > 0 || info.suggestAmount > 0);   
			googlewalletChannel = googlewalletChannel && ZaloPaymentInfo.verifyGooglePaymentInfo(info) && isAmountSupport("googlewalletChannel");
			
			if (paymentOption != null){
				List<PaymentMethodType> excludePaymentMethodTypes = paymentOption.getExcludePaymentMethodTypes();
				PaymentMethodType includePaymentMethodType = paymentOption.getIncludePaymentMethodType();
				// Without an exclude list nothing is filtered, even when an include type is set.
				// With a list, a channel is dropped only if it is excluded and the include type is
				// not that channel or one of its listed variants. Example: exclude [ATM, SMS] with
				// include ATM keeps ATM and drops SMS.
				if (excludePaymentMethodTypes != null){
					zingcardChannel &= includePaymentMethodType == PaymentMethodType.ZING_CARD || includePaymentMethodType == PaymentMethodType.MERGE_CARD || 
									   !excludePaymentMethodTypes.contains(PaymentMethodType.ZING_CARD);

					telcoChannel &= includePaymentMethodType == PaymentMethodType.TELCO || includePaymentMethodType == PaymentMethodType.TELCO_MOBI || 
									includePaymentMethodType == PaymentMethodType.TELCO_VIETTEL || includePaymentMethodType == PaymentMethodType.TELCO_VINAPHONE || 
									includePaymentMethodType == PaymentMethodType.MERGE_CARD || 
									!excludePaymentMethodTypes.contains(PaymentMethodType.TELCO);
					
					atmChannel &= includePaymentMethodType == PaymentMethodType.ATM || 
								  !excludePaymentMethodTypes.contains(PaymentMethodType.ATM);
					
					redeemcodeChannel &= includePaymentMethodType == PaymentMethodType.GIFT_CODE || 
										 !excludePaymentMethodTypes.contains(PaymentMethodType.GIFT_CODE);
					
					smsChannel &= includePaymentMethodType == PaymentMethodType.SMS || 
								  !excludePaymentMethodTypes.contains(PaymentMethodType.SMS);
					
					zingwalletChannel &= includePaymentMethodType == PaymentMethodType.ZING_XU || 
										 !excludePaymentMethodTypes.contains(PaymentMethodType.ZING_XU);
					
					googlewalletChannel &= includePaymentMethodType == PaymentMethodType.GOOGLE_WALLET || 
										   !excludePaymentMethodTypes.contains(PaymentMethodType.GOOGLE_WALLET);

					creditcardChannel &= includePaymentMethodType == PaymentMethodType.CREDIT_CARD || 
										 !excludePaymentMethodTypes.contains(PaymentMethodType.CREDIT_CARD);
				}
			}
			
			// Zing and telco together count once, as the merged row. Example: zing, telco and atm
			// enabled give 1 + 1 - 1 + 1 = 3.
			channelVisible = 0;
			channelVisible += zingcardChannel ? 1:0;
			channelVisible += telcoChannel? 1:0;
			channelVisible -= zingcardChannel && telcoChannel ? 1:0;
			channelVisible += atmChannel? 1:0;
			channelVisible += redeemcodeChannel? 1:0;
			channelVisible += smsChannel? 1:0;
			channelVisible += zingwalletChannel? 1:0;
			channelVisible += googlewalletChannel? 1:0;
			channelVisible += creditcardChannel? 1:0;
			
			// Exactly one of the merged, zing and telco rows can be visible. orderPaymentChannel
			// and onClick both depend on this.
			mergeView.setVisibility((zingcardChannel && telcoChannel) ? View.VISIBLE : View.GONE);
			zingView.setVisibility((zingcardChannel && !telcoChannel) ? View.VISIBLE : View.GONE);
			telcoView.setVisibility((telcoChannel && !zingcardChannel) ? View.VISIBLE : View.GONE);
			atmView.setVisibility(atmChannel ? View.VISIBLE : View.GONE);
			redeemView.setVisibility(redeemcodeChannel ? View.VISIBLE : View.GONE);
			smsView.setVisibility(smsChannel ? View.VISIBLE : View.GONE);
			zingWalletView.setVisibility(zingwalletChannel ? View.VISIBLE : View.GONE);
			googleView.setVisibility(googlewalletChannel ? View.VISIBLE : View.GONE);
			creditcardView.setVisibility(creditcardChannel ? View.VISIBLE : View.GONE);
			/**
			 * Amount may be 0. 0 is support all channel
			 * Amount may be < 0. < 0 is not support all channel
			 */
			try {
				// A promotion entry without a "text" field throws here. The exception is printed
				// and skips the promotion labels still left, while row visibility is already set.
				initPromotion();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (channelVisible == 0)
				showExitGateway();
			else if (channelVisible == 1){
				findViewById(R.id.gateway_root).setVisibility(View.GONE);
				if (zingcardChannel && telcoChannel){
					performClick(R.id.zalosdk_merge_card_ctl);
				}
				else if (zingcardChannel){
					performClick(R.id.zalosdk_zingcard_ctl);
				}
				else if (telcoChannel){
					performClick(R.id.zalosdk_mobile_card_ctl);
				}
				else if (atmChannel){
					performClick(R.id.zalosdk_atm_ctl);
				}
				else if (redeemcodeChannel){
					performClick(R.id.zalosdk_reddem_ctl);
				}
				else if (smsChannel){
					performClick(R.id.zalosdk_sms_ctl);
				}
				else if (zingwalletChannel){
					performClick(R.id.zalosdk_zing_coin_ctl);
				}
				else if (googlewalletChannel){
					performClick(R.id.zalosdk_google_wallet_ctl);
				}
				else if (creditcardChannel){
					performClick(R.id.zalosdk_credit_ctl);
				}
			}else{
				// When returning from the channel screen, no new gift-code request was made, so
				// the total cached in preferences is shown instead.
				if (redeemcodeChannel && fromPaymentChannel){
					showGiftCodeTotal();
				}
			}
		}
	}
	
	private void getGiftCodeTotal(){
		// A fresh entry clears the gift-code cache keys for the current Zalo id, then requests the
		// count again only if the redeem channel survives the same amount and option filters used
		// in inflatePaymentChannel.
		if (!fromPaymentChannel){
			long zaloId = ZaloSDK.Instance.getZaloId();
			SharedPreferences pref = getSharedPreferences("zacPref", Context.MODE_PRIVATE);
			pref.edit().remove("GIFTCODE_EXPIRED_TIME"+zaloId).remove("MAX_PAGING"+zaloId)
			.remove("CURRENT_PAGE"+zaloId).remove("TOTAL_CODE"+zaloId).remove("CACHE_CODE_LIST"+zaloId).commit();
			redeemcodeChannel = redeemcodeChannel && isAmountSupport("redeemcodeChannel");
			if (paymentOption != null){
				List<PaymentMethodType> excludePaymentMethodTypes = paymentOption.getExcludePaymentMethodTypes();
				PaymentMethodType includePaymentMethodType = paymentOption.getIncludePaymentMethodType();
				if (excludePaymentMethodTypes != null){
					redeemcodeChannel &= includePaymentMethodType == PaymentMethodType.GIFT_CODE || 
										 !excludePaymentMethodTypes.contains(PaymentMethodType.GIFT_CODE);
				}
			}
	        if (redeemcodeChannel){
	        	final GetGiftCodeTask task = new GetGiftCodeTask(this, info);
		        // The request runs through PaymentHttpRequest with a task built from this activity
		        // and the payment info.
		        new PaymentHttpRequest().execute(task);
	        } 
		}
	}
	
	protected void showGiftCodeTotal(){
		long zaloId = ZaloSDK.Instance.getZaloId();
		SharedPreferences pref = getSharedPreferences("zacPref", Context.MODE_PRIVATE);
		// Also sets the field that orderPaymentChannel reads. In onCreate this runs inside
		// initGateWayChannel, before orderPaymentChannel decides on the redeem row.
		totalGiftCode = pref.getInt("TOTAL_CODE"+zaloId, 0);
		if (totalGiftCode > 0){
			TextView number_gift_code =(TextView) findViewById(R.id.number_gift_code);
			number_gift_code.setText(totalGiftCode+"");
			number_gift_code.setTextColor(Color.WHITE);
			number_gift_code.setBackgroundResource(R.drawable.round_text_view);
			number_gift_code.setVisibility(View.VISIBLE);
			// The redeem row moves to the top only when the list has more than one child, and is
			// forced visible even if an earlier collapse hid it.
			if (listPayment.getChildCount() > 1){
				listPayment.removeView(redeemView);
				listPayment.addView(redeemView, 0);
				redeemView.setVisibility(View.VISIBLE);
			}
			
			if (choose_another_channel.getVisibility() == View.VISIBLE){
				try{
					int channelVisibleTag = (Integer)choose_another_channel.getTag();
					// Re-collapses only a list that kept three rows. Counting starts at index 0,
					// so the redeem row now on top uses one of the three slots. The cast fails
					// quietly if the tag is not an Integer.
					if (channelVisibleTag == 3){
						int k =0;
						for (int i =0; i < listPayment.getChildCount(); i++){
							View v = listPayment.getChildAt(i);
							if (v.getVisibility() == View.VISIBLE){
								k+= 1;
							}
							if (k > channelVisibleTag){
								v.setVisibility(View.GONE);
							}
						}
						// Set back to visible because the loop above may have hidden it if it came
						// after the third visible row.
						choose_another_channel.setVisibility(View.VISIBLE);
					}
				}catch(Exception ex){}
			}
		}
	}
	
	private void customePromotionButton(JSONObject pro, int viewId) throws JSONException{
		if (pro == null){
			return;
		}
		// getString throws JSONException when "text" is missing, while an empty text just leaves
		// the label as it is.
		String textPro = pro.getString("text");
		if (TextUtils.isEmpty(textPro)){
			return;
		}
		else{
			TextView promotionVal = (TextView) findViewById(viewId);
			promotionVal.setVisibility(View.VISIBLE);
			// The text is rendered as HTML, and the default background is removed.
			promotionVal.setText(Html.fromHtml(textPro));			
			promotionVal.setBackgroundDrawable(null);
		}
	}
	
	private boolean isAmountSupport(String channel){		
		// An empty promotion object or a negative amount rejects every channel, and a channel
		// missing from the promotion object is rejected too. An amount of 0 is
		// checked against suggestAmount when that is positive, and otherwise accepts every
		// channel.
		if (promotion == null || promotion.length() == 0 || info.amount < 0){
			return false;
		}
		int minAmount = -1;
		int maxAmount = -1;
		// Missing limits become -1 before being passed to Utils.filterAmount.
		JSONObject channelProps = promotion.optJSONObject(channel);
		if (channelProps == null){
			return false;
		}
		minAmount = channelProps.optInt("minAmount", -1);
		maxAmount = channelProps.optInt("maxAmount", -1);
		if (info.amount == 0){
			// Example: amount 0 and suggestAmount 50000 are checked against the channel limits,
			// while amount 0 and suggestAmount 0 accept the channel.
			if (info.suggestAmount > 0)
				return Utils.filterAmount(minAmount, maxAmount, info.suggestAmount);
			else// (info.suggestAmount <= 0)
				return true;
		}
		return Utils.filterAmount(minAmount, maxAmount, info.amount);
	}
	
	/**
	 * Maps a row id to its promotion entry, and the merged row uses the telco entry. Returns null
	 * for any other id, or when the channel has no entry.
	 */
	private JSONObject getJsonchannel(int channelId){
		JSONObject jsonChannel = null;
		if (channelId == R.id.zalosdk_zingcard_ctl) {
			jsonChannel = promotion.optJSONObject("zingcardChannel");
		} else if (channelId == R.id.zalosdk_mobile_card_ctl) {
			jsonChannel = promotion.optJSONObject("telcoChannel");
		} else if (channelId == R.id.zalosdk_merge_card_ctl) {
			jsonChannel = promotion.optJSONObject("telcoChannel");
		} else if (channelId == R.id.zalosdk_atm_ctl) {
			jsonChannel = promotion.optJSONObject("atmChannel");
		} else if (channelId == R.id.zalosdk_reddem_ctl) {
			jsonChannel = promotion.optJSONObject("redeemcodeChannel");
		} else if (channelId == R.id.zalosdk_sms_ctl) {
			jsonChannel = promotion.optJSONObject("smsChannel");
		} else if (channelId == R.id.zalosdk_zing_coin_ctl) {
			jsonChannel = promotion.optJSONObject("zingwalletChannel");
		}else if (channelId == R.id.zalosdk_google_wallet_ctl) {
			jsonChannel = promotion.optJSONObject("googlewalletChannel");
		}else if (channelId == R.id.zalosdk_credit_ctl) {
			jsonChannel = promotion.optJSONObject("creditcardChannel");
		}
		return jsonChannel;
	}
	
	private void initPromotion() throws JSONException{
		// With no promotion data every label keeps its layout default. The telco entry feeds both
		// the mobile-card and merged-card labels.
		if (promotion == null || promotion.length() == 0){
			return;
		}
		JSONObject jsonChannel = null;
		jsonChannel = promotion.optJSONObject("zingcardChannel");
		customePromotionButton(jsonChannel, R.id.zalosdk_zingcard_promotion);
		jsonChannel = promotion.optJSONObject("telcoChannel");
		customePromotionButton(jsonChannel, R.id.zalosdk_mobile_card_promotion);
		customePromotionButton(jsonChannel, R.id.zalosdk_merge_card_promotion);
		jsonChannel = promotion.optJSONObject("atmChannel");
		customePromotionButton(jsonChannel, R.id.zalosdk_atm_promotion);
		jsonChannel = promotion.optJSONObject("redeemcodeChannel");
		customePromotionButton(jsonChannel, R.id.zalosdk_redeem_promotion);
		jsonChannel = promotion.optJSONObject("smsChannel");
		customePromotionButton(jsonChannel, R.id.zalosdk_sms_promotion);
		jsonChannel = promotion.optJSONObject("zingwalletChannel");
		customePromotionButton(jsonChannel, R.id.zalosdk_zing_coin_promotion);
		jsonChannel = promotion.optJSONObject("googlewalletChannel");
		customePromotionButton(jsonChannel, R.id.zalosdk_google_wallet_promotion);
		jsonChannel = promotion.optJSONObject("creditcardChannel");
		customePromotionButton(jsonChannel, R.id.zalosdk_credit_promotion);
	}
	
	private void initGateWayChannel() throws JSONException{
			// The root is made visible first, so inflatePaymentChannel can hide it again when only
			// one channel exists.
			findViewById(R.id.gateway_root).setVisibility(View.VISIBLE);
			inflatePaymentChannel();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Restores every enabled row, undoing the collapse, and hides this entry. The global flag
		// makes a reopened gateway expand the same way.
		if (viewId == R.id.choose_another_channel) {
			GlobalData.isChooseAnotherChanelClicked = true;
			mergeView.setVisibility((zingcardChannel && telcoChannel) ? View.VISIBLE : View.GONE);
			zingView.setVisibility((zingcardChannel && !telcoChannel) ? View.VISIBLE : View.GONE);
			telcoView.setVisibility((telcoChannel && !zingcardChannel) ? View.VISIBLE : View.GONE);
			atmView.setVisibility(atmChannel ? View.VISIBLE : View.GONE);
			redeemView.setVisibility(redeemcodeChannel ? View.VISIBLE : View.GONE);
			smsView.setVisibility(smsChannel ? View.VISIBLE : View.GONE);
			zingWalletView.setVisibility(zingwalletChannel ? View.VISIBLE : View.GONE);
			googleView.setVisibility(googlewalletChannel ? View.VISIBLE : View.GONE);
			creditcardView.setVisibility(creditcardChannel ? View.VISIBLE : View.GONE);
			choose_another_channel.setVisibility(View.GONE);
		} else if (viewId == R.id.zalosdk_exit_ctl) {
			// Clearing the flag means the next gateway starts collapsed again.
			GlobalData.isChooseAnotherChanelClicked = false;
            finish();
            try {
                ZaloPaymentService.Instance.getPaymentListner().onCancel();
            } catch (Exception ex){
            }
        } else if(viewId == R.id.zalosdk_merge_card_ctl || viewId == R.id.zalosdk_zingcard_ctl
            || viewId == R.id.zalosdk_mobile_card_ctl || viewId == R.id.zalosdk_atm_ctl
            || viewId == R.id.zalosdk_credit_ctl || viewId == R.id.zalosdk_reddem_ctl
            || viewId == R.id.zalosdk_sms_ctl || viewId == R.id.zalosdk_zing_coin_ctl
            || viewId == R.id.zalosdk_google_wallet_ctl || viewId == R.id.zalosdk_credit_ctl){
			// payInfo is passed on as the original string rather than re-serialized from info. The
			// row id is the "channel" extra that PaymentChannelActivity receives.
			Intent intent = new Intent(this, PaymentChannelActivity.class);
			String payInfoStr = getIntent().getStringExtra("payInfo");
			intent.putExtra("payInfo", payInfoStr);
			intent.putExtra("channel", viewId);	
			intent.putExtra("channelVisible", channelVisible);
			intent.putExtra("smsServicePhones", smsServicePhones);
			JSONObject jsonChannel = getJsonchannel(v.getId());
			// The limits are sent only when the channel has a promotion entry, and either limit
			// defaults to -1 inside an entry.
			if (jsonChannel != null) {
				int minAmount = -1;
				int maxAmount = -1;
				minAmount = jsonChannel.optInt("minAmount", -1);
				maxAmount = jsonChannel.optInt("maxAmount", -1);
				intent.putExtra("minAmount", minAmount);
				intent.putExtra("maxAmount", maxAmount);
			}
			if (paymentOption != null){
				intent.putExtra("paymentOption", paymentOption.toJSONString());
			}
			// A gateway with one channel was skipped automatically, so the channel screen is told
			// so through this flag.
			if (channelVisible == 1){
				intent.putExtra("forceOffForm", true);
			}
			SharedPreferences pref = getSharedPreferences("zacPref", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEd = pref.edit();
			prefEd.putBoolean("step0_canBack", canBack);
			// commit writes the preference before the next activity starts and can read it.
			prefEd.commit();
			startActivity(intent);
			// The gateway closes itself, so it is not left on the back stack behind the channel
			// screen.
			finish();
		} 
	}
	
	@Override
	public void onBackPressed() {
		// The default back handling finishes the activity. The listener is then told the payment
		// was cancelled, and the expand flag is reset.
		super.onBackPressed();
		try {
			ZaloPaymentService.Instance.getPaymentListner().onCancel();
		} catch (Exception ex) {
		}
		GlobalData.isChooseAnotherChanelClicked = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, including RC_REQUEST_FINISH_ACTIVITY, are not handled here and are
		// not passed to super.
		if (requestCode == RC_REQUEST) {
			if (!ZaloPaymentService.Instance.handleActivityResult(requestCode, resultCode, data))
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * EventBus calls this on the main thread for each UncaughtExceptionMessage posted between
	 * onStart and onStop. A finishing activity shows no alert.
	 */
	public void onEventMainThread(UncaughtExceptionMessage event) {
		try {
			if (!this.isFinishing())
			Utils.showAlertDialog(this,
					"Có lỗi xảy ra, vui lòng thử lại sau",
					new PaymentAlertDialog.OnOkListener() {
						@Override
						public void onOK() {
							finish();
						}
					});
		} catch (Exception e) {
		}
    }
	
	private void getInfo(){
		SharedPreferences pref = getSharedPreferences("zacPref", Context.MODE_PRIVATE);
		// The cached app name and internal "appLogo.png" take priority. Any failure while reading
		// the logo, including a null bitmap, leaves appIcon null for the fallback below.
		appName = pref.getString("appName", "");
		try {
			FileInputStream logoStream = openFileInput("appLogo.png");
			Bitmap logo = BitmapFactory.decodeStream(logoStream);
			logoStream.close();
			// DENSITY_NONE stops the bitmap from being scaled by display density when it is drawn.
			logo.setDensity(Bitmap.DENSITY_NONE);
			appIcon = new BitmapDrawable(logo);
		} catch (Exception e) {
		}
		ApplicationInfo ai;
		PackageManager pm = getApplicationContext().getPackageManager();
		try {
		    ai = pm.getApplicationInfo(getPackageName(), 0);
		       
		    // Falls back to the package's own label and icon only for values still empty. A
		    // missing package leaves them as they are.
		    if (TextUtils.isEmpty(appName)) {
		    	appName = (String) ai.loadLabel(getPackageManager());
			}
		    if (appIcon == null){
		    	appIcon = ai.loadIcon(getPackageManager());
		    }
		} catch (final PackageManager.NameNotFoundException e) {
		}
	}
}
