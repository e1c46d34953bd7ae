/*
 * Launched from the gateway with a channel extra that selects one of three screens: the retry
 * screen for stored Google purchases, a sandbox with success and fail buttons, or the channel
 * form. On the form, submit checks the inputs and maps the channel to a server code, and send
 * posts it. onSubmitted then opens the SMS app, starts a Google purchase, reports a final status,
 * or polls requestStatus until a final status or the deadline in GlobalData.transactionTimeOut.
 * The done flag is shared by every ending path, so the listener hears at most once.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralravel.zalo.zalosdk.common.TransactionGoogle;
import com.ralravel.zalo.zalosdk.common.TransactionGoogleDataSource;
import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.googlebilling.IabHelper;
import com.ralravel.zalo.zalosdk.googlebilling.IabResult;
import com.ralravel.zalo.zalosdk.googlebilling.Purchase;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication;
import com.ralravel.zalo.zalosdk.payment.direct.CommonPaymentAdapter.PaymentHttpRequest;
import com.ralravel.zalo.zalosdk.payment.direct.ZaloPaymentService.PaymentMethodType;
import com.ralravel.zalo.zalosdk.resource.GlobalData;
import com.ralravel.zalo.zalosdk.resource.R;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One payment channel, chosen on the gateway: its fields, a submit, then the transaction's status
 * polled every 5 s while the screen is open. Each payment ends in exactly one onCancel or onComplete
 * to the payment listener. Also the screen that verifies stored Google purchases again.
 */
public class PaymentChannelActivity extends BaseActivity implements OnClickListener {
	/**
	 * Each poll is posted only after the previous answer is handled, so at most one status request
	 * is in flight. This is the wait between polls, in ms.
	 */
	private static final int POLL_MS = 5000;

