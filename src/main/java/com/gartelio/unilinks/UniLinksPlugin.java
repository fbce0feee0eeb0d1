package com.gartelio.unilinks;

import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Deep links for Dart: the link the app was started with and the latest one on the
 * "uni_links/messages" channel; each later link is an event of "uni_links/events", whose stream
 * and new intents reach this plugin through NativePlugin.
 */
public class UniLinksPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,
        EventChannel.StreamHandler, PluginRegistry.NewIntentListener {
    public static final String MESSAGES_CHANNEL = "uni_links/messages";
    public static final String EVENTS_CHANNEL = "uni_links/events";

    private MethodChannel channel;
    private EventChannel.EventSink eventSink;
    private String initialLink;
    private String latestLink;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), MESSAGES_CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
        // With the sink cleared, no events are sent after detaching.
        eventSink = null;
    }

    /** The intent that started the activity gives the initial link, once. */
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Only the first VIEW intent seen sets initialLink.
        handleIntent(binding.getActivity().getIntent(), true);
    }

    /**
     * The same starting intent is read again after a configuration change. initialLink keeps its
     * first value.
     */
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        handleIntent(binding.getActivity().getIntent(), true);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getInitialLink":
                // Null when the app was not started from a link.
                result.success(initialLink);
                break;
            case "getLatestLink":
                result.success(latestLink);
                break;
            default:
                result.notImplemented();
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        handleIntent(intent, false);
        // False lets other new-intent listeners receive the intent too.
        return false;
    }

    /** A view intent's link becomes the latest; a later one (not the start's) goes to the stream. */
    private void handleIntent(Intent intent, boolean initial) {
        // Intents other than VIEW change nothing, not even the latest link.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }
        String link = intent.getDataString();
        if (initial) {
            if (initialLink == null) {
                initialLink = link;
            }
        } else if (eventSink != null) {
            if (link != null) {
                eventSink.success(link);
            } else {
                // A VIEW intent without data becomes an error event, not a null link.
                eventSink.error("UNAVAILABLE", "Link unavailable", null);
            }
        }
        // The latest link is updated even when it is null.
        latestLink = link;
    }
}
