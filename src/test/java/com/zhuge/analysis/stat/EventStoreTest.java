/*
 * Tests the event store under Robolectric. Each test queues events with a message code, runs the
 * store's handler looper with the clock moved forward, and then checks three places: the SQLite
 * table read through ZhugeDbAdapter, the batches the ApiServer stub received, and the shared
 * preferences. setUp starts the stub on a free port and points the api.url property at it, and
 * tearDown stops the stub and clears the property. Tests expect behaviour of the store and do not
 * assert it as proven fact.
 */
package com.zhuge.analysis.stat;

import static com.zhuge.analysis.stat.EventStore.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;
import com.zhuge.analysis.util.ZGJSONObject;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {

    /**
     * One periodic check interval, 30 seconds taken from getPeriod_time. Moving the looper by this
     * amount lets one delayed check run.
     */
    private static final Duration PERIOD = Duration.ofSeconds(ZhugeConfig.getPeriod_time());
    private Application app;
    private ZhugeConfig config;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // debug is static and identifyAndPushUploadAtOnce sets it to true, so it is reset here
        // before every test.
        ZhugeConfig.debug = false;
        app = RuntimeEnvironment.getApplication();
        config = new ZhugeConfig(app, "test-key");
        // batches is static and shared by every server started, so without this clear uploaded(0)
        // could read an earlier test's batch.
        ApiServer.batches.clear();
        // Port 0 lets the system pick a free port, and pointAt then reads the real port back from
        // the server's address.
        server = ApiServer.start(0);
        pointAt(server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("api.url");
    }

    private static void pointAt(int port) {
        // HttpServices.requestApi uses this property in place of its url argument, so every upload
        // from the store goes to this local port.
        System.setProperty("api.url", "http://127.0.0.1:" + port + "/APIPOOL/");
    }

    /**
     * keyValues are taken two by two as key and value, so an odd count throws. Queuing only posts
     * the event, and nothing is handled until idleFor runs the looper.
     */
    private void send(int message, String name, String... keyValues) throws Exception {
        ZGJSONObject event = new ZGJSONObject();
        event.put("name", name);
        for (int i = 0; i < keyValues.length; i += 2) {
            event.put(keyValues[i], keyValues[i + 1]);
        }
        EventStore.getInstance(app, config).addEventToHandler(event, message);
    }

    /** Runs the store's handler thread until it is idle, after moving the clock by time. */
    private void idleFor(Duration time) throws Exception {
        // eventHandler is private, so it is read by reflection to reach its looper. idleFor moves
        // that looper's clock by the given time and runs every message due by then, so delayed
        // checks run only when the time covers their delay.
        Field handler = EventStore.class.getDeclaredField("eventHandler");
        handler.setAccessible(true);
        ShadowLooper looper = shadowOf(((Handler) handler.get(EventStore.getInstance(app, config))).getLooper());
        looper.idleFor(time);
    }

    private List<String> stored() throws Exception {
        JSONArray events;
        // A fresh adapter opens the same database file, and an empty table gives null from
        // getData, which is read here as an empty array.
        try (ZhugeDbAdapter db = new ZhugeDbAdapter(app)) {
            String[] data = db.getData();
            events = new JSONArray(null == data ? "[]" : data[1]);
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            // Events with no name, such as a session_end, appear as null.
            names.add(events.getJSONObject(i).optString("name", null));
        }
        return names;
    }

    private static List<Object> uploaded(int batch) {
        List<Object> names = new ArrayList<>();
        for (Object event : ApiServer.batches.get(batch).events()) {
            names.add(((Map<?, ?>) event).get("name"));
        }
        return names;
    }

    /**
     * The kept session is "start|end", or an empty string when none is kept.
     */
    private String lastSession() {
        return config.getGlobalSP().getString(config.getLastSession(), "");
    }

    private void foreground(boolean inFront) {
        // The app's single process is marked foreground or background. With background importance,
        // getForegroundPackage finds no foreground process and returns null.
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = inFront ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    @Test
    public void recordsEventsInOrder() throws Exception {
        send(MESSAGE_START_SESSION, "start");
        send(MESSAGE_CUSTOM_EVENT, "a");
        send(MESSAGE_CUSTOM_EVENT, "b");
        idleFor(Duration.ZERO);
        assertEquals(List.of("start", "a", "b"), stored());
        assertEquals(3, EventStore.getInstance(app, config).getEventCount());
        String[] session = lastSession().split("\\|");
        // Both parts of start|end are epoch milliseconds, and the start must not come after the
        // end.
        assertTrue(Long.parseLong(session[0]) <= Long.parseLong(session[1]));

        send(MESSAGE_INIT_INFO, "info");
        idleFor(Duration.ZERO);
        assertTrue(config.getGlobalSP().getLong(config.getConfig_info(), 0) > 0);
        // None of these message codes is expected to cause an upload.
        assertTrue(ApiServer.batches.isEmpty());
    }

    @Test
    public void flushUploadsBatchAndKeepsItWhenServerUnreachable() throws Exception {
        // Binding and then closing a socket leaves a port nobody listens on. The upload cannot
        // connect, requestApi returns null, and all three events must stay stored.
        try (ServerSocket closed = new ServerSocket(0)) {
            pointAt(closed.getLocalPort());
        }
        send(MESSAGE_START_SESSION, "start");
        send(MESSAGE_CUSTOM_EVENT, "a");
        send(MESSAGE_FLUSH, "end");
        idleFor(Duration.ZERO);
        assertEquals(List.of("start", "a", "end"), stored());

        // Back on the live stub, the next flush is expected to send one batch holding the three
        // older events followed by end2, and to empty the table.
        pointAt(server.getAddress().getPort());
        send(MESSAGE_FLUSH, "end2");
        idleFor(Duration.ZERO);
        assertEquals(1, ApiServer.batches.size());
        ApiServer.Batch batch = ApiServer.batches.get(0);
        assertEquals("event_statis_srv.upload", batch.method());
        assertEquals("test-key", batch.appKey());
        assertEquals(List.of("start", "a", "end", "end2"), uploaded(0));
        assertEquals(List.of(), stored());
        // The day number is milliseconds divided by 1000 and then by 86400; for example
        // 1,700,000,000,000 ms gives day 19675. The daily total is kept as day|count, here 4 after
        // one upload of four events.
        long day = System.currentTimeMillis() / 1000 / 86400L;
        assertEquals(day + "|4", config.getGlobalSP().getString(config.getTotaldayKey(), ""));
    }

    @Test
    public void identifyAndPushUploadAtOnce() throws Exception {
        // An identify uploads at once in its own batch, and its cuid value is kept under the cuid
        // preference.
        send(MESSAGE_IDENTIFY_EVENT, "id", "cuid", "user-1");
        idleFor(Duration.ZERO);
        assertEquals(List.of("id"), uploaded(0));
        assertEquals("user-1", config.getGlobalSP().getString(config.getConfig_Cuid(), null));

        ZhugeConfig.debug = true;
        // With the preferences cleared, an identify without a cuid must leave the preference unset
        // and, because debug is on, write a ZhugeSDK log line mentioning cuid.
        config.getGlobalSP().edit().clear().commit();
        send(MESSAGE_IDENTIFY_EVENT, "anonymous");
        idleFor(Duration.ZERO);
        assertEquals(List.of("anonymous"), uploaded(1));
        assertNull(config.getGlobalSP().getString(config.getConfig_Cuid(), null));
        assertTrue(ShadowLog.getLogsForTag("ZhugeSDK").stream().anyMatch(l -> l.msg.contains("cuid")));

        send(MESSAGE_PUSH_MSG, "push");
        idleFor(Duration.ZERO);
        assertEquals(List.of("push"), uploaded(2));
    }

    @Test
    public void sendsNothingOfflineAndPeriodicCheckWaitsForFiveEvents() throws Exception {
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // The connected network info is kept so it can be restored later. A null active network
        // makes isOnline false, so the offline flush stores end and uploads nothing.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        send(MESSAGE_CUSTOM_EVENT, "a");
        send(MESSAGE_FLUSH, "end");
        idleFor(Duration.ZERO);
        assertTrue(ApiServer.batches.isEmpty());

        shadowOf(network).setActiveNetworkInfo(connected);
        foreground(true);
        send(MESSAGE_CUSTOM_EVENT, "b");
        // With three stored events (a, end, b), one check uploads nothing. After c and d make
        // five, the next check sends all five in one batch, oldest first.
        idleFor(PERIOD);
        assertTrue(ApiServer.batches.isEmpty());
        send(MESSAGE_CUSTOM_EVENT, "c");
        send(MESSAGE_CUSTOM_EVENT, "d");
        idleFor(PERIOD);
        assertEquals(Arrays.asList("a", "end", "b", "c", "d"), uploaded(0));
    }

    @Test
    @Config(instrumentedPackages = "com.zhuge.analysis")
    public void sendsNothingOverTheDailyLimit() throws Exception {
        long day = ShadowSystem.currentTimeMillis() / 1000 / 86400L;
        // Today's total is set to 1001, one over the 1000-a-day limit, so the flush must upload
        // nothing and keep end.
        config.getGlobalSP().edit()
                .putString(config.getTotaldayKey(), day + "|" + (config.getUpload_per_day() + 1)).commit();
        send(MESSAGE_FLUSH, "end");
        idleFor(Duration.ZERO);
        assertTrue(ApiServer.batches.isEmpty());
        assertEquals(List.of("end"), stored());

        // Past midnight the running store starts the new day's total from zero.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        send(MESSAGE_FLUSH, "end2");
        idleFor(Duration.ZERO);
        assertEquals(List.of("end", "end2"), uploaded(0));
    }

    @Test
    public void endsSessionWhenAppStaysAway() throws Exception {
        send(MESSAGE_START_SESSION, "start1");
        send(MESSAGE_CUSTOM_EVENT, "a");
        send(MESSAGE_FLUSH, "end1");
        send(MESSAGE_START_SESSION, "start2");
        send(MESSAGE_CUSTOM_EVENT, "b");
        idleFor(Duration.ZERO);
        // The kept start belongs to the second session, because the first flush has already sent
        // start1, a and end1 as batch 0.
        long start = Long.parseLong(lastSession().split("\\|")[0]);

        foreground(false);
        // The first check finds the app away, and the further 30 seconds let the exit check run.
        // That check is expected to send start2, b and a session_end with this start and an
        // event_count of 2, and then clear the kept session.
        idleFor(PERIOD);
        idleFor(Duration.ofSeconds(30));
        assertEquals(2, ApiServer.batches.size());
        List<?> events = ApiServer.batches.get(1).events();
        assertEquals(Arrays.asList("start2", "b", null), uploaded(1));
        Map<?, ?> end = (Map<?, ?>) events.get(2);
        assertEquals("session_end", end.get("type"));
        assertEquals(start, end.get("start"));
        assertEquals(2L, end.get("event_count"));
        assertEquals("", lastSession());

        // Back in the foreground before the exit check: the session goes on.
        send(MESSAGE_START_SESSION, "start3");
        idleFor(PERIOD);
        foreground(true);
        // The exit check falls 30 seconds after the check, finds the app in front and sends
        // nothing.
        idleFor(Duration.ofSeconds(30));
        // A message arriving during the exit check cancels it.
        foreground(false);
        idleFor(PERIOD);
        idleFor(Duration.ofSeconds(10));
        // c arrives 10 seconds into the wait. The next 25 seconds pass the original 30-second
        // mark, yet no third batch may appear and the session must stay kept.
        send(MESSAGE_CUSTOM_EVENT, "c");
        idleFor(Duration.ofSeconds(25));
        assertEquals(2, ApiServer.batches.size());
        assertNotEquals("", lastSession());
    }
}
