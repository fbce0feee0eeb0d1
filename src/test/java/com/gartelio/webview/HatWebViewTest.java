/*
 * Drives a HatWebView created through the engine's view factory and checks how it handles
 * redirects. Dart calls on channel "web_1", named in the creation params, load a URL or an HTML
 * string. Pages redirect with a zero-delay meta refresh, and the Robolectric shadow shows which
 * URL the WebView loaded last. Calls from the plugin to Dart are recorded, so the test can check
 * that only a payment scheme leads to a notification.
 */
package com.gartelio.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.gartelio.adas.native_plugin.NativePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;

@RunWith(RobolectricTestRunner.class)
public class HatWebViewTest {
    /**
     * Holds each call to Dart as "channel method arguments".
     */
    private final List<String> toDart = new ArrayList<>();
    private FlutterEngine engine;

    /**
     * The page redirects at once through a meta refresh. Idling the main looper lets the load and
     * the redirect it triggers run before the test checks anything.
     */
    private void loadPage(String redirectTo) {
        Map<String, Object> args = new HashMap<>();
        args.put("param:data", "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + redirectTo
                + "\"></head><body>Paying...</body></html>");
        args.put("param:mimeType", "text/html");
        args.put("param:encoding", "utf-8");
        engine.call("web_1", "method:loadDataFromString", args);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsPagesAndTellsDartOfPaymentLinks() throws Exception {
        engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.setDartListener(new FlutterEngine.DartListener() {
            @Override
            public void onInvoke(String channel, String method, Object arguments) {
                toDart.add(channel + " " + method + " " + arguments);
            }

            @Override
            public void onEvent(String channel, Object event) {
            }
        });
        engine.addPlugin(new NativePlugin());
        // The creation params are JSON text. Their channel name decides which channel the later
        // calls must use.
        WebView web = (WebView) engine.createView("HatWebView", 1, "{\"param:channel_name\":\"web_1\"}").getView();

        Map<String, Object> args = new HashMap<>();
        args.put("param:url", "http://127.0.0.1:8080/order.html");
        // Only the reply kind is checked: "success" means the call was handled and did not end in
        // an error.
        assertEquals("success", engine.call("web_1", "method:loadUrl", args).kind());
        assertEquals("http://127.0.0.1:8080/order.html", shadowOf(web).getLastLoadedUrl());

        loadPage("http://127.0.0.1:8080/cashier.html");
        assertEquals("http://127.0.0.1:8080/cashier.html", shadowOf(web).getLastLoadedUrl());
        // An ordinary http redirect is simply followed, and Dart hears nothing about it.
        assertTrue(toDart.toString(), toDart.isEmpty());

        loadPage("weixin://wap/pay?prepayid=wx0042");
        assertEquals("[web_1 method:onPayDetected null]", toDart.toString());
        // No payment app is installed here, so the page goes on to the link itself.
        assertEquals("weixin://wap/pay?prepayid=wx0042", shadowOf(web).getLastLoadedUrl());
    }
}
