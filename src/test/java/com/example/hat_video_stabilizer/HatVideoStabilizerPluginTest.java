/*
 * Runs HatVideoStabilizerPlugin through its channel under Robolectric and checks processVideo and
 * cancel. Each reply is a JSON string with success, errorCode, outputPath and processingTimeMs;
 * the helpers start a call, wait for its reply while draining the main looper, and then parse it.
 * A Dart listener records every onProgress value, and the tests check those values for order and
 * for their absence on failure.
 */
package com.example.hat_video_stabilizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;

@RunWith(RobolectricTestRunner.class)
public class HatVideoStabilizerPluginTest {
    private static final String CHANNEL = "hat_video_stabilizer";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled by the Dart listener in the order that onProgress calls arrive.
     */
    private final List<Double> progress = new ArrayList<>();
    private FlutterEngine engine;

    @Before
    public void setUp() {
        engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.setDartListener(new FlutterEngine.DartListener() {
            @Override
            public void onInvoke(String channel, String method, Object arguments) {
                // Only onProgress on this channel counts; its argument must be a Double or the
                // cast throws.
                if (channel.equals(CHANNEL) && method.equals("onProgress")) {
                    progress.add((Double) arguments);
                }
            }

            @Override
            public void onEvent(String channel, Object event) {
            }
        });
        engine.addPlugin(new HatVideoStabilizerPlugin());
    }

    private FlutterEngine.Reply start(String input, String outputDir) {
        Map<String, Object> args = new HashMap<>();
        args.put("inputPath", input);
        args.put("outputDir", outputDir);
        return engine.call(CHANNEL, "processVideo", args);
    }

    private JSONObject process(String input, String outputDir) throws Exception {
        return result(start(input, outputDir));
    }

    private static JSONObject result(FlutterEngine.Reply reply) throws Exception {
        // Idling runs the tasks posted to the main looper; await keeps doing so for up to 5000 ms
        // while the reply is pending, and the extra idle afterwards drains whatever is still
        // queued.
        Runnable idle = () -> shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reply.await(5000, idle));
        idle.run();
        assertEquals("success", reply.kind());
        // The reply must come from the main looper's thread.
        assertEquals(Looper.getMainLooper().getThread(), reply.thread());
        return new JSONObject((String) reply.value());
    }

    @Test
    public void processVideoWritesTheOutputAndReportsProgress() throws Exception {
        File input = tmp.newFile("trip.mp4");
        // 251 divides no power of two, so a chunk copied twice, skipped or out of order cannot
        // match the input by accident.
        byte[] video = new byte[1_000_000];
        for (int i = 0; i < video.length; i++) {
            video[i] = (byte) (i % 251);
        }
        Files.write(input.toPath(), video);
        // Not created beforehand: the plugin must create the output directory itself.
        File outputDir = new File(tmp.getRoot(), "out");

        JSONObject result = process(input.getPath(), outputDir.getPath());

        assertTrue(result.toString(), result.getBoolean("success"));
        assertEquals(0, result.getInt("errorCode"));
        File output = new File(outputDir, "trip_stabilized.mp4");
        assertEquals(output.getPath(), result.getString("outputPath"));
        assertTrue(result.getLong("processingTimeMs") >= 0);
        assertArrayEquals(video, Files.readAllBytes(output.toPath()));
        assertEquals(0.0, progress.get(0), 0);
        assertEquals(1.0, progress.get(progress.size() - 1), 0);
        assertTrue(progress.toString(), progress.size() > 2);
        // Strictly increasing: a repeated value fails, not just a decrease.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        }
    }

    @Test
    public void processVideoAnswersErrorResults() throws Exception {
        File input = tmp.newFile("clip.mp4");
        // A regular file, so a directory path under it can never be created.
        File notADir = tmp.newFile("file");

        JSONObject empty = process("", tmp.getRoot().getPath());
        JSONObject missing = process(new File(tmp.getRoot(), "gone.mp4").getPath(), tmp.getRoot().getPath());
        // clip.mp4 exists, though empty, so this case fails on the output side and answers -5
        // rather than -1.
        JSONObject unwritable = process(input.getPath(), new File(notADir, "out").getPath());

        for (JSONObject result : new JSONObject[] {empty, missing, unwritable}) {
            assertFalse(result.getBoolean("success"));
            assertTrue(result.isNull("outputPath"));
        }
        assertEquals(-1, empty.getInt("errorCode"));
        assertEquals(-1, missing.getInt("errorCode"));
        assertEquals(-5, unwritable.getInt("errorCode"));
        // None of the failures reports any progress, not even 0.0.
        assertTrue(progress.isEmpty());
    }

    @Test
    public void cancelStopsARunningProcess() throws Exception {
        // A pipe as input: the copy waits on it, so cancel lands while it runs.
        File pipe = new File(tmp.getRoot(), "live.mp4");
        // Needs a mkfifo command on the test machine; a nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        File outputDir = tmp.newFolder("out");

        FlutterEngine.Reply reply = start(pipe.getPath(), outputDir.getPath());
        // Opening a pipe for writing blocks until a reader opens it, so this line also waits for
        // the plugin to start reading.
        try (FileOutputStream feed = new FileOutputStream(pipe)) {
            feed.write(new byte[4096]);
            feed.flush();
            // Sent while the copy still waits for more data; the cancel reply itself is a success.
            FlutterEngine.Reply cancel = engine.call(CHANNEL, "cancel", null);
            assertEquals("success", cancel.kind());
            // More data after the cancel, and closing the pipe then ends its input, so the copy is
            // not left waiting.
            feed.write(new byte[4096]);
        }
        JSONObject result = result(reply);

        assertFalse(result.getBoolean("success"));
        // Only the sign of errorCode is checked, and no partial output may remain.
        assertTrue(result.getInt("errorCode") < 0);
        assertFalse(new File(outputDir, "live_stabilized.mp4").exists());
    }
}
