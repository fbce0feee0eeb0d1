// Stand-in for the vehicle camera (a device on the car's Wi-Fi, not here): serves one video file on
// 127.0.0.1 over HTTP (GET with Range), HLS (a playlist of the file cut into segments) and a
// minimal RTSP (DESCRIBE answers an SDP, SETUP a TCP-interleaved transport; PLAY sends the file as
// RTP packets on channel 0 in real time, then closes). HTTP and RTSP serve it at its path (by
// default /<file name>), whatever host name the request names. Each request is logged (tag CameraDevice).
package camera.device;

import android.util.Log;

import org.MediaPlayer.PlayM4.Player;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraDevice implements Closeable {
    private static final String TAG = "CameraDevice";
    /** Bytes a second of the recording, as the player stand-in shows them; sets the HLS segment durations. */
    public static final int BYTES_PER_SECOND = Player.BYTES_PER_SECOND;
    private static final int RTP_PAYLOAD = 1400;

    private final File file;
    private final String path;
    private final Map<String, String> urls = new LinkedHashMap<>();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();

    private CameraDevice(File file, String path) {
        this.file = file;
        this.path = path;
    }

    /**
     * Starts the device on the step's JSON object: "file" (the file served), "path" (where HTTP and
     * RTSP serve it, default /<file name>) and the port of each
     * server to start: "http", "rtsp", "hls", "private", "privateTls" (0 = any free port; for
     * privateTls the keys are made in "keys", default target/device-keys, under "password", default
     * "device"). Prints nothing; urls() tells where each server is.
     */
    public static CameraDevice start(JSONObject config) throws IOException {
        File file = new File(config.optString("file"));
        if (!file.isFile()) {
            throw new IOException("no file " + file);
        }
        CameraDevice device = new CameraDevice(file, config.optString("path", "/" + file.getName()));
        try {
            if (config.has("http")) device.serve("http", config.optInt("http"), device::http);
            if (config.has("hls")) device.serve("hls", config.optInt("hls"), device::hls);
            if (config.has("rtsp")) device.serve("rtsp", config.optInt("rtsp"), device::rtsp);
            if (config.has("private")) device.privateProtocol("private", config.optInt("private"), null);
            if (config.has("privateTls")) {
                File keys = new File(config.optString("keys", "target/device-keys"));
                device.privateProtocol("privateTls", config.optInt("privateTls"),
                        PrivateProtocolServer.makeKeys(keys, config.optString("password", "device")));
                device.urls.put("keys", keys + " (ca.pem, client.p12)");
            }
        } catch (IOException | RuntimeException e) {
            device.close();
            throw e;
        }
        return device;
    }

    /** The private protocol (stream types 4 and 5) on its own port, over TLS with tls. */
    private void privateProtocol(String name, int port, javax.net.ssl.SSLContext tls) throws IOException {
        PrivateProtocolServer server = new PrivateProtocolServer(file, port, tls);
        open.add(server);
        urls.put(name, "127.0.0.1:" + server.getPort() + " " + file.getName());
    }

    /** Each started server's URL by its name, in the order they were started. */
    public Map<String, String> urls() {
        return urls;
    }

    @Override
    public void close() {
        for (Closeable closeable : open) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
    }

    private interface Handler {
        void handle(Socket socket) throws IOException;
    }

    private void serve(String name, int port, Handler handler) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        open.add(server);
        int bound = server.getLocalPort();
        String path = name.equals("hls") ? "/index.m3u8" : this.path;
        urls.put(name, (name.equals("rtsp") ? "rtsp" : "http") + "://127.0.0.1:" + bound + path);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    open.add(socket);
                    Thread connection = new Thread(() -> {
                        try {
                            handler.handle(socket);
                        } catch (IOException e) {
                            if (!(e instanceof SocketException)) Log.w(TAG, name + ": " + e.getMessage());
                        } finally {
                            closeQuietly(socket);
                            open.remove(socket);
                        }
                    }, "CameraDevice-" + name + "-connection");
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "CameraDevice-" + name);
        accept.setDaemon(true);
        accept.start();
    }

    /** GET (or HEAD) of the file, whole or from a Range. */
    private void http(Socket socket) throws IOException {
        Map<String, String> request = readRequest(socket.getInputStream());
        if (request == null) return;
        String[] line = request.get("").split(" ");
        String range = request.get("range");
        OutputStream out = socket.getOutputStream();
        long size = file.length();
        if (line.length < 2 || !line[1].equals(path)) {
            answer(out, line, "404 Not Found", "", null, 0, 0);
            return;
        }
        long from = 0;
        long to = size - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", -1);
            from = Long.parseLong(ends[0].trim());
            if (ends.length > 1 && !ends[1].trim().isEmpty()) to = Math.min(to, Long.parseLong(ends[1].trim()));
            if (from > to) {
                answer(out, line, "416 Range Not Satisfiable", "Content-Range: bytes */" + size + "\r\n", null, 0, 0);
                return;
            }
            answer(out, line, "206 Partial Content", "Content-Range: bytes " + from + "-" + to + "/" + size + "\r\n", file, from, to + 1 - from);
        } else {
            answer(out, line, "200 OK", "", file, 0, size);
        }
    }

    /** The playlist at /index.m3u8 and its segments /seg<n>.ts, one second of the file each. */
    private void hls(Socket socket) throws IOException {
        Map<String, String> request = readRequest(socket.getInputStream());
        if (request == null) return;
        String[] line = request.get("").split(" ");
        OutputStream out = socket.getOutputStream();
        long size = file.length();
        int segments = (int) ((size + BYTES_PER_SECOND - 1) / BYTES_PER_SECOND);
        String path = line.length > 1 ? line[1] : "";
        if (path.equals("/index.m3u8")) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < segments; i++) {
                long length = Math.min(BYTES_PER_SECOND, size - (long) i * BYTES_PER_SECOND);
                playlist.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\nseg%d.ts\n", length / (double) BYTES_PER_SECOND, i));
            }
            playlist.append("#EXT-X-ENDLIST\n");
            byte[] body = playlist.toString().getBytes(StandardCharsets.UTF_8);
            answer(out, line, "200 OK", "Content-Type: application/vnd.apple.mpegurl\r\n", body, 0, body.length);
            return;
        }
        if (path.matches("/seg\\d+\\.ts")) {
            int index = Integer.parseInt(path.substring(4, path.length() - 3));
            if (index < segments) {
                long from = (long) index * BYTES_PER_SECOND;
                answer(out, line, "200 OK", "Content-Type: video/mp2t\r\n", file, from, Math.min(BYTES_PER_SECOND, size - from));
                return;
            }
        }
        answer(out, line, "404 Not Found", "", null, 0, 0);
    }

    /** Answers RTSP requests on one connection until PLAY has sent the file or the client leaves. */
    private void rtsp(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        String session = Long.toHexString(System.nanoTime());
        Map<String, String> request;
        while ((request = readRequest(in)) != null) {
            String[] line = request.get("").split(" ");
            String method = line[0];
            String url = line.length > 1 ? line[1] : "";
            Log.i(TAG, "rtsp " + method + " " + url);
            String head = "RTSP/1.0 200 OK\r\nCSeq: " + request.getOrDefault("cseq", "0") + "\r\n";
            if (!url.replaceFirst("^rtsp://[^/]*", "").startsWith(path)) {
                write(out, "RTSP/1.0 404 Not Found\r\nCSeq: " + request.getOrDefault("cseq", "0") + "\r\n\r\n");
            } else if (method.equals("OPTIONS")) {
                write(out, head + "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n\r\n");
            } else if (method.equals("DESCRIBE")) {
                String sdp = "v=0\r\no=- " + session + " 1 IN IP4 127.0.0.1\r\ns=" + file.getName()
                        + "\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\na=control:*\r\nm=video 0 RTP/AVP 96\r\n"
                        + "a=rtpmap:96 MP2P/90000\r\na=control:trackID=1\r\n";
                byte[] body = sdp.getBytes(StandardCharsets.UTF_8);
                write(out, head + "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\nContent-Length: " + body.length + "\r\n\r\n" + sdp);
            } else if (method.equals("SETUP")) {
                write(out, head + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: " + session + "\r\n\r\n");
            } else if (method.equals("PLAY")) {
                write(out, head + "Session: " + session + "\r\n\r\n");
                sendRtp(out);
                return;
            } else if (method.equals("TEARDOWN")) {
                write(out, head + "\r\n");
                return;
            } else {
                write(out, "RTSP/1.0 501 Not Implemented\r\nCSeq: " + request.getOrDefault("cseq", "0") + "\r\n\r\n");
            }
        }
    }

    /**
     * The file as RTP packets (payload type 96) in interleaved frames on channel 0, sent in real
     * time as a camera does: each packet when the recording reaches it.
     */
    private void sendRtp(OutputStream out) throws IOException {
        long start = System.nanoTime();
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            byte[] payload = new byte[RTP_PAYLOAD];
            int sequence = 0;
            for (int n; (n = input.read(payload)) > 0; sequence++) {
                long sent = input.getFilePointer() - n;
                long wait = (start + sent * 1_000_000_000L / BYTES_PER_SECOND - System.nanoTime()) / 1_000_000;
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                long time = sent * 90000 / BYTES_PER_SECOND;
                byte[] frame = new byte[4 + 12 + n];
                frame[0] = '$';
                frame[2] = (byte) ((12 + n) >> 8);
                frame[3] = (byte) (12 + n);
                frame[4] = (byte) 0x80;
                frame[5] = 96;
                frame[6] = (byte) (sequence >> 8);
                frame[7] = (byte) sequence;
                for (int i = 0; i < 4; i++) {
                    frame[8 + i] = (byte) (time >> (24 - 8 * i));
                    frame[12 + i] = (byte) (0x7A1C0000 >> (24 - 8 * i));
                }
                System.arraycopy(payload, 0, frame, 16, n);
                out.write(frame);
                out.flush();
            }
            out.flush();
        }
    }

    /** An HTTP answer whose body is length bytes of body (a byte[] or a File) from offset from. */
    private void answer(OutputStream out, String[] line, String status, String headers, Object body, long from, long length) throws IOException {
        Log.i(TAG, String.join(" ", line) + " -> " + status);
        write(out, "HTTP/1.1 " + status + "\r\nContent-Length: " + length + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n" + headers + "\r\n");
        if (line[0].equals("HEAD") || body == null) {
            return;
        }
        if (body instanceof byte[]) {
            out.write((byte[]) body, (int) from, (int) length);
        } else {
            try (RandomAccessFile input = new RandomAccessFile((File) body, "r")) {
                input.seek(from);
                byte[] buffer = new byte[8192];
                for (long left = length; left > 0; ) {
                    int n = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) break;
                    out.write(buffer, 0, n);
                    left -= n;
                }
            }
        }
        out.flush();
    }

    /** A request's line under "" and its headers by lower-case name; null when the client left. */
    private static Map<String, String> readRequest(InputStream in) throws IOException {
        String first = readLine(in);
        if (first == null) return null;
        Map<String, String> request = new HashMap<>();
        request.put("", first);
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) request.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        int length = Integer.parseInt(request.getOrDefault("content-length", "0"));
        for (int i = 0; i < length && in.read() >= 0; i++) {
        }
        return request;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return line.size() == 0 ? null : line.toString("UTF-8");
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
