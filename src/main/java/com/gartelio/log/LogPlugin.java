/*
 * Lets Flutter code configure and feed the native logger over the "native_plugin/log" channel.
 * "method:config_log" rebuilds the Timber tree through AppLog.init, and "method:log_collect" logs
 * a tagged message at debug level. The handler is set on attach and cleared on detach.
 */
package com.gartelio.log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class LogPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private static final String LOG_CHANNEL = "native_plugin/log";
    MethodChannel logMethodChannel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        logMethodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), LOG_CHANNEL);
        logMethodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        if (logMethodChannel != null) {
            logMethodChannel.setMethodCallHandler(null);
            logMethodChannel = null;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "method:config_log":
                // A missing or non-boolean printLog or writeLog counts as false.
                AppLog.init(Boolean.TRUE.equals(call.argument("printLog")),
                        Boolean.TRUE.equals(call.argument("writeLog")),
                        call.argument("logPath"));
                result.success(true);
                break;
            case "method:log_collect":
                // An empty or missing log is dropped by AppLog.d, yet the call still replies true.
                AppLog.d(call.argument("tag"), call.argument("log"));
                result.success(true);
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
