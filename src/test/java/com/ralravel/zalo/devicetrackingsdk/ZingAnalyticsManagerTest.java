/*
 * Runs ZingAnalyticsManager through app-like sequences against StandInServer and TrackingHost.
 * Each test resets the singleton by reflection and initialises it with its own app id, so server
 * records from different tests stay apart. It waits for the device id as the sign that the
 * trackers exist, and it adds marker events to know that earlier queued work has been handled.
 * Assertions read the manager's in-memory events, freshly loaded saved storage, and what
 * TrackingHost received per app id.
 */
package com.ralravel.zalo.devicetrackingsdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.ralravel.zalo.devicetrackingsdk.event.Event;
import com.ralravel.zalo.devicetrackingsdk.model.TrackingStorage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.TrackingHost;

/** Event tracking as an app uses it, against the tracking stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZingAnalyticsManagerTest {

    private Application app;
    private ZingAnalyticsManager manager;

    /**
     * The server starts inside each test: one started before Robolectric has set up its security
     * provider fails its first TLS handshake.
     */
    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // These static fields are set before any manager is built: a 1000-event cap, a 120 s
        // dispatch interval and a 60 s store interval, all longer than the 20 s waits, so no timed
        // dispatch or store lands inside a test.
        EventTracker.tempMaxEventStored = 1000;
        EventTracker.tempDipatchEventsInterval = 120000;
        EventTracker.tempStoreEventsInterval = 60000;
    }

    @After
    public void tearDown() throws Exception {
        manager.setDispatchEventsInterval(0);
        manager.setStoreEventsInterval(0);
        StandInServer.stop();
    }

    /** A new process: the manager singleton starts over, the app's storage stays. */
    private ZingAnalyticsManager start(String appId) throws Exception {
        Field field = ZingAnalyticsManager.class.getDeclaredField("manager");
        field.setAccessible(true);
        // Clearing the static field makes getInstance build a new manager, while TrackingStorage
        // data written by the previous one stays for it to load.
        field.set(null, null);
        manager = ZingAnalyticsManager.getInstance().init(app, appId);
        return manager;
    }

    private void awaitTrackers() throws Exception {
        // A non-null device id is the only readiness signal the tests use.
        await(() -> manager.getDeviceId() != null);
    }

    /** Adds a marker event and waits for it: everything posted before has then been handled. */
    private void sync(String marker) throws Exception {
        manager.addEvent(marker, null);
        // This holds only because events are handled in the order they were posted.
        await(() -> actions().contains(marker));
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Event event : manager.getStorage().getEvents()) {
            actions.add(event.getAction());
        }
        return actions;
    }

    private static List<String> received(String appId) throws Exception {
        List<String> actions = new ArrayList<>();
        for (JSONObject event : TrackingHost.received(appId)) {
            // TrackingHost keeps each event's action under "act".
            actions.add(event.getString("act"));
        }
        return actions;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 20 s; fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void eventsBeforeAndAfterTheTrackersExistAreAllKeptInOrder() throws Exception {
        start("1001");
        // Events added before the trackers exist are kept and come before the later marker.
        manager.addEvent("a", null);
        manager.addEvent("b", Collections.singletonMap("k", "v"));
        awaitTrackers();
        sync("c");
        assertEquals(asList("a", "b", "c"), actions());
        // The params map is stored on the event as a JSON object.
        assertEquals("v", manager.getStorage().getEvents().get(1).getParams().getString("k"));
    }

    @Test
    public void userDataAndAnSdkIdRequestRightAfterInitWaitForNoTracker() throws Exception {
        start("1008");
        List<Boolean> completed = new ArrayList<>();
        // The first submission comes before the trackers exist. Both submissions still reach the
        // callback, and the second reports true.
        manager.submitAppUserData("appUser", "player1", "string", "", completed::add);
        manager.requestNewSDKID();
        awaitTrackers();
        manager.submitAppUserData("appUser", "player1", "string", "", completed::add);
        assertEquals(2, completed.size());
        assertTrue(completed.get(1));
        assertEquals("player1", manager.getStorage().getAppUser());
    }

    @Test
    public void storeKeepsTheNewestMaxEventsStored() throws Exception {
        start("1002");
        // With a cap of 3, adding e0 to e4 drops the two oldest, leaving e2, e3, e4.
        manager.setMaxEventsStored(3);
        awaitTrackers();
        for (String action : asList("e0", "e1", "e2", "e3")) {
            manager.addEvent(action, null);
        }
        sync("e4");
        assertEquals(asList("e2", "e3", "e4"), actions());
    }

    @Test
    public void savedEventsAreLoadedAfterARestart() throws Exception {
        start("1003");
        awaitTrackers();
        manager.addEvent("x", null);
        sync("y");
        // The store finishes asynchronously, so a fresh TrackingStorage is loaded repeatedly until
        // both events appear on disk.
        manager.storeEvents();
        await(() -> {
            TrackingStorage saved = new TrackingStorage(app);
            saved.loadEvents();
            return saved.getEvents().size() == 2;
        });
        // The first manager's intervals are set to 0 before it is replaced, as tearDown does for
        // the last one.
        manager.setDispatchEventsInterval(0);
        manager.setStoreEventsInterval(0);

        start("1003");
        awaitTrackers();
        sync("z");
        assertEquals(asList("x", "y", "z"), actions());
    }

    @Test
    public void encryptedDispatchWithTheIssuedSdkIdClearsTheEvents() throws Exception {
        start("1004");
        awaitTrackers();
        // The server issues the SDK id after init; the dispatch waits for it so that it is sent
        // with that id.
        await(() -> manager.getSDKId() != null);
        manager.addEvent("paid", Collections.singletonMap("amount", "5"));
        manager.dispatchEvents();
        sync("after");
        // A successful dispatch removes "paid", leaving only the marker added after it.
        assertEquals(asList("after"), actions());
        assertEquals(asList("paid"), received("1004"));
        // The event's params reach the server under "extras".
        assertEquals("5", TrackingHost.received("1004").get(0).getJSONObject("extras").getString("amount"));
    }

    @Test
    public void failedDispatchKeepsTheEventsAndASignedOneLaterClearsThem() throws Exception {
        // With no server during init no SDK id is issued, and the first dispatch fails, keeping
        // both events.
        StandInServer.stop();
        start("1005");
        awaitTrackers();
        manager.addEvent("e", null);
        manager.dispatchEvents();
        sync("m1");
        assertEquals(asList("e", "m1"), actions());

        StandInServer.start();
        manager.dispatchEvents();
        sync("m2");
        // The second dispatch succeeds while the SDK id stays null, and it sends both stored
        // events in order.
        assertNull(manager.getSDKId());
        assertEquals(asList("m2"), actions());
        assertEquals(asList("e", "m1"), received("1005"));
    }

    @Test
    public void dispatchAnsweredWithAnErrorKeepsTheEvents() throws Exception {
        // A stored SDK id that the server never issued makes it answer the dispatch with an error,
        // so the events stay and nothing is recorded.
        new TrackingStorage(app).setSDKId("not-issued", "AAAAAAAAAAAAAAAAAAAAAA==");
        start("1006");
        awaitTrackers();
        manager.addEvent("e", null);
        manager.dispatchEvents();
        sync("m");
        assertEquals(asList("e", "m"), actions());
        assertTrue(received("1006").isEmpty());
    }

    @Test
    public void dispatchIntervalUnderTenSecondsIsRaisedToTen() throws Exception {
        start("1007");
        awaitTrackers();
        sync("e");
        long set = System.currentTimeMillis();
        // 3000 ms is raised to 10000 ms; the 9500 ms bound leaves 500 ms of timing slack.
        manager.setDispatchEventsInterval(3000);
        await(() -> actions().isEmpty());
        long took = System.currentTimeMillis() - set;
        assertTrue("dispatched after " + took + " ms", took >= 9500);
        assertEquals(asList("e"), received("1007"));
    }
}
