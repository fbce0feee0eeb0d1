/*
 * A Flutter platform view factory that builds one VideoView per creation request, decodes creation
 * arguments with StandardMessageCodec and shares a single BinaryMessenger across all views.
 */
package com.talvanor.player.video;

import android.content.Context;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class VideoViewFactory extends PlatformViewFactory {
    private static final String TAG = VideoViewFactory.class.getSimpleName();
    private BinaryMessenger messenger;

    public VideoViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        Log.d(TAG, "VideoViewFactory constructor.....");
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        Log.d(TAG, "create.....viewId: " + viewId + ", args: " + args);
        // args must decode to a map holding the channel name and player id keys that VideoPlayer
        // reads.
        return new VideoView(context, messenger, (Map<String, Object>) args);
    }
}
