/*
 * Covers stream types 4 and 5 at two levels. Whole plays go through player_plugin against a
 * PrivateProtocolServer. The protocol threads and PrivatePlayer are driven by hand against plain
 * ServerSockets, with the test acting as the device. events is a CopyOnWriteArrayList so the
 * listener can append while await scans it. Unlike PlayerPluginTest's await, this one never
 * removes what it finds. Servers kept for a test go through serve into open, and played channels
 * into channels, so tearDown stops the players first and closes the servers after.
 */
package com.talvanor.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.talvanor.player.interfaces.IPrivateDataListener;
import com.talvanor.player.plugin.PlayerPlugin;
import com.talvanor.player.thread.BasePrivateProtocolThread;
import com.talvanor.player.thread.PrivateProtocolPlaybackThread;
import com.talvanor.player.thread.PrivateProtocolPreviewThread;

import org.MediaPlayer.PlayM4.Player;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import camera.device.PrivateProtocolServer;
import io.flutter.embedding.engine.FlutterEngine;

/** Stream types 4 and 5: the jobs through player_plugin against the device stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PrivateProtocolTest {
    /**
     * The four-byte marker at the start of every frame the test builds; the requests the threads
     * send start with other markers, checked in threadsSendTheirRequests.
     */
    private static final byte[] MAGIC = {(byte) 0xBB, (byte) 0xAA, 0x0B, (byte) 0xB9};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Closeable> open = new ArrayList<>();
    private final List<String> channels = new ArrayList<>();
    private FlutterEngine engine;

    @Before
    public void setUp() {
        engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.setDartListener(new FlutterEngine.DartListener() {
            @Override
            public void onInvoke(String channel, String method, Object arguments) {
                events.add(channel + " " + method + " " + arguments);
            }

            @Override
            public void onEvent(String channel, Object event) {
            }
        });
        engine.addPlugin(new PlayerPlugin());
    }

    @After
    public void tearDown() throws Exception {
        for (String channel : channels) {
            // Stops each played channel, idling for up to 5 s; the replies are not checked.
            engine.call(channel, "method:stop", "{}").await(5000, PrivateProtocolTest::idle);
        }
        for (Closeable closeable : open) {
            closeable.close();
        }
    }

    @Test
    public void playbackTypeFourPlaysTheRecordingToItsEnd() throws Exception {
        // A two-second recording, so play_progress must report total_time 2.
        File recording = recording(2);
        // Registered through serve so tearDown closes it; null is passed where the TLS test passes
        // keys.
        PrivateProtocolServer device = serve(new PrivateProtocolServer(recording, 0, null));
        play("p4", options(recording.getName(), 4, true, device.getPort()));
        await("p4 status:play_start");
        assertEquals(2, JSON.parseObject(await("p4 status:play_progress")).getIntValue("param:total_time"));
        await("p4 status:play_end");
        // Checks the whole events text, so a failure reported at any point after the start also
        // fails the test.
        assertFalse(events.toString(), events.toString().contains("play_fail"));
    }

    @Test
    public void liveTypeFiveStreamsUntilStopped() throws Exception {
        File recording = recording(1);
        PrivateProtocolServer device = serve(new PrivateProtocolServer(recording, 0, null));
        // A null url with playback false makes this a live preview, here on channel 1.
        Map<String, Object> options = options(null, 5, false, device.getPort());
        options.put("chanNo", 1);
        options.put("dataStatEnable", true);
        play("live", options);
        await("live status:play_start");
        // The predicate skips stats until one with a positive size arrives.
        await("live status:receive_data_stat", stat -> JSON.parseObject(stat).getLongValue("param:size") > 0);
        // stop is called directly so its value and its 10 s wait can be checked.
        FlutterEngine.Reply stop = engine.call("live", "method:stop", "{\"param:listener_callback\":true}");
        assertTrue(stop.await(10000, PrivateProtocolTest::idle));
        assertEquals(true, stop.value());
        await("live status:stop_success");
        assertTrue(JSON.parseObject(await("live status:receive_data_total")).getLongValue("param:size") > 0);
        // Already stopped, so it is taken out of channels and tearDown doesn't stop it again.
        channels.remove("live");
    }

    @Test
    public void playbackOverTlsWithASecurityContext() throws Exception {
        File keys = folder.newFolder("keys");
        File recording = recording(1);
        // makeKeys writes the key files into keys with the password secret; the client options
        // below point at ca.pem and client.p12 in that folder.
        PrivateProtocolServer device = serve(new PrivateProtocolServer(recording, 0,
                PrivateProtocolServer.makeKeys(keys, "secret")));
        Map<String, Object> options = options(recording.getName(), 5, true, device.getPort());
        Map<String, Object> security = new HashMap<>();
        security.put("caPath", new File(keys, "ca.pem").getPath());
        security.put("p12Path", new File(keys, "client.p12").getPath());
        security.put("password", "secret");
        options.put("securityContext", security);
        play("tls", options);
        await("tls status:play_start");
        await("tls status:play_end");
        assertFalse(events.toString(), events.toString().contains("play_fail"));
    }

    @Test
    public void playbackFailsForAMissingFileAndAnAbsentDevice() throws Exception {
        PrivateProtocolServer device = serve(new PrivateProtocolServer(recording(1), 0, null));
        play("missing", options("none.ps", 4, true, device.getPort()));
        // Bound and closed at once, so the port is free with nothing accepting on it.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        play("absent", options("rec.ps", 5, true, closed.getLocalPort()));
        // Both plays were started before either await, so the two failures are in flight together;
        // each reports its own message.
        assertEquals("private protocol get file data fail",
                JSON.parseObject(await("missing status:play_fail")).getString("param:msg"));
        assertEquals("play fail", JSON.parseObject(await("absent status:play_fail")).getString("param:msg"));
    }

    @Test
    public void threadsSendTheirRequests() throws Exception {
        ServerSocket server = serve(new ServerSocket(0, 4, InetAddress.getLoopbackAddress()));
        int port = server.getLocalPort();
        new PrivateProtocolPlaybackThread("127.0.0.1", port, "rec/a_9.ps", 0, 7, 4).start();
        // The type-4 playback request is exactly 144 bytes, and readNBytes blocks until all of
        // them have come.
        byte[] request = new DataInputStream(accept(server).getInputStream()).readNBytes(144);
        byte[] expected = new byte[144];
        // Big-endian layout: a 4-byte marker, the ints 0, 7 and 1, then the UTF-8 name, with the
        // rest zero. "rec/a_9.ps" takes bytes 16 to 25, so bytes 26 to 143 must be 0. The 7 shows
        // up as seek in the JSON form below.
        ByteBuffer.wrap(expected).put(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xB9, 0x0B}).putInt(0).putInt(7).putInt(1)
                .put("rec/a_9.ps".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(expected, request);

        new PrivateProtocolPreviewThread("127.0.0.1", port, 4, 2).start();
        expected = new byte[32];
        // The type-4 preview request is 32 bytes: its own marker, the ints 0 and 1, then zeros.
        ByteBuffer.wrap(expected).put(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xBA, 0x0B}).putInt(0).putInt(1);
        assertArrayEquals(expected, new DataInputStream(accept(server).getInputStream()).readNBytes(32));

        // type 5: JSON, and {"msgId":2} once the device has closed its side
        new PrivateProtocolPlaybackThread("127.0.0.1", port, "rec/a_9.ps", 0, 7, 5).start();
        Socket client = accept(server);
        JSONObject json = readJson(client.getInputStream());
        assertEquals(1100, json.getInt("msgId"));
        assertEquals("stream", json.getString("mainType"));
        assertEquals("videoData", json.getString("paramName"));
        assertEquals("rec/a_9.ps", json.getJSONObject("paramData").getString("fileName"));
        assertEquals(7, json.getJSONObject("paramData").getInt("seek"));
        // Closing only the device's sending side makes the thread answer with msgId 2 over the
        // direction that is still open.
        client.shutdownOutput();
        assertEquals(2, readJson(client.getInputStream()).getInt("msgId"));

        new PrivateProtocolPreviewThread("127.0.0.1", port, 5, 2).start();
        client = accept(server);
        json = readJson(client.getInputStream());
        assertEquals("previewData", json.getString("paramName"));
        assertEquals(2, json.getJSONObject("paramData").getInt("channel"));
        client.shutdownOutput();
        assertEquals(2, readJson(client.getInputStream()).getInt("msgId"));
    }

    @Test
    public void playbackThreadReadsFramesResyncsAndEnds() throws Exception {
        ServerSocket server = serve(new ServerSocket(0, 4, InetAddress.getLoopbackAddress()));
        // 40 bytes, which the listener reports as "1:40" for the header frame.
        byte[] header = new byte[40];
        // garbage before a frame and between frames is skipped 4 bytes at a time; the data adding up
        // to the total ends the download although the device keeps the connection open
        List<String> got = download(server, concat("JUNK".getBytes(), frame(1, header, 5), frame(0, "abc".getBytes(), 5),
                "NOT A HEAD..".getBytes(), frame(0, "de".getBytes(), 5)), false);
        // Listener strings read type:data:read:total. "JUNK" takes one 4-byte skip and "NOT A
        // HEAD.." three. read counts the body bytes before each frame: "abc" at 0, "de" at 3. 3 +
        // 2 = 5 meets the total of 5, so the download ends successfully.
        assertEquals(Arrays.asList("1:40:0:5", "0:abc:0:5", "0:de:3:5", "over:true"), got);
        // an error code: reported once, nothing else
        assertEquals(Collections.singletonList("7:4:0:0"), download(server, concat(MAGIC, new byte[]{0, 0, 0, 7}), false));
        // the device's end (99) stops the reading
        assertEquals(Collections.emptyList(), download(server, concat(MAGIC, new byte[]{0, 0, 0, 99}), false));
        // the device closing short of the total is a failed download
        assertEquals(Arrays.asList("0:abc:0:5", "over:false"), download(server, frame(0, "abc".getBytes(), 5), true));
    }

    @Test
    public void threadsReadFieldsSplitAcrossWritesAndTheSizeFromTheName() throws Exception {
        ServerSocket server = serve(new ServerSocket(0, 4, InetAddress.getLoopbackAddress()));
        int port = server.getLocalPort();
        // playback: the return value comes in two parts
        byte[] head = frame(1, new byte[40], 5);
        // The first part ends after 6 bytes, inside the return-value field at bytes 4 to 7, so the
        // thread must join the field across two reads.
        assertEquals(Arrays.asList("1:40:0:5", "0:abcde:0:5", "over:true"),
                talk(server, new PrivateProtocolPlaybackThread("127.0.0.1", port, "a.ps", 0, 0, 4), 144, false,
                        Arrays.copyOf(head, 6), concat(Arrays.copyOfRange(head, 6, head.length), frame(0, "abcde".getBytes(), 5))));
        // type 5 without a total: the size from the name, though the folder has a dot
        assertEquals(Arrays.asList("1:40:0:0", "0:abcde:0:5", "over:true"),
                talk(server, new PrivateProtocolPlaybackThread("127.0.0.1", port, "sd.0/a_5.ps", 0, 0, 5), 0, false,
                        concat(frame(1, new byte[40], 0), frame(0, "abcde".getBytes(), 0))));
        // live: a block's length comes in two parts
        byte[] header = new byte[40];
        Arrays.fill(header, (byte) 'H');
        // After the 32-byte request come a 40-byte header, then a 4-byte length split 0,0 | 0,5,
        // which is 5. "hello" follows inside 1400 bytes of padding, and only the 5 bytes the
        // length gives become a block.
        assertEquals(Arrays.asList("1:40:0:0", "0:hello:0:0", "over:true"),
                talk(server, new PrivateProtocolPreviewThread("127.0.0.1", port, 4, 1), 32, true,
                        concat(header, new byte[2]), concat(new byte[]{0, 5}, Arrays.copyOf("hello".getBytes(), 1400))));
    }

    @Test
    public void privatePlayerTakesTheTotalTimeFromTheHeaderAndBuffersUntilTheFileLength() throws Exception {
        // Nothing is ever accepted or answered on it; the test feeds data through the player's
        // listener itself.
        ServerSocket silent = serve(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()));
        List<Integer> inputs = new CopyOnWriteArrayList<>();
        PlayerOptions options = new PlayerOptions.Builder().setUrl("a.mp4").setStreamType(4).setPlayback(true)
                .setVideoFormat(1).setUseCacheFile(false).setServerIp("127.0.0.1").setServerPort(silent.getLocalPort())
                .setSurfaceTexture(new SurfaceTexture(0)).build();
        // Records each length handed to inputData before passing the data on, so the buffering can
        // be checked.
        PrivatePlayer player = new PrivatePlayer(options) {
            @Override
            protected void inputData(byte[] data, int length) {
                inputs.add(length);
                super.inputData(data, length);
            }
        };
        assertTrue(player.startPlay());
        // The private listener is taken by reflection so the test can deliver data the way the
        // protocol thread would.
        Field field = PrivatePlayer.class.getDeclaredField("dataListener");
        field.setAccessible(true);
        IPrivateDataListener listener = (IPrivateDataListener) field.get(player);
        try {
            // Little-endian ints: 1_700_000_090 - 1_700_000_000 = 90 becomes the total time, and
            // 2500 at offset 32 is the file length the data is held against.
            ByteBuffer header = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
            header.putInt(24, 1_700_000_000).putInt(28, 1_700_000_090).putInt(32, 2500);
            listener.onReceiveData(1, header.array(), 0, 0);
            assertEquals(90, options.getTotalTime());
            listener.onReceiveData(0, new byte[1000], 0, 2500);
            listener.onReceiveData(0, new byte[1000], 1000, 2500);
            // 2000 of the 2500 bytes have come, so nothing has reached the player yet.
            assertEquals(Collections.emptyList(), inputs);
            listener.onReceiveData(0, new byte[500], 2000, 2500);
            listener.onReceiveData(0, new byte[300], 2500, 2500);
            // At read 2000 plus 500 the length is reached: the held 2000 go in as one input, then
            // the 500. The 300 past the length go straight in.
            assertEquals(Arrays.asList(2000, 500, 300), inputs);
        } finally {
            // In finally so the player is stopped even when an assertion fails.
            player.stopPlay();
        }
    }

    /** Runs a type-4 playback thread against what the device sends; returns what its listener heard. */
    private List<String> download(ServerSocket server, byte[] reply, boolean close) throws Exception {
        // Uses type 4, whose request the device reads as 144 bytes.
        return talk(server, new PrivateProtocolPlaybackThread("127.0.0.1", server.getLocalPort(), "a.ps", 0, 0, 4), 144, close, reply);
    }

    /**
     * Runs thread against the device, which takes its request (that many bytes, or 0 for JSON), then sends the reply's
     * parts with a pause between; returns what the thread's listener heard.
     */
    private List<String> talk(ServerSocket server, BasePrivateProtocolThread thread, int request, boolean close,
                              byte[]... reply) throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        thread.setDataListener(new IPrivateDataListener() {
            @Override
            public void onDownloadOver(boolean success) {
                got.add("over:" + success);
            }

            @Override
            public void onReceiveData(int type, byte[] data, long read, long total) {
                // Type-0 data is shown as text, any other type by its length.
                got.add(type + ":" + (type == 0 ? new String(data) : "" + data.length) + ":" + read + ":" + total);
            }
        });
        thread.start();
        try (Socket client = accept(server)) {
            if (request > 0) {
                new DataInputStream(client.getInputStream()).readNBytes(request);
            } else {
                readJson(client.getInputStream());
            }
            // No Nagle delay, plus a 300 ms pause between parts, makes the thread see each part in
            // a separate read, which tests its reassembly.
            client.setTcpNoDelay(true);
            for (int i = 0; i < reply.length; i++) {
                if (i > 0) {
                    Thread.sleep(300);
                }
                client.getOutputStream().write(reply[i]);
            }
            // Closing mimics the device dropping out; otherwise the socket stays open until the
            // try block closes it after the join.
            if (close) {
                client.close();
            }
            // Waits up to 20 s; a thread still alive after that fails the test.
            thread.join(20000);
        }
        assertFalse(thread.isAlive());
        return got;
    }

    private static byte[] frame(int rval, byte[] body, int total) {
        // Big-endian: marker, return value, body length and total, then the body; frame(0, "abc",
        // 5) is 19 bytes.
        return ByteBuffer.allocate(16 + body.length).put(MAGIC).putInt(rval).putInt(body.length).putInt(total).put(body).array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static Socket accept(ServerSocket server) throws Exception {
        // 20-second timeouts make a thread that never connects or stalls fail the test instead of
        // hanging it.
        server.setSoTimeout(20000);
        Socket client = server.accept();
        client.setSoTimeout(20000);
        return client;
    }

    /** Reads until what came parses as one JSON object. */
    private static JSONObject readJson(InputStream in) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        while (true) {
            int n = in.read(buffer);
            // A read of -1 means the stream ended before a whole object had arrived.
            assertTrue("stream ended after " + text, n > 0);
            text.write(buffer, 0, n);
            try {
                // Parses again after every read; a JSONException means the text is still
                // incomplete.
                return new JSONObject(text.toString(StandardCharsets.UTF_8));
            } catch (JSONException incomplete) {
                // more to come
            }
        }
    }

    /** A recording of that many seconds at the player's nominal byte rate. */
    private File recording(int seconds) throws Exception {
        byte[] data = new byte[seconds * Player.BYTES_PER_SECOND];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 251);
        }
        // The file name carries the byte length after "_", the part type-5 playback can take the
        // size from.
        File file = folder.newFile("rec_" + data.length + ".ps");
        Files.write(file.toPath(), data);
        return file;
    }

    private <T extends Closeable> T serve(T server) {
        open.add(server);
        return server;
    }

    private static Map<String, Object> options(String url, int streamType, boolean playback, int port) {
        Map<String, Object> options = new HashMap<>();
        options.put("url", url);
        options.put("streamType", streamType);
        options.put("isPlayback", playback);
        options.put("serverIp", "127.0.0.1");
        options.put("serverPort", port);
        return options;
    }

    /** Creates a texture player on channel and plays options on it. */
    private void play(String channel, Map<String, Object> options) {
        Map<String, Object> args = new HashMap<>();
        args.put("param:channel_name", channel);
        // Player ids count up with the channels played in this test: 1 for the first, 2 for the
        // second.
        args.put("param:player_id", channels.size() + 1);
        // Only createTexture's reply kind is checked; the play reply is never awaited, and its
        // outcome shows up as events.
        assertEquals("success", engine.call("player_plugin", "createTexture", args).kind());
        channels.add(channel);
        engine.call(channel, "method:play", JSON.toJSONString(Collections.singletonMap("param:player_option", options)));
    }

    private String await(String event) throws InterruptedException {
        return await(event, args -> true);
    }

    /** The arguments of the first event "channel method" whose arguments pass, idling the main looper up to 30 s. */
    private String await(String event, Predicate<String> test) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Idles before each scan so invokes posted to the main looper reach events.
            idle();
            for (String seen : events) {
                // Matches "channel method " as a prefix and then tests the rest; nothing is
                // removed, so one event can satisfy several awaits.
                if (seen.startsWith(event + " ") && test.test(seen.substring(event.length() + 1))) {
                    return seen.substring(event.length() + 1);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(event + " not seen in " + events);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
