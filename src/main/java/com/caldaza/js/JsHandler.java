/*
 * Bridges calls from a web page's JavaScript to native SDK actions. The page calls
 * mobAppSDKexecute with a command name and a params string; the call is moved to the main thread,
 * the name is matched against Command, and the matching method runs on the CmdLogin, CmdPayment or
 * CmdDashboard singleton with the stored activity and, for some commands, the web fragment. Each
 * constructor stores one host, so the other fragment fields stay null. Errors are caught and
 * printed, so the page never gets an exception back.
 */
package com.caldaza.js;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.caldaza.gui.CaldaZaHaveBackButtonFragment;
import com.caldaza.gui.CaldaZaSocialDialogFragment;
import com.caldaza.gui.CaldaZaWebFragment;

public class JsHandler {
    private static String TAG = "JsHandler";
    /**
     * Passed to every command handler; never null after construction.
     */
    private Activity activity;
    /**
     * Set only by the web fragment constructor; login, image upload, issue and image data commands
     * receive it, and get null otherwise.
     */
    private CaldaZaWebFragment webFragment;
    /**
     * Set only by the social dialog constructor; mobCloseWindow dismisses it.
     */
    private CaldaZaSocialDialogFragment webDialogFragment;
    private CaldaZaHaveBackButtonFragment webDialogHaveBackButton;

    /**
     * For hosts without a web page fragment: all three fragment fields stay null.
     */
    public JsHandler(Activity activity) {
        this.activity = activity;
    }

    public JsHandler(Activity activity, CaldaZaWebFragment webFragment) {
        this.activity = activity;
        this.webFragment = webFragment;
    }

    public JsHandler(Activity activity, CaldaZaSocialDialogFragment webDialogFragment) {
        this.activity = activity;
        this.webDialogFragment = webDialogFragment;
    }

    public JsHandler(Activity activity, CaldaZaHaveBackButtonFragment webDialogHaveBackButton) {
        this.activity = activity;
        this.webDialogHaveBackButton = webDialogHaveBackButton;
    }

    /**
     * Constant names must match the page's command strings exactly and with the same case, as
     * Command.valueOf compares them as given.
     */
    private enum Command {
        mobLoginSuccess, mobLoginStartFb, mobFacebookForUpdate, mobLoginGuest, mobLoginGooglePlay, mobLoginStartGg,
        mobOpenFanPage, mobOpenGroup, mobOpenContact, mobPaymentStartIAP, mobPaymentStartPayPal, mobPaymentSuccess,
        mobOpenBrowser, mobOpenModal, mobSendEmail, mobSendSMS, mobAppInvite, mobOpenOfferWall, mobMakePhoneCall,
        mobActionShareFB, mobCopyToClipboard, loadImageUpload, mobGetIssue, deleteImageData, mobGetError, mobCloseWindow,
        mobChooseFriend, mobLoginZalo, track
    }

    /**
     * The page's call, made on the bridge's own thread: the command runs on the main thread.
     */
    @JavascriptInterface
    public void mobAppSDKexecute(final String command, final String params) {
        // A new Handler on the main looper posts the work, so commands run in the order the page
        // sent them and can touch views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute(command, params);
            }
        });
    }

    /**
     * Any failure, including an unknown name, is logged and dropped without a reply to the page.
     */
    private void execute(String command, String params) {
        try {
            Log.i(TAG, "mobAppSDKexecute: command = " + command + "; params = " + params);

            // An unknown or null command throws in valueOf and goes to the catch; names with no
            // case here pass through the switch and do nothing.
            switch (Command.valueOf(command)) {
                case mobLoginStartFb:
                    CmdLogin.getInstance().mobLoginFacebook(activity, webFragment, params);
                    break;
                case mobFacebookForUpdate:
                    CmdLogin.getInstance().mobUpgradeFacebook(activity, webFragment, params);
                    break;
                case mobLoginStartGg:
                    CmdLogin.getInstance().mobLoginGoogleAccount(activity, webFragment, params);
                    break;
                case mobLoginGooglePlay:
                    CmdLogin.getInstance().mobLoginGooglePlay(activity, webFragment, params);
                    break;
                case mobLoginGuest:
                    CmdLogin.getInstance().mobLoginGuest(activity, webFragment, params);
                    break;
                case mobLoginSuccess:
                    CmdLogin.getInstance().mobLoginSuccess(activity, webFragment, params);
                    break;
                case mobLoginZalo:
                    CmdLogin.getInstance().mobLoginZalo(activity, webFragment, params);
                    break;
                case mobPaymentStartIAP:
                    // Payment commands use only the activity; CmdPayment keeps it for its later
                    // broadcasts.
                    CmdPayment.getInstance().mobPaymentStartIAP(activity, params);
                    break;
                case mobPaymentSuccess:
                    // This overload closes the SDK after broadcasting the result.
                    CmdPayment.getInstance().mobPaymentSuccess(activity, params);
                    break;
                case mobOpenContact:
                    CmdDashboard.getInstance().mobOpenContact(activity, params);
                    break;
                case mobAppInvite:
                    CmdDashboard.getInstance().mobAppInvite(activity, params);
                    break;
                case mobActionShareFB:
                    CmdDashboard.getInstance().mobAppShare(activity, params);
                    break;
                case mobSendEmail:
                    CmdDashboard.getInstance().mobSendEmail(activity, params);
                    break;
                case mobSendSMS:
                    CmdDashboard.getInstance().mobSendSMS(activity, params);
                    break;
                case mobOpenBrowser:
                    CmdDashboard.getInstance().mobOpenBrowser(activity, params);
                    break;
                case mobOpenFanPage:
                    CmdDashboard.getInstance().mobOpenFBFanpage(activity, params);
                    break;
                case mobOpenGroup:
                    CmdDashboard.getInstance().mobOpenFBGroup(activity, params);
                    break;
                case mobOpenModal:
                    CmdDashboard.getInstance().mobOpenModal(activity, params);
                    break;
                case mobMakePhoneCall:
                    CmdDashboard.getInstance().mobMakePhoneCall(activity, params);
                    break;
                case mobOpenOfferWall:
                    CmdDashboard.getInstance().mobOpenOfferWall(activity, params);
                    break;
                case mobCopyToClipboard:
                    CmdDashboard.getInstance().mobCopyToClipboard(activity, params);
                    break;
                case loadImageUpload:
                    CmdDashboard.getInstance().mobSelectImage(activity, webFragment, params);
                    break;
                case mobGetIssue:
                    CmdDashboard.getInstance().mobGetIssue(activity, webFragment, params);
                    break;
                case deleteImageData:
                    CmdDashboard.getInstance().deleteImageData(activity, webFragment, params);
                    break;
                case mobGetError:
                    // Takes only the activity; params are not used.
                    CmdDashboard.getInstance().clearImageData(activity);
                    break;
                case mobCloseWindow:
                    // Closes the social dialog from which the page sent the call.
                    webDialogFragment.dismiss();
                    break;
                case mobChooseFriend:
                    CmdDashboard.getInstance().mobChooseFriend(activity, params);
                    break;
                case track:
                    CmdDashboard.getInstance().trackingFromWeb(activity, params);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
