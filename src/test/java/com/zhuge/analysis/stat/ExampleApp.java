/*
 * Drives the library as an app would, with no assertions. It fetches the store for one app key,
 * queues a session start, two custom events with properties, an identify carrying a cuid and a
 * flush, then drains the handler looper. Finally it prints the cuid kept in preferences and how
 * many events are left in the database.
 */
package com.zhuge.analysis.stat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;

import com.zhuge.analysis.util.ZGJSONObject;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: an app's part, run under Robolectric as the Android host. Its name keeps
 * plain mvn test from running it; the README starts it with -Dtest=ExampleApp.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ZhugeConfig config = new ZhugeConfig(app, "example-app-key");
        EventStore store = EventStore.getInstance(app, config);

        store.addEventToHandler(event("session_start"), EventStore.MESSAGE_START_SESSION);
        ZGJSONObject view = event("view_item");
        // JSONObject.put returns the same object, so property puts can be chained.
        view.put("item", "book").put("price", 12.5);
        store.addEventToHandler(view, EventStore.MESSAGE_CUSTOM_EVENT);
        ZGJSONObject buy = event("buy");
        buy.put("item", "book").put("count", 2);
        store.addEventToHandler(buy, EventStore.MESSAGE_CUSTOM_EVENT);
        ZGJSONObject identify = event("identify");
        identify.put("cuid", "user-42");
        store.addEventToHandler(identify, EventStore.MESSAGE_IDENTIFY_EVENT);
        store.addEventToHandler(event("session_end"), EventStore.MESSAGE_FLUSH);

        // Waits until the store's handler thread has handled every message.
        Field handler = EventStore.class.getDeclaredField("eventHandler");
        handler.setAccessible(true);
        // idle runs the messages due now without moving the clock, so messages posted with a delay
        // stay queued.
        shadowOf(((Handler) handler.get(store)).getLooper()).idle();

        String[] left;
        try (ZhugeDbAdapter db = new ZhugeDbAdapter(app)) {
            left = db.getData();
        }
        System.out.println("stored cuid: " + config.getGlobalSP().getString(config.getConfig_Cuid(), null));
        // left[2] is the row count from getData. A null result means the table is empty and is
        // printed as 0.
        System.out.println("events left in the database: " + (null == left ? 0 : left[2]));
    }

    private static ZGJSONObject event(String name) throws Exception {
        ZGJSONObject event = new ZGJSONObject();
        event.put("event", name);
        return event;
    }
}
