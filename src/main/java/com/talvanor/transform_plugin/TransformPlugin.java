/*
 * Flutter plugin that answers the ps-to-MP4 method on its channel. It decodes a JSON string
 * argument and runs TransformApi.transferPsFile2Mp4 on the ThreadPools pool. It replies with the
 * conversion's boolean, or with false when the JSON can't be read. The handler is registered on
 * attach and cleared on detach.
 */
package com.talvanor.transform_plugin;

import android.os.Handler;
import android.os.Looper;

import com.talvanor.transform.TransformApi;
import com.talvanor.transform.TransformLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * flutter插件
 */
public class TransformPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), TransformConstants.TRANSFORM_METHOD_CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        TransformLog.d("TransformPlugin", "method: " + call.method + ", params: " + call.arguments);
        // Any other method name, METHOD_TS_TO_MP4 included, gets notImplemented.
        if (call.method.equals(TransformConstants.METHOD_PS_TO_MP4)) {
            // Conversion blocks, so it runs in the pool rather than on the platform thread; the
            // reply goes back to the platform thread.
            Handler main = new Handler(Looper.getMainLooper());
            ThreadPools.execute(() -> {
                try {
                    // call.arguments must be a JSON string holding the source path, the save path
                    // and an integer header type; the header type reaches the converter without
                    // any range check.
                    JSONObject params = new JSONObject((String) call.arguments);
                    String sourcePath = params.getString(TransformConstants.PARAM_SOURCE_PATH);
                    String savePath = params.getString(TransformConstants.PARAM_SAVE_PATH);
                    int headerType = params.getInt(TransformConstants.PARAM_HEADER_TYPE);
                    boolean converted = TransformApi.transferPsFile2Mp4(sourcePath, savePath, headerType);
                    main.post(() -> result.success(converted));
                } catch (JSONException e) {
                    e.printStackTrace();
                    main.post(() -> result.success(false));
                }
            });
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }
}
