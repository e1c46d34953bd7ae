/*
 * Runs an in-app billing purchase started from the web page and reports the outcome as local
 * broadcasts with action "com.caldaza.broadcast" and category "payment". A start request records
 * the product id and sets up or reuses an IabHelper; once setup succeeds, an inventory query
 * decides the next step. Owned purchases are consumed first, and each consumed receipt is posted
 * to the server through ProcessIABReceiptTask, whose reply goes to mobPaymentSuccess. Only when
 * the inventory is empty does the latest pending product go to the purchase flow, and the SDK is
 * closed once nothing is left. The host activity must forward results for request code 10001 to
 * handleResult.
 */
package com.caldaza.js;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.caldaza.CaldaZaSDK;
import com.caldaza.api.ProcessIABReceiptTask;
import com.caldaza.component.GameConfigManager;
import com.caldaza.model.Game;
import com.caldaza.utils.iab.IabHelper;
import com.caldaza.utils.iab.IabResult;
import com.caldaza.utils.iab.Inventory;
import com.caldaza.utils.iab.Purchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class CmdPayment {
    private static String TAG = "CmdPayment";
    /**
     * Tells mobPaymentSuccess whether it should close the SDK itself: only TYPE_IAB leaves closing
     * to the inventory query.
     */
    private static final int TYPE_UNKNOWN = 0, TYPE_IAB = 1, TYPE_PAYPAL = 2;
    /**
     * Created lazily by getInstance, so the helper, the pending list and the activity are shared
     * by every payment call.
     */
    private static CmdPayment INSTANCE;
    /**
     * Replaced whenever a payment starts from a different activity; null when the game config has
     * no hashkey.
     */
    private IabHelper mIabHelper;
    /**
     * Only the last entry is ever bought and the whole list is then cleared, e.g. ["a", "b"]
     * launches "b" and drops "a".
     */
    private ArrayList<String> listPendingPurchases = new ArrayList<>();

    private CmdPayment() {
    }

    public static CmdPayment getInstance() {
        if (INSTANCE == null)
            INSTANCE = new CmdPayment();
        return INSTANCE;
    }

    /**
     * Only request code 10001, the code given to launchPurchaseFlowWithRetry, is passed on to the
     * helper, which then calls mOnIabPurchaseFinishedListener.
     */
    public void handleResult(Activity activity, int requestCode, int resultCode, Intent data) {
        this.activity = activity;
        switch (requestCode) {
            case 10001:
                mIabHelper.handleActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Set by each entry point and used by the listeners as the context for their broadcasts.
     */
    private Activity activity;

    /**
     * params must be JSON with a "product_id" string; a parse failure is only printed and nothing
     * is queued.
     */
    void mobPaymentStartIAP(Activity activity, String params) {
        Log.i(TAG, "paymentStartIAP:" + params);
        this.activity = activity;
        initIAB(activity);
        try {
            JSONObject jsonObject = new JSONObject(params);
            String productId = jsonObject.getString("product_id");
            listPendingPurchases.add(productId);
            // With a new helper, setup is still running, so the setup listener sends the query
            // instead; with no helper, the id just stays queued.
            if (mIabHelper != null && mIabHelper.isSetupDone()) {
                mIabHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initIAB(Activity activity) {
        Log.i(TAG, "initIAB");
        try {
            // A helper made for another activity is dropped and set up again for this one.
            if (mIabHelper == null || !mIabHelper.getActivity().equals(activity)) {
                Game.GoogleIABConfig googleIABConfig = GameConfigManager.getInstance().getGameConfig().getGoogleIAB();
                if (!TextUtils.isEmpty(googleIABConfig.getHashkey())) {
                    mIabHelper = new IabHelper(activity, googleIABConfig.getHashkey());
                    mIabHelper.startSetup(mOnIabSetupFinishedListener);
                } else {
                    Log.i(TAG, "No hashkey found, skip setup IAB");
                }
            }
            Log.i(TAG, "init done");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A failed setup is reported as a false payment broadcast; a successful one starts the
     * inventory query that drives the rest of the flow.
     */
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            try {
                Log.i(TAG, "onIabSetupFinished");
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.i(TAG, "Problem setting up In-app Billing: " + result);

                    Intent iabIntent = new Intent("com.caldaza.broadcast");
                    iabIntent.putExtra("category", "payment");
                    iabIntent.putExtra("status", false);
                    iabIntent.putExtra("message", "Problem setting up In-app Billing: " + result);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(iabIntent);

                } else {
                    // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                    if (mIabHelper != null) {
                        mIabHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Decides the next step in a fixed order: consume owned purchases, then buy the pending
     * product, and otherwise close the SDK.
     */
    private IabHelper.QueryInventoryFinishedListener mQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            try {
                Log.i(TAG, "onQueryInventoryFinished");
                if (!result.isSuccess()) {
                    Log.i(TAG, "Problem setting up In-App-Billing" + result);

                    Intent iabIntent = new Intent("com.caldaza.broadcast");
                    iabIntent.putExtra("category", "payment");
                    iabIntent.putExtra("status", false);
                    iabIntent.putExtra("message", "Problem setting up In-app Billing: " + result);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(iabIntent);
                    return;
                }
                // Purchases already owned are consumed before any new purchase starts, so a
                // product left unconsumed earlier is credited first.
                if (inventory.getAllPurchases().size() > 0) {
                    mIabHelper.consumeAsync(inventory.getAllPurchases(), mOnIabConsumeMultiFinishedListener);
                } else if (listPendingPurchases.size() > 0) {
                    String productId = listPendingPurchases.get(listPendingPurchases.size() - 1);
                    listPendingPurchases.clear();
                    // The same request code 10001 must reach handleResult for the purchase result
                    // to come back.
                    mIabHelper.launchPurchaseFlowWithRetry(productId, 10001, mOnIabPurchaseFinishedListener);
                } else {
                    // Reached when nothing is owned and nothing is pending, which ends the IAB
                    // flow.
                    CaldaZaSDK.getInstance().close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Used after a single new purchase; the multi version below is used for purchases found in the
     * inventory.
     */
    private IabHelper.OnConsumeFinishedListener mOnIabConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            handleConsume(purchase, result);
        }
    };

    private IabHelper.OnConsumeMultiFinishedListener mOnIabConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            try {
                // purchases and results are paired by index, so results.get(i) belongs to
                // purchases.get(i).
                for (int i = 0; i < purchases.size(); i++) {
                    handleConsume(purchases.get(i), results.get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shared by both consume listeners; a consumed purchase has its receipt checked by the server,
     * and a failed one is reported unless the user cancelled.
     */
    private void handleConsume(Purchase purchase, IabResult result) {
        Log.i(TAG, "onConsumeFinished");
        try {
            if (result.isFailure()) {
                // A user cancel returns with no broadcast; any other failure sends a false status
                // with the result text.
                if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) {
                    Log.i(TAG, "Error purchasing: " + result);

                    Intent iabIntent = new Intent("com.caldaza.broadcast");
                    iabIntent.putExtra("category", "payment");
                    iabIntent.putExtra("status", false);
                    iabIntent.putExtra("message", "Error IAB purchasing: " + result);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(iabIntent);
                }
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "purchase successful .");

        try {
            // Sends the item type, signature and raw purchase JSON; the response body is handed on
            // as a JSON string.
            new ProcessIABReceiptTask(purchase.getItemType(), purchase.getSignature(), purchase.getOriginalJson(),
                    new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                String result = response.body().string();
                                // TYPE_IAB keeps mobPaymentSuccess from closing the SDK while the
                                // inventory loop may still run.
                                mobPaymentSuccess(activity, result, TYPE_IAB);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    }

            ).execute();

            // Queries again after each consumed purchase, so the loop goes on until the inventory
            // listener finds nothing owned.
            mIabHelper.queryInventoryAsync(mQueryInventoryFinishedListener);
        } catch (Exception e) {
            // An exception here, e.g. a null helper, is reported as a false broadcast carrying the
            // exception message.
            Intent intentFalse = new Intent("com.caldaza.broadcast");
            intentFalse.putExtra("category", "payment");
            intentFalse.putExtra("status", false);
            intentFalse.putExtra("message", e.getMessage());
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intentFalse);
        }
    }


    /**
     * A successful purchase is consumed at once, which leads to handleConsume and the receipt
     * check; failures follow the same cancel rule as handleConsume.
     */
    private IabHelper.OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            try {

                Log.i(TAG, "onIabPurchaseFinished");
                if (result.isFailure()) {
                    // Handle error.
                    if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) {
                        Log.i(TAG, "Error purchasing: " + result);

                        Intent iabIntent = new Intent("com.caldaza.broadcast");
                        iabIntent.putExtra("category", "payment");
                        iabIntent.putExtra("status", false);
                        iabIntent.putExtra("message", "Error IAB purchasing: " + result);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(iabIntent);
                    }
                    return;
                }

                mIabHelper.consumeAsync(purchase, mOnIabConsumeFinishedListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Called for the web page's own success command; TYPE_UNKNOWN makes the SDK close after the
     * broadcast.
     */
    void mobPaymentSuccess(Activity activity, String param) {
        mobPaymentSuccess(activity, param, TYPE_UNKNOWN);
    }

    /**
     * param must be JSON whose "status" is "0" for success; any other value sends a false
     * broadcast.
     */
    void mobPaymentSuccess(Activity activity, String param, int type) {
        Log.i(TAG, "mobPaymentSuccess");
        try {
            try {
                JSONObject jsonObject = new JSONObject(param);
                if (jsonObject != null) {
                    if (!jsonObject.getString("status").equals("0")) {
                        Log.i(TAG, "on pay failed");
                        Intent intent = new Intent("com.caldaza.broadcast");
                        intent.putExtra("category", "payment");
                        intent.putExtra("status", false);
                        intent.putExtra("message", "Error purchasing");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                    } else {
                        // These keys are required: a missing one throws, and the catch below sends
                        // a false broadcast with the JSON error message.
                        String userId = jsonObject.getString("user_id");
                        String orderId = jsonObject.getString("order_id");
                        String orderProduct = jsonObject.getString("order_product");
                        String orderInfo = jsonObject.getString("details");
                        String orderTime = jsonObject.getString("time");
                        String platformPrice = jsonObject.getString("platform_price");
                        String gamePrice = jsonObject.getString("game_price");
                        // Optional keys are sent as "" when absent.
                        String state = jsonObject.has("state") ? jsonObject.getString("state") : "";
                        String gameRoleId = jsonObject.has("game_role_id") ? jsonObject.getString("game_role_id") : "";
                        String gameAreaId = jsonObject.has("game_area_id") ? jsonObject.getString("game_area_id") : "";
                        String isSandbox = jsonObject.has("is_sandbox") ? jsonObject.getString("is_sandbox") : "";
                        Intent intent = new Intent("com.caldaza.broadcast");
                        intent.putExtra("category", "payment");
                        intent.putExtra("status", true);
                        intent.putExtra("user_id", userId);
                        intent.putExtra("order_id", orderId);
                        intent.putExtra("order_product", orderProduct);
                        intent.putExtra("order_info", orderInfo);
                        intent.putExtra("order_time", orderTime);
                        intent.putExtra("platform_price", platformPrice);
                        intent.putExtra("game_price", gamePrice);
                        intent.putExtra("state", state);
                        intent.putExtra("game_role_id", gameRoleId);
                        intent.putExtra("game_area_id", gameAreaId);
                        intent.putExtra("is_sandbox", isSandbox);
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                }
            } catch (Exception e) {
                // Also catches a param that is not valid JSON, so every call sends exactly one
                // broadcast.
                Intent intentFalse = new Intent("com.caldaza.broadcast");
                intentFalse.putExtra("category", "payment");
                intentFalse.putExtra("status", false);
                intentFalse.putExtra("message", e.getMessage());
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intentFalse);
            }
        } finally {
            // IAB purchases close the SDK later, once the inventory query finds nothing left
            if (type == TYPE_UNKNOWN || type == TYPE_PAYPAL) {
                CaldaZaSDK.getInstance().close();
            }
        }
    }
}