	/**
	 * Created with the activity on the main thread, so poll runs there. end, cancel and onDestroy
	 * remove it to stop polling.
	 */
	private final Handler handler = new Handler();
	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			requestStatus();
		}
	};

	ZaloPaymentInfo info;
	ZaloPaymentOption paymentOption;
	/**
	 * Either a gateway button's view id or the retry or sandbox layout id; onCreate compares it
	 * against both kinds.
	 */
	int channel;
	/**
	 * The server channel code from channelCode, set by submit. It stays 0 on the sandbox screen
	 * and until the first submit.
	 */
	int code;
	/**
	 * -1 when the gateway passed no limit. Both limits are used only by Utils.filterAmount, for a
	 * typed ATM amount.
	 */
	int minAmount;
	int maxAmount;
	/**
	 * The amount that is sent and reported. A valid ATM amount typed at submit replaces it.
	 */
	long amount;
	/**
	 * When set, back never returns to the gateway and goes through leave instead.
	 */
	boolean forceOffForm;
	String smsPhone;
	/**
	 * Null until the server accepts a submit. Once set, it blocks further submits and makes leave
	 * report processing rather than cancel.
	 */
	String zacTranxID;
	/**
	 * Returned by the submit answer and sent back with each status poll.
	 */
	String from;
	/**
	 * Set once the outcome is settled. After that, end and cancel do nothing, and late status
	 * answers are dropped.
	 */
	boolean done;

	/**
	 * Hidden until showInput is called; submit requires only the visible fields.
	 */
	EditText input1;
	EditText input2;
	RadioGroup carrier;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		channel = intent.getIntExtra("channel", 0);
		// The retry screen returns before payInfo is parsed, so info and the inputs stay null
		// there. Only its OK button and back are used.
		if (channel == R.layout.zalosdk_retry) {
			showRetry();
			return;
		}
		try {
			info = ZaloPaymentInfo.parse(intent.getStringExtra("payInfo"));
			paymentOption = ZaloPaymentOption.fromJSONString(intent.getStringExtra("paymentOption"));
		} catch (Exception e) {
			e.printStackTrace();
			cancel();
			return;
		}
		if (channel == R.layout.zalosdk_sandbox) {
			// The sandbox amount defaults to the payment's own amount. Its buttons end the payment
			// with status 1 or -1 without contacting the server.
			amount = intent.getLongExtra("amount", info.amount);
			setContentView(R.layout.zalosdk_sandbox);
			findViewById(R.id.zalosdk_sandbox_success).setOnClickListener(this);
			findViewById(R.id.zalosdk_sandbox_fail).setOnClickListener(this);
			return;
		}
		minAmount = intent.getIntExtra("minAmount", -1);
		maxAmount = intent.getIntExtra("maxAmount", -1);
		forceOffForm = intent.getBooleanExtra("forceOffForm", false);
		// A fixed amount wins over the suggested one. Amount 0 with suggestAmount 20000 gives
		// 20000, and when both are 0 the amount stays 0.
		amount = info.amount > 0 ? info.amount : info.suggestAmount;

		setContentView(R.layout.zalosdk_payment_channel);
		input1 = (EditText) findViewById(R.id.zalosdk_channel_input1);
		input2 = (EditText) findViewById(R.id.zalosdk_channel_input2);
		carrier = (RadioGroup) findViewById(R.id.zalosdk_channel_carrier);
		findViewById(R.id.channel_back).setOnClickListener(this);
		findViewById(R.id.zalosdk_exit_ctl).setOnClickListener(this);
		findViewById(R.id.zalosdk_channel_submit).setOnClickListener(this);
		// With amount 0, the amount label is left as the layout has it.
		if (amount > 0) {
			Utils.setTextViewContent(this, R.id.payment_method_amount, Utils.longToStringNoDecimal(amount) + " VNĐ");
		}

		int title;
		// The three card channels share the serial and PIN fields; only the Zing card has no
		// carrier choice.
		if (channel == R.id.zalosdk_zingcard_ctl || channel == R.id.zalosdk_mobile_card_ctl
				|| channel == R.id.zalosdk_merge_card_ctl) {
			title = channel == R.id.zalosdk_zingcard_ctl ? R.string.zalosdk_channel_zingcard
					: channel == R.id.zalosdk_mobile_card_ctl ? R.string.zalosdk_channel_mobile_card : R.string.zalosdk_channel_merge_card;
			showInput(input1, R.string.zalosdk_channel_serial, InputType.TYPE_CLASS_NUMBER);
			showInput(input2, R.string.zalosdk_channel_pin, InputType.TYPE_CLASS_NUMBER);
			if (channel != R.id.zalosdk_zingcard_ctl) {
				showCarriers();
			}
		} else if (channel == R.id.zalosdk_zing_coin_ctl) {
			title = R.string.zalosdk_channel_zing_coin;
		} else if (channel == R.id.zalosdk_sms_ctl) {
			title = R.string.zalosdk_channel_sms;
		} else if (channel == R.id.zalosdk_atm_ctl) {
			title = R.string.zalosdk_channel_atm;
			// ATM asks for an amount only when none is known; submit then checks it against the
			// limits.
			if (amount == 0) {
				showInput(input1, R.string.zalosdk_channel_amount, InputType.TYPE_CLASS_NUMBER);
			}
		} else if (channel == R.id.zalosdk_credit_ctl) {
			title = R.string.zalosdk_channel_credit;
		} else if (channel == R.id.zalosdk_reddem_ctl) {
			title = R.string.zalosdk_channel_redeem;
			showInput(input1, R.string.zalosdk_channel_redeem, InputType.TYPE_CLASS_TEXT);
			prefillGiftCode();
		} else {
			// Any other channel id is treated as Google wallet, which matches channelCode's
			// fallback of 220.
			title = R.string.zalosdk_channel_google_wallet;
		}
		Utils.setTextViewContent(this, R.id.zalosdk_bill_info_ctl, getString(title));
	}

	private void showInput(EditText input, int hint, int type) {
		input.setHint(hint);
		input.setInputType(type);
		input.setVisibility(View.VISIBLE);
	}

	/**
	 * The carrier given by the payment option is picked first; the merged card also offers the game
	 * card.
	 */
	private void showCarriers() {
		// Unless the option names a telco, a mobile card starts on Mobi and a merged card starts
		// on the game card.
		carrier.setVisibility(View.VISIBLE);
		int checked = R.id.zalosdk_carrier_mobi;
		if (channel == R.id.zalosdk_merge_card_ctl) {
			checked = R.id.zalosdk_carrier_card;
		} else {
			findViewById(R.id.zalosdk_carrier_card).setVisibility(View.GONE);
		}
		PaymentMethodType include = paymentOption == null ? null : paymentOption.getIncludePaymentMethodType();
		if (include == PaymentMethodType.TELCO_MOBI) {
			checked = R.id.zalosdk_carrier_mobi;
		} else if (include == PaymentMethodType.TELCO_VIETTEL) {
			checked = R.id.zalosdk_carrier_viettel;
		} else if (include == PaymentMethodType.TELCO_VINAPHONE) {
			checked = R.id.zalosdk_carrier_vina;
		}
		carrier.check(checked);
	}

	/**
	 * Reads the list that GetGiftCodeTask cached under the current Zalo id and fills in the first
	 * entry's code. A missing or empty list leaves the field empty. An unparsable list, such as
	 * the text null that String.valueOf stores when the answer had no codes, is logged and
	 * skipped.
	 */
	private void prefillGiftCode() {
		String codes = getSharedPreferences("zacPref", Context.MODE_PRIVATE)
				.getString("CACHE_CODE_LIST" + ZaloSDK.Instance.getZaloId(), null);
		try {
			if (codes != null && new JSONArray(codes).length() > 0) {
				input1.setText(new JSONArray(codes).getJSONObject(0).optString("code"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the channel, and for card channels the checked carrier, to the server code that send
	 * and onSubmitted branch on. Example: a merged card with Viettel checked gives 122. With the
	 * game card or nothing checked it gives 100, the same code as a Zing card.
	 */
	private int channelCode() {
		if (channel == R.id.zalosdk_mobile_card_ctl || channel == R.id.zalosdk_merge_card_ctl) {
			int checked = carrier.getCheckedRadioButtonId();
			if (checked == R.id.zalosdk_carrier_mobi) {
				return 121;
			} else if (checked == R.id.zalosdk_carrier_viettel) {
				return 122;
			} else if (checked == R.id.zalosdk_carrier_vina) {
				return 123;
			}
			return 100;
		} else if (channel == R.id.zalosdk_zingcard_ctl) {
			return 100;
		} else if (channel == R.id.zalosdk_zing_coin_ctl) {
			return 101;
		} else if (channel == R.id.zalosdk_sms_ctl) {
			return 160;
		} else if (channel == R.id.zalosdk_atm_ctl) {
			return 181;
		} else if (channel == R.id.zalosdk_credit_ctl) {
			return 191;
		} else if (channel == R.id.zalosdk_reddem_ctl) {
			return 200;
		}
		return 220;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.zalosdk_channel_submit) {
			submit();
		} else if (id == R.id.zalosdk_exit_ctl) {
			leave();
		} else if (id == R.id.channel_back) {
			onBackPressed();
		} else if (id == R.id.zalosdk_ok_ctl) {
			// Only the retry screen has this button; it closes the screen without reporting
			// anything.
			finish();
		} else if (id == R.id.zalosdk_sandbox_success) {
			end(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS, 1, amount, null);
		} else if (id == R.id.zalosdk_sandbox_fail) {
			end(ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL, -1, amount, null);
		}
	}

	private void submit() {
		// Blocks a second submit while a transaction exists or after the payment has ended.
		if (zacTranxID != null || done) {
			return;
		}
		final String text1 = input1.getText().toString().trim();
		final String text2 = input2.getText().toString().trim();
		// Only visible fields are required; hidden ones are empty and ignored.
		if ((input1.getVisibility() == View.VISIBLE && text1.isEmpty())
				|| (input2.getVisibility() == View.VISIBLE && text2.isEmpty())) {
			Toast(getString(R.string.zalosdk_channel_missing_input), Toast.LENGTH_SHORT);
			return;
		}
		code = channelCode();
		// A typed ATM amount must be positive and accepted by Utils.filterAmount. Text that fails
		// to parse counts as 0 and is rejected.
		if (code == 181 && input1.getVisibility() == View.VISIBLE) {
			long typed = 0;
			try {
				typed = Long.parseLong(text1);
			} catch (NumberFormatException e) {
			}
			if (typed <= 0 || !Utils.filterAmount(minAmount, maxAmount, typed)) {
				Toast(getString(R.string.zalosdk_channel_bad_amount), Toast.LENGTH_SHORT);
				return;
			}
			amount = typed;
		}
		// The phone is chosen before the request starts, since send only reads smsPhone.
		if (code == 160) {
			smsPhone = pickSmsPhone();
		}
		// Re-enabled only in onSubmitted, so only one submit is in flight at a time. zacTranxID is
		// still null at this point, so the guard above does not cover this case.
		findViewById(R.id.zalosdk_channel_submit).setEnabled(false);
		if (code == 220) {
			// Any earlier billing helper is disposed first, because a new setup replaces it
			// without disposing it.
			ZaloPaymentService.Instance.destroyGooglePaymentResource();
			ZaloPaymentService.Instance.setupGoogleBilling(this, "", new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					// A failed setup ends the payment as failed, with status -1 and the helper's
					// message. Only a successful setup sends the submit.
					if (result.isFailure()) {
						end(ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL, -1, 0, result.getMessage());
					} else {
						send(text1, text2);
					}
				}
			});
		} else {
			send(text1, text2);
		}
	}

	/**
	 * The service phone whose price is the amount, else the first one.
	 */
	private String pickSmsPhone() {
		// Matches on info.amount, not on a typed amount. Example: with phones priced 10000 and
		// 20000 and info.amount 20000, the second phone is chosen. With 50000 the first is chosen,
		// and an empty or missing list gives null.
		String phone = null;
		try {
			String phones = getIntent().getStringExtra("smsServicePhones");
			JSONArray a = new JSONArray(phones == null ? "[]" : phones);
			for (int i = 0; i < a.length(); i++) {
				JSONObject p = a.getJSONObject(i);
				if (p.optLong("amount") == info.amount) {
					return p.optString("phone");
				}
				if (phone == null) {
					phone = p.optString("phone");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return phone;
	}

	private void send(final String text1, final String text2) {
		// request runs on the worker thread and reads amount, code and smsPhone, which submit set
		// before execute.
		new PaymentHttpRequest().execute(new CommonPaymentAdapter() {
			@Override
			protected String request() {
				HttpClientRequest r = newRequest("/sdk/payment/submit");
				r.addParams("appUser", info.appUser);
				r.addParams("appTranxID", info.appTranxID);
				r.addParams("appTime", String.valueOf(info.appTime));
				r.addParams("amount", String.valueOf(amount));
				try {
					// items is read back from the payment info's own JSON. If that fails, the
					// error is logged and the field is left out.
					r.addParams("items", String.valueOf(new JSONObject(info.toJSONString()).optJSONArray("items")));
				} catch (Exception e) {
					e.printStackTrace();
				}
				r.addParams("channel", String.valueOf(code));
				if (code == 200) {
					r.addParams("giftCode", text1);
				} else if (code == 160) {
					r.addParams("phone", smsPhone);
				} else if (code == 220) {
					r.addParams("productID", info.productID);
				} else if (code == 100 || code / 10 == 12) {
					r.addParams("serial", text1);
					r.addParams("pin", text2);
				}
				return r.getText();
			}

			@Override
			protected void onResponse(String body) {
				onSubmitted(body);
			}
		});
	}

	private void onSubmitted(String body) {
		// Re-enabled first, so every error path below lets the user submit again.
		findViewById(R.id.zalosdk_channel_submit).setEnabled(true);
		JSONObject o;
		try {
			// A null body from a network failure, or any unparsable text, only shows the network
			// error toast.
			o = new JSONObject(body);
		} catch (Exception e) {
			Toast(getString(R.string.zalosdk_channel_network_error), Toast.LENGTH_SHORT);
			return;
		}
		// A missing errorCode counts as -1. The server's message is shown and no transaction is
		// started.
		if (o.optInt("errorCode", -1) != 0) {
			Toast(o.optString("message"), Toast.LENGTH_LONG);
			return;
		}
		zacTranxID = o.optString("zacTranxID");
		from = o.optString("from");
		int status = o.optInt("status");
		// For SMS, the messaging app opens with the server's number and text, and the transaction
		// is saved through the service. The payment is then reported at once with status 0. A
		// failure to open the app is only logged.
		if (code == 160) {
			Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + o.optString("phone")));
			sms.putExtra("sms_body", o.optString("smsContent"));
			try {
				startActivity(sms);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ZaloPaymentService.Instance.saveSMSTransaction(this, info.appTranxID, zacTranxID, from, o.optString("statusUrl"));
			end(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS, 0, o.optLong("amount"), null);
		} else if (code == 220) {
			buyOnGoogle();
		} else if (status == 0) {
			// Status 0 means pending. The deadline is now plus durationTimeForAsync in ms, or 30 *
			// 60000 = 1,800,000 ms when that text is null or not a number, since Long.parseLong
			// throws NumberFormatException in both cases.
			long duration = 30 * 60000;
			try {
				duration = Long.parseLong(StringResource.getString("durationTimeForAsync"));
			} catch (NumberFormatException e) {
			}
			GlobalData.transactionTimeOut = System.currentTimeMillis() + duration;
			Utils.setTextViewContent(this, R.id.zalosdk_channel_status, getString(R.string.zalosdk_channel_processing));
			handler.postDelayed(poll, POLL_MS);
		} else {
			end(status == 1 ? ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS : ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL,
					status, o.optLong("amount"), o.optString("message", null));
		}
	}

	private void requestStatus() {
		// Past the deadline, the transaction is reported with status 0 and the success result
		// code, and polling stops.
		if (System.currentTimeMillis() > GlobalData.transactionTimeOut) {
			end(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS, 0, amount, null);
			return;
		}
		new PaymentHttpRequest().execute(new CommonPaymentAdapter() {
			@Override
			protected String request() {
				// Built directly rather than with newRequest, so only these three fields are sent.
				HttpClientRequest r = new HttpClientRequest(HttpClientRequest.Type.POST, HOST + "/sdk/payment/status");
				r.addParams("zacTranxID", zacTranxID);
				r.addParams("from", from);
				r.addParams("version", ZaloSDK.Instance.getVersion());
				return r.getText();
			}

			@Override
			protected void onResponse(String body) {
				// The payment may have ended while the request ran; once it is settled the answer
				// is ignored.
				if (done) {
					return;
				}
				try {
					// Expects an array of transactions. Only an entry whose zacTranxId matches and
					// whose status is not 0 ends the payment, so a pending entry or no entry keeps
					// polling going.
					JSONArray a = new JSONArray(body);
					for (int i = 0; i < a.length(); i++) {
						JSONObject o = a.getJSONObject(i);
						int status = o.getInt("status");
						if (zacTranxID.equals(o.getString("zacTranxId")) && status != 0) {
							end(status == 1 ? ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS : ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL,
									status, o.optLong("amount"), o.optString("message", null));
							return;
						}
					}
				} catch (Exception e) {
					Log.e(e);
				}
				// Reached on no match or on a null or unparsable body, so failed polls retry until
				// the deadline.
				handler.postDelayed(poll, POLL_MS);
			}
		});
	}

	private void buyOnGoogle() {
		// Buys the payment's product with zacTranxID as the developer payload. This listener runs
		// only after onActivityResult hands the result to the helper.
		ZaloPaymentService.Instance.launchPurchaseFlow(this, info.productID, IabHelper.ITEM_TYPE_INAPP,
				PaymentGatewayActivity.RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase p) {
						// A user cancel becomes a cancel; any other failure ends the payment with
						// status -1.
						if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
							cancel();
						} else if (result.isFailure()) {
							end(ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL, -1, 0, result.getMessage());
						} else {
							// The purchase is stored before it is consumed and sent for
							// verification, so the retry screen can verify it again if this run
							// gets no verdict.
							TransactionGoogleDataSource ds = new TransactionGoogleDataSource(PaymentChannelActivity.this);
							ds.addTransaction(new TransactionGoogle(p.getOriginalJson(), p.getSignature(), zacTranxID, p.getDeveloperPayload()));
							ZaloPaymentService.Instance.consumeAsync(p, null);
							new PaymentHttpRequest().execute(new VerifyGooglePaymentTask(p.getOriginalJson(), p.getSignature(),
									zacTranxID, p.getDeveloperPayload(), ds, false));
							// done is set without calling end, because the verdict reaches the
							// payment listener from VerifyGooglePaymentTask. The screen closes at
							// once.
							done = true;
							GlobalData.isChooseAnotherChanelClicked = false;
							finish();
						}
					}
				}, zacTranxID);
	}

	private void showRetry() {
		setContentView(R.layout.zalosdk_retry);
		TransactionGoogleDataSource ds = new TransactionGoogleDataSource(this);
		List<TransactionGoogle> rows = ds.getListTransaction();
		((TextView) findViewById(R.id.zalosdk_message_ctl)).setText(getString(R.string.zalosdk_retry_message, rows.size()));
		findViewById(R.id.zalosdk_ok_ctl).setOnClickListener(this);
		for (TransactionGoogle t : rows) {
			new PaymentHttpRequest().execute(new VerifyGooglePaymentTask(t.getReceipt(), t.getSig(), t.getZacTranxID(),
					t.getDeveloperPayload(), ds, true));
		}
	}

	/**
	 * Reports the transaction's end once; a success is remembered for the gateway's order and shown
	 * before the screen closes.
	 */
	private void end(ZaloPaymentResultCode resultCode, int status, long paid, String message) {
		if (done) {
			return;
		}
		done = true;
		// Stops polling and clears the shared deadline.
		handler.removeCallbacks(poll);
		GlobalData.transactionTimeOut = 0;
		GlobalData.isChooseAnotherChanelClicked = false;
		// The listener always gets the payment's appTranxID and this screen's code, whatever the
		// status.
		ZaloPaymentService.Instance.getPaymentListner().onComplete(new ZaloPaymentWraper(resultCode,
				ZaloPaymentStatus.findById(status), paid, info.appTranxID, code, message, zacTranxID));
		// Only status 1 records the channel and can show the success dialog. When the dialog
		// shows, the screen closes on OK instead of at once.
		if (status == 1) {
			getSharedPreferences("zacPref", Context.MODE_PRIVATE).edit().putInt("zalosdk_last_success_channel", code).commit();
			if (!ZaloSDKApplication.isConfigOffSuccessDialog()) {
				new PaymentAlertDialog(this).showAlert(getString(R.string.zalosdk_payment_success), new PaymentAlertDialog.OnOkListener() {
					@Override
					public void onOK() {
						finish();
					}
				});
				return;
			}
		} else if (status < 0 && !TextUtils.isEmpty(message)) {
			Toast(message, Toast.LENGTH_LONG);
		}
		finish();
	}

	private void cancel() {
		if (done) {
			return;
		}
		done = true;
		handler.removeCallbacks(poll);
		// Unlike end, this leaves GlobalData.transactionTimeOut as it is.
		GlobalData.isChooseAnotherChanelClicked = false;
		ZaloPaymentService.Instance.getPaymentListner().onCancel();
		finish();
	}

	/**
	 * A transaction still pending ends as processing; otherwise the payment is cancelled.
	 */
	private void leave() {
		if (zacTranxID != null) {
			end(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS, 0, amount, null);
		} else {
			cancel();
		}
	}

	@Override
	public void onBackPressed() {
		// On the retry screen, back only closes; nothing was reported there.
		if (channel == R.layout.zalosdk_retry) {
			finish();
			return;
		}
		boolean canBack = getSharedPreferences("zacPref", Context.MODE_PRIVATE).getBoolean("step0_canBack", false);
		// Returns to the gateway only before any transaction, when the stored step0_canBack flag
		// allows it and the form is not forced. The same payInfo and option are passed on, with
		// fromPaymentChannel set.
		if (zacTranxID == null && !done && canBack && !forceOffForm) {
			Intent intent = new Intent(this, PaymentGatewayActivity.class);
			intent.putExtra("payInfo", getIntent().getStringExtra("payInfo"));
			intent.putExtra("paymentOption", getIntent().getStringExtra("paymentOption"));
			intent.putExtra("fromPaymentChannel", true);
			startActivity(intent);
			// done is set with no report, so the payment stays open and the gateway takes it over.
			done = true;
			finish();
		} else {
			// Otherwise back acts like the exit button.
			leave();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the purchase request code goes to the billing helper. Other codes, or results the
		// helper does not handle, go to the default handling.
		if (requestCode != PaymentGatewayActivity.RC_REQUEST
				|| !ZaloPaymentService.Instance.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops polling and disposes the shared billing helper that submit set up.
		handler.removeCallbacks(poll);
		ZaloPaymentService.Instance.destroyGooglePaymentResource();
		super.onDestroy();
	}
}
