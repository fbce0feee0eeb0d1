package com.talvanor.player.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.TextureView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    private static final String URL = "rtsp://wowzaec2demo.streamlock.net/vod/mp4:BigBuckBunny_115k.mp4";

    @Test
    public void opensWithItsViewsAndTheTapStartsAPlayer() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        TestActivity.start(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        TestActivity activity = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.ViewIds.view1) instanceof TextureView);
        assertTrue(activity.findViewById(R.ViewIds.view2) instanceof TextureView);
        Button button = activity.findViewById(R.ViewIds.btn);
        assertEquals("Play the RTSP stream in view 1", button.getText().toString());

        // The stream's host is on the public internet, out of reach here: the player's NPC client
        // fails to connect to it.
        assertTrue(button.performClick());
        boolean tried = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NPC")) {
            tried |= item.msg.contains("can't open " + URL);
        }
        assertTrue(tried);
    }
}
