/*
 * Drives TransformPlugin through a Flutter engine's method channel. It checks that ps2mp4 copies
 * the source into the save path, replies true on the main thread and leaves no scratch file. It
 * also checks that bad or missing arguments reply false and that an unknown method replies
 * notImplemented.
 */
package com.talvanor.transform_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import io.flutter.embedding.engine.FlutterEngine;

@RunWith(RobolectricTestRunner.class)
public class TransformPluginTest {
    private static final String CHANNEL = "com.talvanor.transform/transform_method_channel";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FlutterEngine engine;

    @Before
    public void setUp() {
        // A new engine and plugin for each test, so no state carries over between tests.
        engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.addPlugin(new TransformPlugin());
    }

    private FlutterEngine.Reply call(String method, Object args) {
        FlutterEngine.Reply reply = engine.call(CHANNEL, method, args);
        // Waits up to 5000 for the reply, idling the main looper meanwhile so that work posted to
        // it runs.
        reply.await(5000, () -> shadowOf(Looper.getMainLooper()).idle());
        // Every reply must come back on the main thread, whatever thread did the conversion.
        assertEquals(Looper.getMainLooper().getThread(), reply.thread());
        return reply;
    }

    /**
     * Builds the JSON string the plugin parses, with header_type fixed at 1.
     */
    private static String args(String source, String save) throws Exception {
        return new JSONObject().put("param:source_path", source).put("param:save_path", save)
                .put("param:header_type", 1).toString();
    }

    @Test
    public void ps2mp4ConvertsTheSourceIntoTheSaveFile() throws Exception {
        File source = tmp.newFile("record.ps");
        // Uses 200,000 bytes of a varying pattern rather than zeros, so a dropped, shifted or
        // partial copy fails the byte comparison.
        byte[] stream = new byte[200_000];
        for (int i = 0; i < stream.length; i++) {
            stream[i] = (byte) (i * 31);
        }
        Files.write(source.toPath(), stream);
        File save = new File(tmp.getRoot(), "record.mp4");

        FlutterEngine.Reply reply = call("method:ps2mp4", args(source.getPath(), save.getPath()));

        assertEquals("success", reply.kind());
        assertEquals(true, reply.value());
        assertArrayEquals(stream, Files.readAllBytes(save.toPath()));
        assertFalse("scratch file removed", new File(source.getPath() + ".tmp").exists());
    }

    @Test
    public void ps2mp4RepliesFalseOnBadArgumentsOrUnreadableSource() throws Exception {
        String save = new File(tmp.getRoot(), "out.mp4").getPath();
        // Three cases that must reply false: no source_path, a body that is not JSON, and a source
        // file that does not exist.
        assertEquals(false, call("method:ps2mp4", "{\"param:save_path\":\"" + save + "\",\"param:header_type\":1}").value());
        assertEquals(false, call("method:ps2mp4", "not json").value());
        assertEquals(false, call("method:ps2mp4", args(new File(tmp.getRoot(), "missing.ps").getPath(), save)).value());
        assertEquals("notImplemented", call("method:ts2mp4", null).kind());
    }
}
