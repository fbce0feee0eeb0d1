/*
 * Checks deep-link handling in NativePlugin against a real Robolectric activity. Each test starts
 * the activity with an intent, attaches the engine to it and subscribes to "uni_links/events". It
 * then asks "uni_links/messages" for the initial and latest links. A later intent is sent through
 * the activity binding, and the test checks that it updates the latest link and produces one
 * event, while the initial link stays the same.
 */
package com.gartelio.unilinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.gartelio.adas.native_plugin.NativePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.FlutterEngine;

@RunWith(RobolectricTestRunner.class)
public class UniLinksPluginTest {
    /**
     * Each event is recorded as "channel event", so the whole list can be compared as a single
     * string.
     */
    private final List<Object> events = new ArrayList<>();
    private FlutterEngine engine;

    /**
     * The order matters: the plugin is added and attached to an activity built from the intent
     * before the event stream is listened to. Otherwise the launch intent and any later intents
     * would have no activity to come from.
     */
    private void start(Intent intent) {
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        engine = new FlutterEngine(activity);
        engine.setDartListener(new FlutterEngine.DartListener() {
            @Override
            public void onInvoke(String channel, String method, Object arguments) {
            }

            @Override
            public void onEvent(String channel, Object event) {
                events.add(channel + " " + event);
            }
        });
        engine.addPlugin(new NativePlugin());
        engine.attachToActivity(activity);
        // The listen call has to succeed; without it, onNewIntent would have no sink to send
        // events to.
        assertTrue(engine.listen("uni_links/events"));
    }

    private Object link(String method) {
        // Link queries take no arguments. The reply's value is the link text, or null.
        return engine.call("uni_links/messages", method, null).value();
    }

    @Test
    public void startAndLaterLinksReachDartOnce() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("hatcam://share?clip=7")));
        assertEquals("hatcam://share?clip=7", link("getInitialLink"));
        // A new intent has to update only the latest link and send one event. The initial link
        // must still come from the launch intent.
        engine.getActivityBinding().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hatcam://device/bind?sn=CAM0001")));
        assertEquals("[uni_links/events hatcam://device/bind?sn=CAM0001]", events.toString());
        assertEquals("hatcam://device/bind?sn=CAM0001", link("getLatestLink"));
        assertEquals("hatcam://share?clip=7", link("getInitialLink"));
    }

    @Test
    public void withoutALinkThereIsNoneToGive() {
        // ACTION_MAIN carries no data URI. Neither the start nor the later intent gives a link, so
        // both queries return null and no event is sent.
        start(new Intent(Intent.ACTION_MAIN));
        assertNull(link("getInitialLink"));
        engine.getActivityBinding().onNewIntent(new Intent(Intent.ACTION_MAIN));
        assertTrue(events.toString(), events.isEmpty());
        assertNull(link("getLatestLink"));
    }
}
