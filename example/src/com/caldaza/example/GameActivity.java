/*
 * A single activity whose screen is just a title. It starts the SDK with the app key, sets a
 * listener that only logs, and forwards activity results, new intents and window focus changes to
 * the SDK.
 */
package com.caldaza.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.caldaza.CaldaZaListener;
import com.caldaza.CaldaZaSDK;

/**
 * The sample game: one activity that embeds the SDK the way a game does.
 */
public class GameActivity extends Activity {

    /**
     * Passed to SDK init; GameRunner also uses it to set the app's notification mode before
     * launch.
     */
    public static final String APP_KEY = "sample-game";
    private static final String TAG = "Game";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText("Sample game");
        setContentView(title);

        // onCreate calls init and then setCaldaZaListener, so a recreated activity makes both
        // calls again.
        CaldaZaSDK.getInstance().init(this, APP_KEY);
        CaldaZaSDK.getInstance().setCaldaZaListener(new CaldaZaListener() {
            @Override
            public void onLoginSuccessful(String accountId, String accessToken) {
                // The callbacks only log; the runner prints new log lines after each command,
                // which is how the player sees these results.
                Log.i(TAG, "onLoginSuccessful " + accountId + " " + accessToken);
            }

            @Override
            public void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime,
                                        String platformPrice, String gamePrice, String state, String gameRoleId,
                                        String gameAreaId, String isSandbox) {
                Log.i(TAG, "onPaySuccessful user " + userId + " order " + orderId + " " + orderProduct + " price "
                        + platformPrice + " state " + state + " role " + gameRoleId + " area " + gameAreaId);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.i(TAG, "onError " + errorCode + " " + message);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so that results of screens the SDK started, such as the gallery pick the
        // device answers, reach the SDK.
        CaldaZaSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new link too, before the SDK handles it.
        setIntent(intent);
        CaldaZaSDK.getInstance().onHandleIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Device.focus sends its focus changes through here to the SDK.
        CaldaZaSDK.getInstance().onWindowFocusChanged(hasFocus);
    }
}
