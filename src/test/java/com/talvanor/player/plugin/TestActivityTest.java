/*
 * Tests that the activity's start helper launches it as a new task, that the activity shows an
 * action bar, two texture views and a labelled button, and that tapping the button plays the RTSP
 * stream on view 1's surface. The test serves a local file over RTSP with CameraDevice, then
 * checks the Log output for the device's PLAY request and the player's progress.
 */
package com.talvanor.player.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;

import camera.device.CameraDevice;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    private static final String URL = "rtsp://wowzaec2demo.streamlock.net/vod/mp4:BigBuckBunny_115k.mp4";

    @Test
    public void opensWithItsViewsAndTheTapPlaysTheStream() throws Exception {
        // Echoes every Log call to the console, so a failing run shows what the device and player
        // logged.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        TestActivity.start(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), intent.getComponent().getClassName());
        // The helper starts the activity from an Application context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        TestActivity activity = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.view1) instanceof TextureView);
        assertTrue(activity.findViewById(R.id.view2) instanceof TextureView);
        Button button = activity.findViewById(R.id.btn);
        assertEquals("Play the RTSP stream in view 1", button.getText().toString());

        // The hosts file (-Djdk.net.hosts.file) points the stream's host at this machine, where the
        // camera device serves a made-up file at the URL's path on RTSP's default port.
        File video = File.createTempFile("made-up", ".ps");
        video.deleteOnExit();
        Files.write(video.toPath(), new byte[8 * 1024]);
        // The texture is given to view 1 before the click, so the player can report playing on
        // this exact surface object.
        SurfaceTexture surface = new SurfaceTexture(1);
        ((TextureView) activity.findViewById(R.id.view1)).setSurfaceTexture(surface);
        // Only the RTSP server starts. The path comes from URL, and the device strips the host
        // before matching the path, so its PLAY log line carries the full URL.
        try (CameraDevice device = CameraDevice.start(new JSONObject().put("file", video.getPath()).put("rtsp", 554).put("path", URI.create(URL).getPath()))) {
            assertTrue(button.performClick());
            // Polls for up to five seconds of wall time. Each pass advances the main looper by 10
            // ms and sleeps 10 ms, because the device sends RTP packets in real time.
            for (long end = System.currentTimeMillis() + 5000; !logged("PlayM4", "all input shown") && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
        }
        assertTrue(logged("CameraDevice", "rtsp PLAY " + URL));
        assertTrue(logged("PlayM4", "playing on " + surface));
        assertTrue(logged("PlayM4", "all input shown"));
    }

    /**
     * True when any log entry under tag has a message containing text, as a substring.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }
}
