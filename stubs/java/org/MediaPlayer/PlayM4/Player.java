// Stand-in for the PlayM4 player SDK (org.MediaPlayer.PlayM4.Player, a native renderer, not served).
// It hands out ports, takes a stream (openStream, openStreamAdvanced, inputData with (null, -1) as
// its end) or a file (openFile) and "shows" it on the surface it is given. It has no decoder, so a
// fixed nominal byte rate stands in for the stream's clock: played, system and file time follow
// from the bytes given and the wall clock, scaled by fast()/slow() and held while paused. The
// display callback runs as it shows, the end callback once all input is shown; while pre-record is
// on the shown bytes go to the pre-record callback. Flips, image parameters, sound and speed are
// kept and logged (tag PlayM4).
package org.MediaPlayer.PlayM4;

import android.graphics.SurfaceTexture;
import android.util.Log;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class Player {
    /** The nominal rate at which a stream's bytes are shown, at speed 1. */
    public static final int BYTES_PER_SECOND = 16 * 1024;
    /**
     * The picture's size. Robolectric's SurfaceTexture keeps no buffer size to read back, so this
     * is the size VideoPlayer gives its textures.
     */
    private static final int PICTURE_WIDTH = 1920;
    private static final int PICTURE_HEIGHT = 1080;
    private static final int MAX_PORTS = 32;
    private static final int MIN_BUFFER = 2 * 1024 * 1024;
    private static final int FRAME_MS = 40;
    private static final int MAX_SPEED_STEPS = 4;
    private static final String TAG = "PlayM4";

    // This stand-in's own error codes, read back with getLastError.
    private static final int ERR_PARAMETER = 1;
    private static final int ERR_ORDER = 2;
    private static final int ERR_OPEN_FILE = 3;
    private static final int ERR_BUFFER_FULL = 4;
    private static final int ERR_NO_FREE_PORT = 5;
    private static final int ERR_NO_PORT = 6;
    private static final int ERR_NO_PICTURE = 7;

    private static final Player INSTANCE = new Player();

    private final Port[] ports = new Port[MAX_PORTS];
    private final Map<Integer, Integer> lastErrors = new HashMap<>();
    private final Map<Long, byte[]> jpegs = new HashMap<>();
    private int soundPort = -1;
    private PlayerCallBack.PlayerLogCB logCB;
    private ScheduledExecutorService clock;

    public static class MPInteger {
        public int value;
    }

    public static class MPSystemTime {
        public int year;
        public int month;
        public int day;
        public int hour;
        public int min;
        public int sec;
        public int ms;
    }

    public static class SESSION_INFO {
        public int nInfoLen;
        public int nInfoType;
    }

    private static final class Port {
        final int id;
        int openMode = -1;
        boolean streamOpen;
        boolean fileOpen;
        int capacity;
        byte[] head;
        RandomAccessFile file;
        long fileLength;
        final ArrayDeque<byte[]> queue = new ArrayDeque<>();
        int queueOffset;
        long queued;
        boolean inputEnded;
        long shown;
        double carry;
        long lastTick;
        long baseMillis;
        boolean playing;
        boolean paused;
        boolean ended;
        SurfaceTexture surface;
        int speedSteps;
        boolean hardDecode;
        boolean preRecord;
        boolean soundShare;
        final boolean[] flips = new boolean[2];
        final Map<Integer, Float> imageParams = new HashMap<>();
        PlayerCallBack.PlayerDisplayCB displayCB;
        PlayerCallBack.PlayerPlayEndCB endCB;
        PlayerCallBack.PlayerPreRecordCB preRecordCB;
        PlayerCallBack.PlayerFileRefCB fileRefCB;

        Port(int id) {
            this.id = id;
        }

        boolean opened() {
            return streamOpen || fileOpen;
        }

        long available() {
            return fileOpen ? fileLength - shown : queued;
        }
    }

    public static Player getInstance() {
        return INSTANCE;
    }

    public int getSdkVersion() {
        return 0x00010000;
    }

    public synchronized boolean openDebugLogByCB(int level, PlayerCallBack.PlayerLogCB cb) {
        logCB = cb;
        return true;
    }

    public synchronized int getPort() {
        for (int i = 0; i < MAX_PORTS; i++) {
            if (ports[i] == null) {
                ports[i] = new Port(i);
                lastErrors.remove(i);
                return i;
            }
        }
        fail(-1, ERR_NO_FREE_PORT, "no free port");
        return -1;
    }

    public synchronized boolean freePort(int port) {
        Port p = port(port);
        if (p == null) return false;
        closeFileOf(p);
        ports[port] = null;
        if (soundPort == port) soundPort = -1;
        return true;
    }

    public synchronized boolean setStreamOpenMode(int port, int mode) {
        Port p = port(port);
        if (p == null) return false;
        if (mode != 0 && mode != 1) return fail(port, ERR_PARAMETER, "stream open mode " + mode);
        if (p.opened()) return fail(port, ERR_ORDER, "stream open mode after open");
        p.openMode = mode;
        return true;
    }

    public synchronized boolean setSecretKey(int port, int type, byte[] key, int bits) {
        Port p = port(port);
        if (p == null) return false;
        // Only the key's bit length is checked, and the key is never stored, so nothing is
        // decrypted. The native library keeps the key for decoding.
        return key != null && bits == key.length * 8 || fail(port, ERR_PARAMETER, "secret key of " + bits + " bits");
    }

    public synchronized boolean openStream(int port, byte[] head, int headLen, int bufSize) {
        Port p = port(port);
        if (p == null) return false;
        if (p.opened()) return fail(port, ERR_ORDER, "already open");
        if (headLen < 0 || headLen > 0 && (head == null || head.length < headLen)) {
            return fail(port, ERR_PARAMETER, "head of " + headLen + " bytes");
        }
        p.head = headLen > 0 ? java.util.Arrays.copyOf(head, headLen) : null;
        return openStreamOf(p, bufSize);
    }

    public synchronized boolean openStreamAdvanced(int port, int protocol, SESSION_INFO info, byte[] sdp, int bufSize) {
        Port p = port(port);
        if (p == null) return false;
        if (p.opened()) return fail(port, ERR_ORDER, "already open");
        if (info == null || sdp == null || info.nInfoLen <= 0 || info.nInfoLen > sdp.length) {
            return fail(port, ERR_PARAMETER, "session info");
        }
        String text = new String(sdp, 0, info.nInfoLen, StandardCharsets.UTF_8);
        if (!text.startsWith("v=0") || !text.contains("\nm=")) {
            return fail(port, ERR_PARAMETER, "session info is no SDP");
        }
        return openStreamOf(p, bufSize);
    }

    private boolean openStreamOf(Port p, int bufSize) {
        p.streamOpen = true;
        p.capacity = Math.max(bufSize, MIN_BUFFER);
        return true;
    }

    public synchronized boolean closeStream(int port) {
        Port p = port(port);
        if (p == null) return false;
        if (!p.streamOpen) return fail(port, ERR_ORDER, "no stream open");
        p.streamOpen = false;
        p.playing = false;
        clearQueue(p);
        return true;
    }

    public synchronized boolean openFile(int port, String path) {
        Port p = port(port);
        if (p == null) return false;
        if (p.opened()) return fail(port, ERR_ORDER, "already open");
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || !file.canRead()) return fail(port, ERR_OPEN_FILE, "can't open " + path);
        try {
            p.file = new RandomAccessFile(file, "r");
            p.fileLength = p.file.length();
        } catch (IOException e) {
            return fail(port, ERR_OPEN_FILE, e.getMessage());
        }
        p.fileOpen = true;
        PlayerCallBack.PlayerFileRefCB cb = p.fileRefCB;
        if (cb != null) {
            clock().execute(() -> cb.onFileRefDone(port));
        }
        return true;
    }

    public synchronized boolean closeFile(int port) {
        Port p = port(port);
        if (p == null) return false;
        if (!p.fileOpen) return fail(port, ERR_ORDER, "no file open");
        p.playing = false;
        closeFileOf(p);
        return true;
    }

    public synchronized boolean setFileRefCB(int port, PlayerCallBack.PlayerFileRefCB cb) {
        Port p = port(port);
        if (p == null) return false;
        p.fileRefCB = cb;
        return true;
    }

    public synchronized boolean setDisplayBuf(int port, int frames) {
        return port(port) != null && (frames > 0 || fail(port, ERR_PARAMETER, "display buffer " + frames));
    }

    public synchronized boolean setHardDecode(int port, int hard) {
        Port p = port(port);
        if (p == null) return false;
        p.hardDecode = hard == 1;
        return true;
    }

    public synchronized boolean playSound(int port) {
        if (port(port) == null) return false;
        soundPort = port;
        Log.i(TAG, "port " + port + ": sound on");
        return true;
    }

    public synchronized boolean stopSound() {
        if (soundPort < 0) return false;
        Log.i(TAG, "port " + soundPort + ": sound off");
        soundPort = -1;
        return true;
    }

    public synchronized boolean playSoundShare(int port) {
        return soundShare(port, true);
    }

    public synchronized boolean stopSoundShare(int port) {
        return soundShare(port, false);
    }

    private boolean soundShare(int port, boolean on) {
        Port p = port(port);
        if (p == null) return false;
        p.soundShare = on;
        Log.i(TAG, "port " + port + ": shared sound " + (on ? "on" : "off"));
        return true;
    }

    public synchronized boolean setTargetStreamPID(int port, int pid) {
        return port(port) != null;
    }

    public synchronized boolean configureWriteDataPath(int port, String dir) {
        return port(port) != null && (dir != null && !dir.isEmpty() || fail(port, ERR_PARAMETER, "no path"));
    }

    public synchronized boolean switchToWriteData(int port, int on, int type) {
        return port(port) != null;
    }

    public synchronized boolean setDisplayCB(int port, PlayerCallBack.PlayerDisplayCB cb) {
        Port p = port(port);
        if (p == null) return false;
        p.displayCB = cb;
        return true;
    }

    public synchronized boolean setSycGroup(int port, int group) {
        return port(port) != null;
    }

    public synchronized boolean setFileEndCB(int port, PlayerCallBack.PlayerPlayEndCB cb) {
        Port p = port(port);
        if (p == null) return false;
        p.endCB = cb;
        return true;
    }

    public synchronized boolean playEx(int port, SurfaceTexture surface) {
        Port p = port(port);
        if (p == null) return false;
        if (surface == null) return fail(port, ERR_PARAMETER, "no surface");
        p.surface = surface;
        return play(p);
    }

    public synchronized boolean playMultiTrack(int port, int track) {
        Port p = port(port);
        return p != null && play(p);
    }

    private boolean play(Port p) {
        if (!p.opened()) return fail(p.id, ERR_ORDER, "nothing open to play");
        p.playing = true;
        p.paused = false;
        p.lastTick = System.nanoTime();
        clock();
        Log.i(TAG, "port " + p.id + ": playing on " + p.surface);
        return true;
    }

    public synchronized boolean setVideoWindowEx(int port, int region, SurfaceTexture surface) {
        Port p = port(port);
        if (p == null) return false;
        p.surface = surface;
        return true;
    }

    public synchronized boolean setVideoWindowExMultiTrack(int port, int region, SurfaceTexture surface, int track) {
        return setVideoWindowEx(port, region, surface);
    }

    public synchronized boolean inputData(int port, byte[] data, int len) {
        Port p = port(port);
        if (p == null) return false;
        if (!p.streamOpen) return fail(port, ERR_ORDER, "no stream open");
        if (data == null && len == -1) {
            p.inputEnded = true;
            return true;
        }
        if (data == null || len < 0 || len > data.length) return fail(port, ERR_PARAMETER, "input of " + len + " bytes");
        if (p.queued + len > p.capacity) return fail(port, ERR_BUFFER_FULL, "source buffer full");
        p.queue.add(java.util.Arrays.copyOf(data, len));
        p.queued += len;
        return true;
    }

    public synchronized int getSourceBufferRemain(int port) {
        Port p = port(port);
        return p == null ? -1 : (int) p.queued;
    }

    public synchronized boolean resetSourceBuffer(int port) {
        Port p = port(port);
        if (p == null) return false;
        clearQueue(p);
        p.inputEnded = false;
        p.ended = false;
        p.carry = 0;
        return true;
    }

    /** Seconds: a file's length, a stream's once its end was given, else 0. */
    public synchronized long getFileTime(int port) {
        Port p = port(port);
        if (p == null) return 0;
        if (p.fileOpen) return p.fileLength / BYTES_PER_SECOND;
        return p.inputEnded ? (p.shown + p.queued) / BYTES_PER_SECOND : 0;
    }

    public synchronized int getPlayedTime(int port) {
        Port p = port(port);
        return p == null ? -1 : (int) (p.shown / BYTES_PER_SECOND);
    }

    /** The wall clock at the first picture shown, plus the time shown since; false before that. */
    public synchronized boolean getSystemTime(int port, MPSystemTime time) {
        Port p = port(port);
        if (p == null) return false;
        if (p.baseMillis == 0) return fail(port, ERR_NO_PICTURE, "nothing shown yet");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(p.baseMillis + p.shown * 1000 / BYTES_PER_SECOND);
        time.year = calendar.get(Calendar.YEAR);
        time.month = calendar.get(Calendar.MONTH) + 1;
        time.day = calendar.get(Calendar.DAY_OF_MONTH);
        time.hour = calendar.get(Calendar.HOUR_OF_DAY);
        time.min = calendar.get(Calendar.MINUTE);
        time.sec = calendar.get(Calendar.SECOND);
        time.ms = calendar.get(Calendar.MILLISECOND);
        return true;
    }

    /** The byte offset of a time in the stream, at the nominal rate. */
    public synchronized int getPlayTimeOffset(int port, int ms) {
        if (port(port) == null) return -1;
        return (int) ((long) ms * BYTES_PER_SECOND / 1000);
    }

    public synchronized boolean setPlayedTimeEx(int port, int ms) {
        Port p = port(port);
        if (p == null) return false;
        if (!p.fileOpen) return fail(port, ERR_ORDER, "only a file can be moved in");
        long offset = (long) ms * BYTES_PER_SECOND / 1000;
        if (ms < 0 || offset > p.fileLength) return fail(port, ERR_PARAMETER, "time " + ms + " ms");
        p.shown = offset;
        p.carry = 0;
        p.ended = false;
        return true;
    }

    public synchronized boolean pause(int port, int pause) {
        Port p = port(port);
        if (p == null) return false;
        if (!p.playing) return fail(port, ERR_ORDER, "not playing");
        p.paused = pause == 1;
        p.lastTick = System.nanoTime();
        Log.i(TAG, "port " + port + ": " + (p.paused ? "paused" : "resumed"));
        return true;
    }

    public synchronized boolean stop(int port) {
        Port p = port(port);
        if (p == null) return false;
        p.playing = false;
        p.paused = false;
        return true;
    }

    public synchronized boolean fast(int port) {
        return speed(port, 1);
    }

    public synchronized boolean slow(int port) {
        return speed(port, -1);
    }

    private boolean speed(int port, int step) {
        Port p = port(port);
        if (p == null) return false;
        if (Math.abs(p.speedSteps + step) > MAX_SPEED_STEPS) return fail(port, ERR_ORDER, "speed at its limit");
        p.speedSteps += step;
        Log.i(TAG, "port " + port + ": speed " + (p.speedSteps >= 0 ? "" + (1 << p.speedSteps) : "1/" + (1 << -p.speedSteps)));
        return true;
    }

    public synchronized boolean getPictureSize(int port, MPInteger width, MPInteger height) {
        Port p = port(port);
        if (p == null || !hasPicture(p)) return false;
        width.value = PICTURE_WIDTH;
        height.value = PICTURE_HEIGHT;
        return true;
    }

    public synchronized int getDecoderType(int port) {
        Port p = port(port);
        return p != null && p.hardDecode ? 1 : 0;
    }

    /** A blank 24-bit BMP of the picture; with no room (e.g. a null buffer) only its size goes to len. */
    public synchronized boolean getBmpEx(int port, byte[] buffer, int size, MPInteger len) {
        Port p = port(port);
        if (p == null || !hasPicture(p)) return false;
        int row = (PICTURE_WIDTH * 3 + 3) & ~3;
        int total = 54 + row * PICTURE_HEIGHT;
        len.value = total;
        if (buffer == null || size < total || buffer.length < total) return fail(port, ERR_BUFFER_FULL, "buffer for " + total + " bytes");
        // The pixels stay zero, which gives a black picture. The native library would copy the
        // picture being shown.
        java.util.Arrays.fill(buffer, 0, total, (byte) 0);
        buffer[0] = 'B';
        buffer[1] = 'M';
        putLittle(buffer, 2, total);
        putLittle(buffer, 10, 54);
        putLittle(buffer, 14, 40);
        putLittle(buffer, 18, PICTURE_WIDTH);
        putLittle(buffer, 22, PICTURE_HEIGHT);
        buffer[26] = 1;
        buffer[28] = 24;
        putLittle(buffer, 34, row * PICTURE_HEIGHT);
        return true;
    }

    /** A blank JPEG of the picture. */
    public synchronized boolean getJPEG(int port, byte[] buffer, int size, MPInteger len) {
        Port p = port(port);
        if (p == null || !hasPicture(p)) return false;
        byte[] jpeg = jpegs.get(((long) PICTURE_WIDTH << 32) | PICTURE_HEIGHT);
        if (jpeg == null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // An empty black image is encoded here, whereas the native library encodes the
                // picture being shown.
                ImageIO.write(new BufferedImage(PICTURE_WIDTH, PICTURE_HEIGHT, BufferedImage.TYPE_INT_RGB), "jpg", out);
                jpeg = out.toByteArray();
                jpegs.put(((long) PICTURE_WIDTH << 32) | PICTURE_HEIGHT, jpeg);
            } catch (IOException e) {
                return fail(port, ERR_PARAMETER, e.getMessage());
            }
        }
        len.value = jpeg.length;
        if (buffer == null || size < jpeg.length || buffer.length < jpeg.length) return fail(port, ERR_BUFFER_FULL, "buffer for " + jpeg.length + " bytes");
        System.arraycopy(jpeg, 0, buffer, 0, jpeg.length);
        return true;
    }

    public synchronized boolean setPreRecordFlag(int port, boolean on) {
        Port p = port(port);
        if (p == null) return false;
        if (on && !p.playing) return fail(port, ERR_ORDER, "not playing");
        p.preRecord = on;
        return true;
    }

    public synchronized boolean setPreRecordCallBack(int port, PlayerCallBack.PlayerPreRecordCB cb) {
        Port p = port(port);
        if (p == null) return false;
        p.preRecordCB = cb;
        return true;
    }

    /** effect 0 flips vertically, 1 horizontally. */
    public synchronized boolean setFlipEffect(int port, int effect, boolean on) {
        Port p = port(port);
        if (p == null) return false;
        if (effect != 0 && effect != 1) return fail(port, ERR_PARAMETER, "flip effect " + effect);
        p.flips[effect] = on;
        Log.i(TAG, "port " + port + ": " + (effect == 1 ? "horizontal" : "vertical") + " flip " + (on ? "on" : "off"));
        return true;
    }

    /** Types 1..9; 6 takes -4..4, the others -1..1. */
    public synchronized boolean setImagePostProcessParameter(int port, int type, float value) {
        Port p = port(port);
        if (p == null) return false;
        float limit = type == 6 ? 4 : 1;
        if (type < 1 || type > 9 || Math.abs(value) > limit) {
            return fail(port, ERR_PARAMETER, "image parameter " + type + " = " + value);
        }
        p.imageParams.put(type, value);
        Log.i(TAG, "port " + port + ": image parameter " + type + " = " + value);
        return true;
    }

    public synchronized int getLastError(int port) {
        Integer error = lastErrors.get(port);
        return error == null ? 0 : error;
    }

    private Port port(int port) {
        Port p = port >= 0 && port < MAX_PORTS ? ports[port] : null;
        if (p == null) fail(port, ERR_NO_PORT, "no port " + port);
        return p;
    }

    private boolean fail(int port, int error, String message) {
        lastErrors.put(port, error);
        if (logCB != null) logCB.onLog(port, 1, error, message, message.length());
        return false;
    }

    private static boolean hasPicture(Port p) {
        return p.surface != null && p.baseMillis != 0;
    }

    private static void putLittle(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    private static void clearQueue(Port p) {
        p.queue.clear();
        p.queueOffset = 0;
        p.queued = 0;
    }

    private static void closeFileOf(Port p) {
        if (p.file != null) {
            try {
                p.file.close();
            } catch (IOException ignored) {
            }
            p.file = null;
        }
        p.fileOpen = false;
    }

    private ScheduledExecutorService clock() {
        if (clock == null) {
            clock = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "PlayM4-render");
                thread.setDaemon(true);
                return thread;
            });
            clock.scheduleAtFixedRate(this::tick, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
        }
        return clock;
    }

    /** Shows what the clock has reached on every playing port; a failing callback stops only its port. */
    private synchronized void tick() {
        long now = System.nanoTime();
        for (Port p : ports) {
            if (p == null) continue;
            try {
                tick(p, now);
            } catch (RuntimeException e) {
                Log.e(TAG, "port " + p.id + ": callback failed, port stopped", e);
                p.playing = false;
            }
        }
    }

    private void tick(Port p, long now) {
        if (!p.playing || p.paused) {
            p.lastTick = now;
            return;
        }
        double due = p.carry + (now - p.lastTick) / 1e9 * BYTES_PER_SECOND * Math.pow(2, p.speedSteps);
        p.lastTick = now;
        long available = p.available();
        long n = Math.min((long) due, available);
        // When the input runs dry the clock waits for more rather than running ahead.
        p.carry = n < (long) due ? 0 : due - n;
        if (n > 0) {
            show(p, (int) n);
        }
        if (n == available && (p.fileOpen || p.inputEnded) && !p.ended) {
            p.ended = true;
            Log.i(TAG, "port " + p.id + ": all input shown");
            if (p.endCB != null) p.endCB.onPlayEnd(p.id);
        }
    }

    private void show(Port p, int n) {
        byte[] bytes = p.preRecord && p.preRecordCB != null ? new byte[n] : null;
        if (p.fileOpen) {
            if (bytes != null) {
                try {
                    p.file.seek(p.shown);
                    p.file.readFully(bytes);
                } catch (IOException e) {
                    bytes = null;
                }
            }
        } else {
            for (int done = 0; done < n; ) {
                byte[] first = p.queue.peek();
                int take = Math.min(n - done, first.length - p.queueOffset);
                if (bytes != null) System.arraycopy(first, p.queueOffset, bytes, done, take);
                done += take;
                p.queueOffset += take;
                if (p.queueOffset == first.length) {
                    p.queue.poll();
                    p.queueOffset = 0;
                }
            }
            p.queued -= n;
        }
        if (p.baseMillis == 0) p.baseMillis = System.currentTimeMillis() / 1000 * 1000;
        p.shown += n;
        if (bytes != null) p.preRecordCB.onPreRecord(p.id, bytes, n);
        if (p.displayCB != null) {
            // The frame buffer is always null here. The native library hands over the decoded
            // picture data.
            p.displayCB.onDisplay(p.id, null, PICTURE_WIDTH, PICTURE_HEIGHT, 3, (int) (p.shown * 1000 / BYTES_PER_SECOND), 0, 0);
        }
    }
}
