/*
 * Checks the native log plugin in two ways. The first test sends a config and then a log line over
 * the "native_plugin/log" channel, and reads back the single file written into a temporary folder.
 * The second test fills a folder with five log files and builds an AppLogTree on it, to check how
 * many files are kept.
 */
package com.gartelio.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;

@RunWith(RobolectricTestRunner.class)
public class LogPluginTest {
    /**
     * Each test gets a fresh, empty folder, so any file found in it was written during that test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void configuredLogWritesCollectedLinesToAFile() throws Exception {
        FlutterEngine engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.addPlugin(new LogPlugin());
        Map<String, Object> config = new HashMap<>();
        config.put("writeLog", true);
        config.put("logPath", folder.getRoot().getPath());
        // The config has to succeed first: the following collect call is expected to write into
        // this folder.
        assertEquals(true, engine.call("native_plugin/log", "method:config_log", config).value());

        Map<String, Object> log = new HashMap<>();
        log.put("tag", "Dart");
        log.put("log", "collected line");
        FlutterEngine.Reply reply = engine.call("native_plugin/log", "method:log_collect", log);
        assertEquals(true, reply.value());
        File[] files = folder.getRoot().listFiles();
        // Exactly one file is expected, so the collect call writes into the single file that the
        // config set up.
        assertEquals(1, files.length);
        String written = new String(Files.readAllBytes(files[0].toPath()));
        // The tag is written in brackets in front of the line. Passing the text as the message
        // shows the whole file if the check fails.
        assertTrue(written, written.contains("【Dart】 collected line"));
    }

    @Test
    public void treeKeepsAtMostFiveFilesDroppingTheOldest() throws Exception {
        // The names differ only in the last digit, 1 to 5, so the file ending in 1 sorts as the
        // oldest.
        for (int i = 1; i <= 5; i++) {
            assertTrue(folder.newFile("Android_2020010100000000" + i + ".txt").exists());
        }
        // Only the constructor runs here. The test expects it to add a file of its own and delete
        // the oldest one, so the count stays at five.
        new AppLogTree(false, true, folder.getRoot().getPath());
        String[] names = folder.getRoot().list();
        assertEquals(5, names.length);
        assertFalse(new File(folder.getRoot(), "Android_20200101000000001.txt").exists());
    }
}
