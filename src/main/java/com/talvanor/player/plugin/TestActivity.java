/*
 * Debug screen that plays one RTSP stream into a TextureView from its layout when the button is
 * tapped, without the Flutter channel. It initialises PlayerConfig itself, and its static start
 * opens it from any context.
 */
package com.talvanor.player.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.talvanor.player.HatPlayer;
import com.talvanor.player.PlayerConfig;
import com.talvanor.player.PlayerOptions;
import com.talvanor.player.constants.StreamType;

public class TestActivity extends AppCompatActivity {
    TextureView videoView1;
    TextureView videoView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);

        PlayerConfig.init(this);

        videoView1 = findViewById(R.id.view1);
        videoView2 = findViewById(R.id.view2);

        findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
            }
        });
    }

    public void start() {
        // Each tap builds a new player and new options with player id 1; no reference to them is
        // kept after startPlay.
        HatPlayer hatPlayer = new HatPlayer();
        PlayerOptions.Builder builder = new PlayerOptions.Builder();
        // TextureView.getSurfaceTexture returns null until the view's surface is available, so a
        // tap before then passes null.
        builder.setUrl("rtsp://wowzaec2demo.streamlock.net/vod/mp4:BigBuckBunny_115k.mp4")
                .setPlayerId(1)
                .setStreamType(StreamType.RTSP)
                .setPlayback(true)
                .setSurfaceTexture(videoView1.getSurfaceTexture());
        hatPlayer.startPlay(builder.build());
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, TestActivity.class);
        // NEW_TASK lets a context that is not an Activity, such as the application context, start
        // this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
