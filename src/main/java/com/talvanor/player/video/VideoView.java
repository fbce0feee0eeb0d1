/*
 * A TextureView that serves as a Flutter platform view and owns one VideoPlayer. Surface
 * availability is forwarded to the player so a deferred play can start, taps are sent to Flutter
 * as a click event, and dispose releases the player. Only the three-argument constructor creates
 * the player; the other two leave videoPlayer null.
 */
package com.talvanor.player.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import com.talvanor.player.utils.PlayerLog;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class VideoView extends TextureView implements PlatformView {
    private static final String TAG = VideoView.class.getSimpleName();

    private VideoPlayer videoPlayer;
    /**
     * Returning false from onSurfaceTextureDestroyed tells TextureView not to release the
     * SurfaceTexture itself.
     */
    TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            PlayerLog.d(TAG, "onSurfaceTextureAvailable...");
            videoPlayer.handleTextureViewAvailable(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            PlayerLog.d(TAG, "onSurfaceTextureSizeChanged...");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            PlayerLog.d(TAG, "onSurfaceTextureDestroyed...");
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, BinaryMessenger messenger, Map<String, Object> args) {
        super(context);
        init(context, messenger, args);
    }

    @Override
    public View getView() {
        PlayerLog.d(TAG, videoPlayer.getPlayerId() + ", getView..." + this);
        return this;
    }

    @Override
    public void dispose() {
        PlayerLog.d(TAG, videoPlayer.getPlayerId() + ", dispose..." + this);
        videoPlayer.release();
    }

    private void init(Context context, BinaryMessenger messenger, Map<String, Object> args) {
        videoPlayer = new VideoPlayer(this, messenger, args);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                videoPlayer.notifyFlutter("event:video_view_click", null);
            }
        });
        setSurfaceTextureListener(surfaceTextureListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On reattach, an existing texture goes straight to the player; otherwise the listener is
        // set again so availability still reaches handleTextureViewAvailable.
        if (isAvailable()) {
            videoPlayer.setSurfaceTexture(getSurfaceTexture());
        } else {
            setSurfaceTextureListener(surfaceTextureListener);
        }
        PlayerLog.d(TAG, videoPlayer.getPlayerId() + ", onAttachedToWindow..." + this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        PlayerLog.d(TAG, videoPlayer.getPlayerId() + ", onDetachedFromWindow..." + this);
    }
}
