/*
 * Builds one HatWebView for each Flutter platform view request. Creation parameters are decoded
 * with JSONMessageCodec, so a map arrives as a JSONObject. Every view shares the messenger given
 * here.
 */
package com.gartelio.webview;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import org.json.JSONObject;

public class WebViewFactory extends PlatformViewFactory {
    private static final String TAG = "WebViewFactory";
    private BinaryMessenger messenger;
    public WebViewFactory(BinaryMessenger messenger) {
        super(JSONMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // The arguments must be a JSON map holding "param:channel_name". Otherwise HatWebView's
        // channel setup fails.
        return new HatWebView(context, messenger, (JSONObject) args);
    }
}
