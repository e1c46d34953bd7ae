/*
 * Robolectric tests for PopupAd and OfferWallFragment that run against a local server started once
 * for the whole class. A shared listener writes each callback as a short string into the events
 * list, and awaitEvent polls that list while pumping the main looper. The load helper then show
 * helper sequence is the path most tests follow. One test reaches into the loaded model by
 * reflection to change a banner before showing. Because the user id is global state in AdsManager,
 * it is reset before every test.
 */
package com.caldaza.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldaza.ads.models.MAd;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Callbacks are kept in arrival order, so checking the last element tells which event came
     * most recently; JUnit makes a new instance per test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Error callbacks are recorded with their code, which lets a test wait for one specific
     * refusal such as "error 400".
     */
    private final AdListener recorder = new AdListener() {
        @Override
        public void onAdLoaded() {
            events.add("loaded");
        }

        @Override
        public void onAdLoadedError(int errCode, String errMessage) {
            events.add("error " + errCode);
        }

        @Override
        public void onAdOpened() {
            events.add("opened");
        }

        @Override
        public void onAdClosed() {
            events.add("closed");
        }
    };

    private Activity activity;

    /**
     * One server serves every test in the class and is stopped only after the last test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Before
    public void setUp() {
        // setup() takes the activity through its create, start and resume steps, so dialogs and
        // fragments can attach to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Reset for every test because aRefusedLoadReachesOnAdLoadedErrorAndShowsNothing sets it
        // to null; the link opened in the first test carries this id in its referrer parameter.
        AdsManager.setUserId("u42");
    }

    /**
     * Waits at most 10 seconds. Each pass sleeps 20 ms and then idles the main looper, so
     * callbacks posted from background work run on the test thread. On timeout the failure message
     * lists the recorded events.
     */
    private void awaitEvent(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains(event)) {
            if (System.currentTimeMillis() > end) fail("no " + event + " in " + events);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Loads as the SDK does (listener set after loadAd), then shows. */
    private PopupAd load() throws InterruptedException {
        // The listener is attached only after loadAd, so the result must not be delivered before
        // the looper is idled inside awaitEvent, or "loaded" would be lost.
        PopupAd ad = new PopupAd(activity);
        ad.loadAd();
        ad.setAdListener(recorder);
        awaitEvent("loaded");
        return ad;
    }

    private Dialog show(PopupAd ad) {
        ad.show();
        // Lets work posted by show run before the dialog is looked up.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void showsTheFirstItemFollowsThePageAndOpensTheCurrentLink() throws Exception {
        Dialog dialog = show(load());
        // After show, "opened" must be the newest event.
        assertEquals("opened", events.get(events.size() - 1));

        TextView name = dialog.findViewById(R.id.txt_game_name);
        TextView coin = dialog.findViewById(R.id.txt_mobcoin);
        assertEquals("Rồng Lửa", name.getText().toString());
        assertEquals("+50", coin.getText().toString());
        assertEquals(View.VISIBLE, coin.getVisibility());
        // the pager takes the first banner's 2:1 shape
        View pager = dialog.findViewById(R.id.view_pager);
        // The delta of 2 allows rounding, so a height of 300 passes with any width from 598 to
        // 602.
        assertEquals(pager.getLayoutParams().width, 2 * pager.getLayoutParams().height, 2);

        ((ViewPager) pager).setCurrentItem(1);
        // Idling lets the page-change callback refresh the name and hide the coin for the second
        // item.
        ShadowLooper.idleMainLooper();
        assertEquals("Kiếm Hiệp", name.getText().toString());
        assertEquals(View.INVISIBLE, coin.getVisibility());

        // A click on the name row opens the link of the page now shown, not the first one, and
        // also dismisses the dialog with a "closed" event.
        dialog.findViewById(R.id.layout_game_name).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.caldaza.kiemhiep&referrer=user_id%3Du42",
                intent.getDataString());
        assertFalse(dialog.isShowing());
        assertEquals("closed", events.get(events.size() - 1));
    }

    @Test
    public void closeButtonAndATapOutsideDismissButATapOnTheContentDoesNot() throws Exception {
        PopupAd ad = load();
        Dialog dialog = show(ad);
        dialog.findViewById(R.id.btn_close).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals("closed", events.get(events.size() - 1));

        // The same PopupAd is shown a second time after being closed, which shows that show can be
        // repeated without loading again.
        dialog = show(ad);
        View dots = dialog.findViewById(R.id.layout_indicators);
        int[] at = new int[2];
        dots.getLocationInWindow(at);
        // The point is the centre of the indicator row, found from its window position plus half
        // its size, so it lands inside the content.
        tap(dialog, at[0] + dots.getWidth() / 2, at[1] + dots.getHeight() / 2);
        assertTrue(dialog.isShowing());

        // The top-left corner of the window, which the test treats as lying outside the content,
        // so the tap dismisses the dialog.
        tap(dialog, 1, 1);
        assertFalse(dialog.isShowing());
        assertEquals("closed", events.get(events.size() - 1));
    }

    /**
     * Sends a down event and then an up event 10 ms later at the same point to the decor view,
     * then idles the looper so the dismiss can run.
     */
    private static void tap(Dialog dialog, float x, float y) {
        View root = dialog.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aFirstBannerOfUnknownSizeLeavesThePagerAtItsLayoutSize() throws Exception {
        PopupAd ad = load();
        // Reads the private field "ad" to reach the loaded MAd; clearing the first item's banner
        // data takes away the size the pager would otherwise copy.
        Field model = PopupAd.class.getDeclaredField("ad");
        model.setAccessible(true);
        ((MAd) model.get(ad)).getAdItems().get(0).setBannerData(null);
        View pager = show(ad).findViewById(R.id.view_pager);
        assertTrue(pager.getLayoutParams().width > 0);
    }

    @Test
    public void aRefusedLoadReachesOnAdLoadedErrorAndShowsNothing() throws Exception {
        // With no user id the load is refused; here the listener is attached before loadAd, and
        // the failure arrives with code 400.
        AdsManager.setUserId(null);
        PopupAd ad = new PopupAd(activity);
        ad.setAdListener(recorder);
        ad.loadAd();
        awaitEvent("error 400");

        ad.show();
        ShadowLooper.idleMainLooper();
        // Since nothing loaded, show creates no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offerWallListsTheUsersOffersAndReportsItsClose() throws Exception {
        OfferWallFragment wall = new OfferWallFragment();
        wall.setAdListener(recorder);
        // commitNow attaches the fragment at once, which starts its load; "opened" must already be
        // recorded by the time "loaded" arrives.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, wall, "offerwall").commitNow();
        awaitEvent("loaded");
        assertTrue(wall.isShowing());
        assertTrue(events.contains("opened"));

        ListView list = (ListView) wall.getView();
        // Passing a null convertView makes the adapter inflate a new row, whose fields are then
        // checked.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Rồng Lửa", ((TextView) row.findViewById(R.id.ads_offer_name)).getText().toString());
        assertEquals("1.2M", ((TextView) row.findViewById(R.id.ads_offer_downloaded)).getText().toString());
        assertEquals("+50", ((TextView) row.findViewById(R.id.ads_offer_coin)).getText().toString());

        // Closing the wall is reported through the same listener, as a "closed" event.
        wall.close();
        ShadowLooper.idleMainLooper();
        assertFalse(wall.isShowing());
        assertEquals("closed", events.get(events.size() - 1));
    }
}
