/*
 * Drives PlayerPlugin through a FlutterEngine the way Dart would. Calls go in through engine.call
 * on "player_plugin" or on a player's channel. Every Java-to-Dart invoke is recorded in events as
 * "channel method arguments", where await and assertNoEvent find it. setUp writes a random
 * two-second file and starts a CameraDevice that serves it over HTTP, RTSP and HLS on ports it
 * picks itself. tearDown releases and stops each channel name the tests use before closing the
 * device. Waiting always steps Robolectric's main looper, so callbacks posted to it get delivered.
 * A few tests also drive HttpPlayer, PlayerConfig and PlayerCacheFile directly.
 */
package com.talvanor.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;

import com.alibaba.fastjson.JSONObject;
import com.talvanor.player.cache.PlayerCacheFile;
import com.talvanor.player.interfaces.RtpCacheListener;
import com.talvanor.player.plugin.PlayerPlugin;

import org.MediaPlayer.PlayM4.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import camera.device.CameraDevice;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformView;

/**
 * The player plugin as Dart drives it, against the camera device stand-in on free loopback ports.
 * The test file is 2 s long at the player stand-in's nominal rate.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerPluginTest {
    /**
     * Upper bound, in milliseconds, for each wait on a reply, an event or a log line.
     */
    private static final long LONG = 20000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the Dart listener, possibly from player threads, so every access locks on the list
     * itself.
     */
    private final List<String> events = new ArrayList<>();
    private FlutterEngine engine;
    private CameraDevice device;
    private File video;

    @Before
    public void setUp() throws Exception {
        engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.setDartListener(new FlutterEngine.DartListener() {
            @Override
            public void onInvoke(String channel, String method, Object arguments) {
                // await iterates and removes under the same lock, so an invoke arriving meanwhile
                // can't break the iteration.
                synchronized (events) {
                    events.add(channel + " " + method + " " + arguments);
                }
            }

            @Override
            public void onEvent(String channel, Object event) {
            }
        });
        engine.addPlugin(new PlayerPlugin());
        // Two seconds at the player's nominal byte rate, so a totalTime of 2 matches the file. The
        // fixed seed 7 makes the bytes repeatable and random enough that captureAndRecord can
        // locate its recording inside them.
        byte[] bytes = new byte[2 * Player.BYTES_PER_SECOND];
        new Random(7).nextBytes(bytes);
        video = folder.newFile("video.ps");
        Files.write(video.toPath(), bytes);
        // Ports of 0 let the device choose free ones; urls() then gives the real address for each
        // protocol.
        device = CameraDevice.start(new org.json.JSONObject().put("file", video.getPath()).put("http", 0).put("rtsp", 0).put("hls", 0));
    }

    @After
    public void tearDown() {
        // Every channel name is released and stopped whether or not the test opened it. The
        // release reply is not awaited, and the stop reply is awaited without being checked, so
        // teardown can't fail on an unused channel.
        for (String channel : new String[]{"p/http", "p/rtsp", "p/local", "view/1", "p/fail"}) {
            engine.call("player_plugin", "releasePlayer", map(channel, 1));
            engine.call(channel, "method:stop", "{}").await(LONG, PlayerPluginTest::idleStep);
        }
        // Closed last, after the players have been stopped.
        device.close();
    }

    @Test
    public void httpPlaysToTheEndAndSeeks() throws Exception {
        texturePlayer("p/http");
        // streamType 0 with useCacheFile false plays HTTP directly, and totalTime 2 matches the
        // two-second file.
        play("p/http", "{'url':'" + device.urls().get("http") + "','streamType':0,'isPlayback':true,"
                + "'useCacheFile':false,'totalTime':2}");
        await("p/http", "status:play_start");
        // sorted fixes the key order so the JSON can be compared as one string: progress 1 of a
        // total of 2.
        assertEquals("{\"param:play_progress\":1,\"param:total_time\":2}", sorted(await("p/http", "status:play_progress")));
        await("p/http", "status:play_end");
        // An HTTP seek asks the device again from the byte offset of that time.
        assertEquals(true, call("p/http", "method:seek", "{'param:seek_time':1}"));
        awaitLog("CameraDevice", "-> 206 Partial Content");
        // Seeking to 2, the full length, still succeeds and leads straight to another play_end.
        assertEquals(true, call("p/http", "method:seek", "{'param:seek_time':2}"));
        await("p/http", "status:play_end");
        assertEquals(true, call("p/http", "method:stop", "{'param:listener_callback':true}"));
        await("p/http", "status:stop_success");
        // Without dataStatEnable, stopping sends no receive_data_total, unlike the RTSP test.
        assertNoEvent("p/http", "status:receive_data_total");
    }

    @Test
    public void rtspPlaysFromTheCacheToTheEndWithDataStatsAndCantSeek() throws Exception {
        texturePlayer("p/rtsp");
        play("p/rtsp", "{'url':'" + device.urls().get("rtsp") + "','streamType':2,'isPlayback':true,'totalTime':2,'dataStatEnable':true}");
        await("p/rtsp", "status:play_start");
        await("p/rtsp", "status:receive_data_stat");
        await("p/rtsp", "status:play_progress");
        await("p/rtsp", "status:play_end");
        assertNoEvent("p/rtsp", "status:play_fail");
        // The RTSP player refuses a seek with false; the reply itself is still a success, as call
        // requires.
        assertEquals(false, call("p/rtsp", "method:seek", "{'param:seek_time':1}"));
        assertEquals(true, call("p/rtsp", "method:stop", "{'param:listener_callback':true}"));
        // With dataStatEnable, stopping reports the total received, which must be a positive byte
        // count.
        assertTrue(JSONObject.parseObject(await("p/rtsp", "status:receive_data_total")).getLongValue("param:size") > 0);
        await("p/rtsp", "status:stop_success");
    }

    @Test
    public void hlsPlaysInAVideoViewOnceItsSurfaceComesAndATapReachesDart() throws Exception {
        // Creates a hat_video_view platform view bound to channel view/1 and player id 1; the test
        // relies on its view being a TextureView.
        PlatformView view = engine.createView("hat_video_view", 1, "{\"param:channel_name\":\"view/1\",\"param:player_id\":1}");
        TextureView textureView = (TextureView) view.getView();
        play("view/1", "{'url':'" + device.urls().get("hls") + "','streamType':6}");
        // Half a second with no surface must not start play, since the player waits for the view's
        // surface.
        idle(500);
        assertNoEvent("view/1", "status:play_start");
        SurfaceTexture surface = new SurfaceTexture(1);
        textureView.setSurfaceTexture(surface);
        // The listener is invoked by hand with a 1080x1920 size to deliver the surface, which is
        // what lets play start.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 1920);
        await("view/1", "status:play_start");
        // The device logging a successful segment request shows HLS media was actually fetched,
        // not just the playlist.
        awaitLog("CameraDevice", "GET /seg1.ts HTTP/1.1 -> 200 OK");
        textureView.performClick();
        // The tap is forwarded with a null argument, which the recorded string shows as "null".
        assertEquals("null", await("view/1", "event:video_view_click"));
    }

    @Test
    public void localFileControls() throws Exception {
        texturePlayer("p/local");
        // streamType 3 plays a local path; hardDecode true is what makes the later capture a BMP
        // rather than a JPEG.
        play("p/local", "{'url':'" + video.getPath() + "','streamType':3,'isPlayback':true,'hardDecode':true}");
        await("p/local", "status:play_progress");
        assertEquals(true, call("p/local", "method:pause", "{'param:listener_callback':true}"));
        await("p/local", "status:paused_success");
        assertEquals(true, call("p/local", "method:resume_play", "{'param:listener_callback':true}"));
        await("p/local", "status:resume_success");
        // With listener_callback false, both calls still succeed but send no status event.
        assertEquals(true, call("p/local", "method:pause", "{'param:listener_callback':false}"));
        assertEquals(true, call("p/local", "method:resume_play", "{'param:listener_callback':false}"));
        // The earlier callback events were already removed by await, so any found now could only
        // come from the calls without callbacks.
        assertNoEvent("p/local", "status:paused_success");
        assertNoEvent("p/local", "status:resume_success");
        assertEquals(true, call("p/local", "method:horizontal_flip", "{'param:is_flip':true}"));
        assertEquals(true, call("p/local", "method:vertical_flip", "{'param:is_flip':false}"));
        assertEquals(true, call("p/local", "method:open_sound", null));
        assertEquals(true, call("p/local", "method:close_sound", null));
        // The picture size for this stream is 1920x1080; sorted puts height before width.
        assertEquals("{\"param:picture_height\":1080,\"param:picture_width\":1920}", sorted((String) call("p/local", "method:get_picture_size", null)));
        // Hardware decoding captures a BMP.
        File bmp = new File(folder.getRoot(), "shots/a.bmp");
        assertEquals(true, call("p/local", "method:capture_screen", "{'param:save_path':'" + bmp + "'}"));
        // "BM" is the BMP signature; ISO-8859-1 maps each byte to exactly one char.
        assertEquals("BM", new String(Files.readAllBytes(bmp.toPath()), 0, 2, "ISO-8859-1"));
        // Half speed followed by a seek to 1 s still has to reach play_end within LONG.
        assertEquals(true, call("p/local", "method:set_play_speed", "{'param:play_speed':'1/2'}"));
        assertEquals(true, call("p/local", "method:seek", "{'param:seek_time':1}"));
        await("p/local", "status:play_end");
        assertEquals(true, call("p/local", "method:stop", "{'param:listener_callback':true}"));
        await("p/local", "status:stop_success");
    }

    @Test
    public void captureAndRecord() throws Exception {
        texturePlayer("p/local");
        play("p/local", "{'url':'" + video.getPath() + "','streamType':3,'isPlayback':true}");
        await("p/local", "status:play_start");
        File recording = new File(folder.getRoot(), "record.ps");
        assertEquals(true, call("p/local", "method:start_record", "{'param:save_path':'" + recording + "'}"));
        idle(500);
        // stop_record returns the path it saved to; a second stop, with no recording running,
        // returns null.
        assertEquals(recording.getPath(), call("p/local", "method:stop_record", null));
        assertNull(call("p/local", "method:stop_record", null));
        // The recording is the stream's bytes shown meanwhile: a run of the file.
        byte[] recorded = Files.readAllBytes(recording.toPath());
        byte[] source = Files.readAllBytes(video.toPath());
        assertTrue(recorded.length > 0);
        // Finds the recording's first 64 bytes in the source, then requires the whole recording to
        // equal the contiguous run starting there. Because the source is random, a 64-byte match
        // pins a single offset.
        int at = indexOf(source, Arrays.copyOf(recorded, 64));
        assertTrue(at >= 0);
        assertArrayEquals(Arrays.copyOfRange(source, at, at + recorded.length), recorded);
        // Software decoding captures a JPEG of the picture.
        File jpeg = new File(folder.getRoot(), "shot.jpg");
        assertEquals(true, call("p/local", "method:capture_screen", "{'param:save_path':'" + jpeg + "'}"));
        // ImageIO decodes the file on the JVM, and the width 1920 matches the picture size.
        assertEquals(1920, javax.imageio.ImageIO.read(jpeg).getWidth());
        byte[] shot = Files.readAllBytes(jpeg.toPath());
        // A JPEG ends with the marker FF D9, so this requires the file to stop exactly at the end
        // of the image.
        assertEquals("the JPEG's end marker ends the file", (byte) 0xD9, shot[shot.length - 1]);
    }

    @Test
    public void pluginCallsAndTextures() throws Exception {
        // The version string starts with "Android " followed by the OS version.
        assertTrue(((String) call("player_plugin", "getPlatformVersion", null)).startsWith("Android "));
        assertEquals(false, call("player_plugin", "isH265Supported", null));
        // Texture ids come back as Long, 0 for the first one created here and 1 for the next.
        assertEquals(0L, call("player_plugin", "createTexture", map("p/http", 1)));
        assertEquals(true, call("player_plugin", "createPlayer", map("p/rtsp", 2)));
        // A texture asked for a created player gives that player its surface.
        assertEquals(1L, call("player_plugin", "createTexture", map("p/rtsp", 2)));
        play("p/rtsp", "{'url':'" + device.urls().get("rtsp") + "','streamType':2}");
        await("p/rtsp", "status:play_start");
        Map<String, Object> texture = new HashMap<>();
        // The id is passed back as an int, although createTexture returned it as a Long.
        texture.put("param:texture_id", 1);
        assertEquals(true, call("player_plugin", "releaseTexture", texture));
        assertEquals(true, call("player_plugin", "releasePlayer", map("p/rtsp", 2)));
        // Releasing a player that is playing stops it, and it reports stop_success on its channel.
        await("p/rtsp", "status:stop_success");
        Map<String, Object> config = new HashMap<>();
        // Logging is switched off so only writeDataEnable is under test; the static writeData is
        // reset afterwards so later tests don't write data.
        for (String key : new String[]{"playerLogEnable", "sdkLogEnable", "debugOnlyLogEnable"}) config.put(key, false);
        config.put("writeDataEnable", true);
        assertEquals(true, call("player_plugin", "configPlayer", config));
        assertTrue(PlayerConfig.writeData);
        PlayerConfig.writeData = false;
    }

    @Test
    public void aTexturesPlayerOutlivesCreatePlayerAndGoesWithItsTexture() throws Exception {
        Map<String, Object> texture = new HashMap<>();
        // The texture comes first. createPlayer on the same channel and id still returns true, and
        // the texture's player is the one that plays. Releasing the texture then stops that
        // player.
        texture.put("param:texture_id", call("player_plugin", "createTexture", map("p/local", 1)));
        assertEquals(true, call("player_plugin", "createPlayer", map("p/local", 1)));
        play("p/local", "{'url':'" + video.getPath() + "','streamType':3,'isPlayback':true}");
        await("p/local", "status:play_start");
        assertEquals(true, call("player_plugin", "releaseTexture", texture));
        await("p/local", "status:stop_success");
    }

    @Test
    public void playFailures() throws Exception {
        // A player with no surface yet reports its play as failed.
        assertEquals(true, call("player_plugin", "createPlayer", map("p/local", 1)));
        play("p/local", "{'url':'" + video.getPath() + "','streamType':3,'isPlayback':true}");
        // createPlayer alone gives no surface, so play fails with this message.
        assertEquals("init player fail", JSONObject.parseObject(await("p/local", "status:play_fail")).getString("param:msg"));
        texturePlayer("p/fail");
        int closed;
        // The socket is opened and closed at once, so the URL points at a port with no server from
        // this test.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        play("p/fail", "{'url':'http://127.0.0.1:" + closed + "/none.ps','streamType':0,'isPlayback':true}");
        // A failed HTTP start reports code -1 with this fixed message.
        assertEquals("{\"param:code\":-1,\"param:msg\":\"none player or start play fail...\"}", sorted(await("p/fail", "status:play_fail")));
        play("p/fail", "{'url':'" + video.getPath() + "','streamType':7}");
        // No player exists for streamType 7, and the message names the type.
        assertEquals("none player by stream type: 7", JSONObject.parseObject(await("p/fail", "status:play_fail")).getString("param:msg"));
        play("p/fail", "{'url':'" + video.getPath() + ".missing','streamType':3,'isPlayback':true}");
        // A path that does not exist fails at open rather than at start.
        assertEquals("open file fail", JSONObject.parseObject(await("p/fail", "status:play_fail")).getString("param:msg"));
        // Lets late events from the failed plays arrive, then clears them all, so the next awaits
        // can't match an earlier play_start or play_fail on p/fail.
        idle(500);
        synchronized (events) {
            events.clear();
        }
        // A stream that closes short of its total time fails once what came has been shown.
        play("p/fail", "{'url':'" + device.urls().get("http") + "','streamType':0,'isPlayback':true,'useCacheFile':false,'totalTime':10}");
        await("p/fail", "status:play_start");
        // The stream closing short of its total gives code -1 with "npc stream closed" and never
        // play_end.
        assertEquals("{\"param:code\":-1,\"param:msg\":\"npc stream closed\"}", sorted(await("p/fail", "status:play_fail")));
        assertNoEvent("p/fail", "status:play_end");
    }

    @Test
    public void speedStepsDoubleOrHalveAndImageParamsAreClamped() throws Exception {
        texturePlayer("p/local");
        play("p/local", "{'url':'" + video.getPath() + "','streamType':3,'isPlayback':true}");
        await("p/local", "status:play_start");
        // Clears earlier PlayM4 lines so only the speed changes below are collected.
        ShadowLog.clear();
        assertEquals(true, call("p/local", "method:set_play_speed", "{'param:play_speed':'8'}"));
        assertEquals(true, call("p/local", "method:set_play_speed", "{'param:play_speed':'1/2'}"));
        List<String> speeds = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlayM4")) {
            // Keeps the text after "speed ", which is 6 characters, in each PlayM4 line containing
            // ": speed ".
            if (item.msg.contains(": speed ")) speeds.add(item.msg.substring(item.msg.indexOf("speed ") + 6));
        }
        // Speed moves one doubling or halving per step: from normal, asking for 8 logs 2, 4, 8,
        // and from 8, asking for 1/2 logs 4, 2, 1, 1/2.
        assertEquals(Arrays.asList("2", "4", "8", "4", "2", "1", "1/2"), speeds);
        // 250 and -300 reach the player as 100 and -100 (1.0 and -1.0); key 6 as 4.
        assertEquals(true, call("p/local", "method:set_params", "{'param:json':[{'param:type':0,'param:key':1,'param:value':250},"
                + "{'param:type':0,'param:key':2,'param:value':-300},{'param:type':0,'param:key':6,'param:value':250},"
                + "{'param:type':1,'param:key':12,'param:value':5}]}"));
        // Type 0 with key 12 is rejected as a whole call (false), while type 1 with key 12 was
        // accepted in the batch above.
        assertEquals(false, call("p/local", "method:set_params", "{'param:json':[{'param:type':0,'param:key':12,'param:value':5}]}"));
    }

    @Test
    public void httpHoldsDataUntilTheKnownSize() throws Exception {
        // The player is built directly, without the plugin, so PlayerConfig is initialised here.
        PlayerConfig.init(RuntimeEnvironment.getApplication());
        PlayerOptions options = new PlayerOptions.Builder().setUrl("http://127.0.0.1/x").setStreamType(0)
                .setUseCacheFile(false).setSurfaceTexture(new SurfaceTexture(9)).setTotalTime(2).setVideoFormat(2).build();
        HttpPlayer http = new HttpPlayer(options);
        byte[] head = {(byte) 200, 0, 0, 0, 10, 0, 0, 0};
        http.npcDataCallback.onNPCData(1, 4, head, head.length);
        assertTrue(http.playerValid());
        Player player = Player.getInstance();
        // Paused, the player shows nothing of what it is given.
        assertTrue(player.pause(http.playerPortId, 1));
        http.npcDataCallback.onNPCData(1, 1, new byte[4], 4);
        http.npcDataCallback.onNPCData(1, 1, new byte[4], 4);
        // The first 4 + 4 bytes are held back, not passed to the player.
        assertEquals(0, player.getSourceBufferRemain(http.playerPortId));
        http.npcDataCallback.onNPCData(1, 1, new byte[2], 2);
        // The next 2 bring the total to 10, and all 10 reach the player at once, so here the known
        // size is 10 bytes.
        assertEquals(10, player.getSourceBufferRemain(http.playerPortId));
        http.npcDataCallback.onNPCData(1, 1, new byte[3], 3);
        // Once the size has been reached, further data goes straight through: 10 + 3 = 13.
        assertEquals(13, player.getSourceBufferRemain(http.playerPortId));
        // After a seek to the middle, the 5 bytes left of the file are held until all have come.
        assertTrue(http.seek(1));
        http.npcDataCallback.onNPCData(1, 4, head, head.length);
        http.npcDataCallback.onNPCData(1, 1, new byte[3], 3);
        // The seek emptied the player's buffer, and 3 of the 5 remaining bytes are held back.
        assertEquals(0, player.getSourceBufferRemain(http.playerPortId));
        http.npcDataCallback.onNPCData(1, 1, new byte[2], 2);
        // The last 2 complete the 5 left after the middle, and all 5 are passed on together.
        assertEquals(5, player.getSourceBufferRemain(http.playerPortId));
        http.stopPlay();
    }

    @Test
    public void initWithoutExternalStorageUsesTheInternalCache() {
        Context app = RuntimeEnvironment.getApplication();
        // Mimics unmounted external storage: the external cache dir is null, and the application
        // context is the wrapper itself, so init can't get past the override.
        Context unmounted = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
        // The static flag is cleared before and after, so this init and any later one both start
        // from an uninitialised PlayerConfig.
        PlayerConfig.inited = false;
        PlayerConfig.init(unmounted);
        assertTrue(PlayerConfig.inited);
        // Without external storage, the cache goes in a "player" folder under the internal cache
        // dir.
        assertEquals(new File(app.getCacheDir(), "player").getPath(), PlayerConfig.CACHE_DIRECTORY);
        PlayerConfig.inited = false;
    }

    @Test
    public void cacheEndsOnceItsSourceClosedAndItIsDrained() throws Exception {
        PlayerConfig.init(RuntimeEnvironment.getApplication());
        List<String> got = new ArrayList<>();
        // 30 and 200 are passed as given; the listener records each chunk's length and the end, in
        // order.
        PlayerCacheFile cache = new PlayerCacheFile(30, 200, new RtpCacheListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onReceiveData(byte[] data) {
                got.add("data " + data.length);
            }

            @Override
            public void onEnd() {
                got.add("end");
            }
        });
        // Only the first 3 of the 5 bytes are written, so the first chunk delivered has length 3;
        // both writes happen before start.
        cache.writeData(new byte[5], 3);
        cache.writeData(new byte[7], 7);
        cache.start();
        // With the source marked closed, the cache must deliver what it holds and then end by
        // itself.
        cache.setDataSourceClose(true);
        long end = System.currentTimeMillis() + LONG;
        while (!cache.isStop() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The extra 100 ms lets any listener call still under way finish before the list is
        // compared.
        Thread.sleep(100);
        // Each write comes out as one chunk of its own length, in write order, followed by a
        // single end.
        assertEquals(Arrays.asList("data 3", "data 7", "end"), got);
    }

    /**
     * A texture created with player id 1 gives the channel a player with a surface, which play
     * needs (see playFailures).
     */
    private void texturePlayer(String channel) {
        call("player_plugin", "createTexture", map(channel, 1));
    }

    private void play(String channel, String option) {
        // Options are written with single quotes and turned into JSON double quotes here, then
        // wrapped under param:player_option.
        engine.call(channel, "method:play", "{\"param:player_option\":" + option.replace('\'', '"') + "}");
    }

    private Object call(String channel, String method, Object args) {
        // String arguments get the same quote swap; maps and null pass through unchanged.
        FlutterEngine.Reply reply = engine.call(channel, method, args instanceof String ? ((String) args).replace('\'', '"') : args);
        // Fails if no reply comes within LONG while the looper is being stepped, then requires a
        // success reply and shows the error message otherwise.
        assertTrue(channel + " " + method + " gave no reply", reply.await(LONG, PlayerPluginTest::idleStep));
        assertEquals(reply.errorMessage(), "success", reply.kind());
        return reply.value();
    }

    /** Waits for the next Java->Dart call of method on channel, takes it and gives its argument. */
    private String await(String channel, String method) {
        long end = System.currentTimeMillis() + LONG;
        while (System.currentTimeMillis() < end) {
            synchronized (events) {
                for (Iterator<String> it = events.iterator(); it.hasNext(); ) {
                    String event = it.next();
                    if (event.startsWith(channel + " " + method + " ")) {
                        // Removing the match means a second await for the same method waits for a
                        // new event, as the second play_end in httpPlaysToTheEndAndSeeks requires.
                        it.remove();
                        // Skips "channel method " (the two names plus two spaces); for example
                        // "p/http status:play_end X" gives "X".
                        return event.substring(channel.length() + method.length() + 2);
                    }
                }
            }
            // Idles outside the lock so the listener can add events in the meantime.
            idle(10);
        }
        fail("no " + method + " on " + channel + "; got " + events);
        return null;
    }

    private void assertNoEvent(String channel, String method) {
        // Waits 300 ms first so an unwanted event has time to arrive; events already taken by
        // await no longer count.
        idle(300);
        synchronized (events) {
            for (String event : events) {
                assertTrue(event, !event.startsWith(channel + " " + method + " "));
            }
        }
    }

    private static void awaitLog(String tag, String text) {
        long end = System.currentTimeMillis() + LONG;
        while (System.currentTimeMillis() < end) {
            // ShadowLog keeps every line, so a line logged before this call still matches.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.contains(text)) return;
            }
            idle(10);
        }
        fail("no log " + text);
    }

    private static Map<String, Object> map(String channel, int id) {
        Map<String, Object> args = new HashMap<>();
        args.put("param:channel_name", channel);
        args.put("param:player_id", id);
        return args;
    }

    private static String sorted(String json) {
        // Re-serialises through a TreeMap so keys come out in alphabetical order, for example
        // param:play_progress before param:total_time.
        return com.alibaba.fastjson2.JSON.toJSONString(new java.util.TreeMap<>(JSONObject.parseObject(json)));
    }

    private static int indexOf(byte[] in, byte[] part) {
        // Tries every start offset at which part still fits, returning the first match or -1.
        for (int i = 0; i + part.length <= in.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(in, i, i + part.length), part)) return i;
        }
        return -1;
    }

    private static void idleStep() {
        // Advances the main looper's clock by 10 ms and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper for ms of wall time, its clock keeping pace. */
    private static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Each 10 ms looper step is paired with 10 ms of real sleep, so timeouts measured on
        // either clock advance together.
        while (System.currentTimeMillis() < end) {
            idleStep();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
