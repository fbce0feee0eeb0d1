// Stand-in for the NPC stream client (org.hik.npc.NPCConvert, a native library, not served).
// NPCCreate takes a URL for a protocol (1 RTSP, 3 HLS, 4 HTTP); NPCOpenEx connects and asks for
// the stream, then fetches it on a thread of its own and hands it to the data callback: HTTP a head
// (type 4: status and total size, little-endian, in bytes 0-3 and 4-7) then the body from the
// given byte offset (Range) as type 1; HLS the playlist (type 9) then each segment's bytes; RTSP
// the DESCRIBE answer's SDP (type 0) then the RTP payloads that PLAY sends (type 1). At the end it
// sends message 2; when the peer closes early or fails mid-stream, message 1. TCP only; an HLS
// playlist is read once.
package org.hik.npc;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class NPCConvert {
    private static final String TAG = "NPC";
    private static final int TIMEOUT_MS = 5000;
    private static final int CHUNK = 8 * 1024;
    private static final NPCConvert INSTANCE = new NPCConvert();

    private final Map<Long, Client> clients = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);

    public static class NPC_PORT_INFO {
        public int uMode;
        public int uPort;
        public int uRange;
        public byte[] res;
    }

    private static final class Client {
        final long id;
        final URI uri;
        final int protocol;
        volatile NPCConvertCB.NPCMsgCB msgCB;
        Fetch fetch;

        Client(long id, URI uri, int protocol) {
            this.id = id;
            this.uri = uri;
            this.protocol = protocol;
        }
    }

    public static NPCConvert getInstance() {
        return INSTANCE;
    }

    /** An id for the URL, or -1 when the protocol can't take it. */
    public long NPCCreate(String url, int protocol) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            return -1;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        boolean fits = protocol == 1 ? scheme.equals("rtsp")
                : (protocol == 3 || protocol == 4) && (scheme.equals("http") || scheme.equals("https"));
        if (!fits || uri.getHost() == null) {
            return -1;
        }
        long id = nextId.getAndIncrement();
        clients.put(id, new Client(id, uri, protocol));
        return id;
    }

    /** Only TCP is fetched here, so a UDP transmit mode is refused. */
    public boolean NPCSetTransmitModeEx(long id, NPC_PORT_INFO info) {
        return false;
    }

    public boolean NPCSetMsgCB(long id, NPCConvertCB.NPCMsgCB cb) {
        Client client = clients.get(id);
        if (client == null) return false;
        client.msgCB = cb;
        return true;
    }

    /**
     * Connects and asks for the stream (false when that fails), then delivers it on a thread.
     * param is the byte offset for HTTP.
     */
    public boolean NPCOpenEx(long id, NPCConvertCB.NPCDataCB cb, long param) {
        Client client = clients.get(id);
        if (client == null || cb == null) return false;
        close(client);
        Fetch fetch = new Fetch(client, cb, param);
        try {
            fetch.connect();
        } catch (IOException e) {
            Log.w(TAG, "client " + id + ": can't open " + client.uri + ": " + e.getMessage());
            fetch.halt();
            return false;
        }
        synchronized (client) {
            client.fetch = fetch;
        }
        fetch.start();
        return true;
    }

    public boolean NPCClose(long id) {
        Client client = clients.get(id);
        if (client == null) return false;
        close(client);
        return true;
    }

    public boolean NPCDestroy(long id) {
        Client client = clients.remove(id);
        if (client == null) return false;
        close(client);
        return true;
    }

    private static void close(Client client) {
        Fetch fetch;
        synchronized (client) {
            fetch = client.fetch;
            client.fetch = null;
        }
        if (fetch != null) {
            fetch.halt();
            if (Thread.currentThread() != fetch) {
                try {
                    fetch.join(TIMEOUT_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** One opening of a client: its connection and the thread that reads it. */
    private static final class Fetch extends Thread {
        private final Client client;
        private final NPCConvertCB.NPCDataCB cb;
        private final long offset;
        private volatile boolean stopped;
        private final List<Closeable> open = new CopyOnWriteArrayList<>();
        private HttpURLConnection http;
        private byte[] playlist;
        private byte[] sdp;
        private Socket rtsp;
        private int cseq;

        Fetch(Client client, NPCConvertCB.NPCDataCB cb, long offset) {
            super("NPC-" + client.id);
            setDaemon(true);
            this.client = client;
            this.cb = cb;
            this.offset = offset;
        }

        void connect() throws IOException {
            if (client.protocol == 4) {
                http = get(client.uri.toURL(), offset);
            } else if (client.protocol == 3) {
                HttpURLConnection connection = get(client.uri.toURL(), 0);
                playlist = readAll(connection.getInputStream());
                if (!new String(playlist, StandardCharsets.UTF_8).startsWith("#EXTM3U")) {
                    throw new IOException("not an HLS playlist");
                }
            } else {
                connectRtsp();
            }
        }

        @Override
        public void run() {
            try {
                long[] counts = client.protocol == 4 ? runHttp() : client.protocol == 3 ? runHls() : runRtsp();
                // counts: bytes read and bytes expected (-1 when unknown)
                message(counts[1] >= 0 && counts[0] < counts[1] ? 1 : 2);
            } catch (IOException e) {
                if (!stopped) {
                    Log.w(TAG, "client " + client.id + ": " + e.getMessage());
                    message(1);
                }
            } finally {
                halt();
            }
        }

        private long[] runHttp() throws IOException {
            int status = http.getResponseCode();
            long length = http.getContentLengthLong();
            long total = length;
            String range = http.getHeaderField("Content-Range");
            if (status == 206 && range != null && range.contains("/")) {
                total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
            }
            byte[] head = new byte[8];
            putLittle(head, 0, status);
            putLittle(head, 4, (int) total);
            deliver(4, head, head.length);
            return new long[]{copy(http.getInputStream()), length};
        }

        private long[] runHls() throws IOException {
            deliver(9, playlist, playlist.length);
            for (String line : new String(playlist, StandardCharsets.UTF_8).split("\r?\n")) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                HttpURLConnection segment = get(client.uri.resolve(line).toURL(), 0);
                long length = segment.getContentLengthLong();
                long read = copy(segment.getInputStream());
                if (length >= 0 && read < length) {
                    return new long[]{read, length};
                }
            }
            return new long[]{0, -1};
        }

        private void connectRtsp() throws IOException {
            int port = client.uri.getPort() > 0 ? client.uri.getPort() : 554;
            rtsp = new Socket();
            open.add(rtsp);
            rtsp.connect(new InetSocketAddress(client.uri.getHost(), port), TIMEOUT_MS);
            rtsp.setSoTimeout(TIMEOUT_MS);
            String url = client.uri.toString();
            Map<String, String> describe = request("DESCRIBE", url, "Accept: application/sdp\r\n");
            sdp = describe.get("").getBytes(StandardCharsets.UTF_8);
            String control = null;
            for (String line : describe.get("").split("\r?\n")) {
                if (line.startsWith("a=control:") && !line.endsWith("*")) control = line.substring(10).trim();
            }
            String track = control == null ? url : control.startsWith("rtsp://") ? control : url + "/" + control;
            Map<String, String> setup = request("SETUP", track, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
            String session = setup.get("session");
            request("PLAY", url, session == null ? "" : "Session: " + session.split(";")[0] + "\r\n");
        }

        /** Sends an RTSP request and reads its answer: headers by lower-case name, the body under "". */
        private Map<String, String> request(String method, String url, String headers) throws IOException {
            OutputStream out = rtsp.getOutputStream();
            out.write((method + " " + url + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = rtsp.getInputStream();
            String status = readLine(in);
            Map<String, String> answer = new ConcurrentHashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) answer.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(answer.getOrDefault("content-length", "0"))];
            new DataInputStream(in).readFully(body);
            answer.put("", new String(body, StandardCharsets.UTF_8));
            if (!status.matches("RTSP/1\\.0 200.*")) {
                throw new IOException(method + " answered " + status);
            }
            return answer;
        }

        private long[] runRtsp() throws IOException {
            deliver(0, sdp, sdp.length);
            DataInputStream in = new DataInputStream(rtsp.getInputStream());
            rtsp.setSoTimeout(0);
            long read = 0;
            int first;
            while ((first = in.read()) >= 0) {
                if (first != '$') {
                    // An RTSP message from the server between the frames: read past it.
                    while (!readLine(in).isEmpty()) {
                    }
                    continue;
                }
                int channel = in.readUnsignedByte();
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                if (channel % 2 != 0 || frame.length < 12 || (frame[0] & 0xC0) != 0x80) continue;
                int header = 12 + 4 * (frame[0] & 0x0F);
                if (header > frame.length) continue;
                byte[] payload = java.util.Arrays.copyOfRange(frame, header, frame.length);
                read += payload.length;
                deliver(channel == 0 ? 1 : 2, payload, payload.length);
            }
            return new long[]{read, -1};
        }

        private HttpURLConnection get(URL url, long from) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            open.add(connection::disconnect);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (from > 0) connection.setRequestProperty("Range", "bytes=" + from + "-");
            int status = connection.getResponseCode();
            if (status != 200 && status != 206) {
                throw new IOException("GET " + url + " answered " + status);
            }
            return connection;
        }

        private long copy(InputStream in) throws IOException {
            byte[] buffer = new byte[CHUNK];
            long read = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                read += n;
                deliver(1, java.util.Arrays.copyOf(buffer, n), n);
            }
            return read;
        }

        private void deliver(int type, byte[] data, int len) throws IOException {
            synchronized (this) {
                if (stopped) throw new IOException("closed");
                cb.onNPCData(client.id, type, data, len);
            }
        }

        private void message(int type) {
            NPCConvertCB.NPCMsgCB msgCB = client.msgCB;
            if (!stopped && msgCB != null) {
                Log.i(TAG, "client " + client.id + ": " + (type == 2 ? "stream ended" : "stream closed early"));
                msgCB.onNPCMsg(client.id, type, null, 0);
            }
        }

        /** Stops delivering (a callback in progress finishes first) and closes the connection. */
        void halt() {
            stopped = true;
            for (Closeable closeable : open) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
            if (Thread.currentThread() != this) {
                synchronized (this) {
                    stopped = true;
                }
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[CHUNK];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) throw new IOException("connection closed");
                if (c != '\r') line.append((char) c);
            }
            return line.toString();
        }

        private static void putLittle(byte[] b, int off, int v) {
            b[off] = (byte) v;
            b[off + 1] = (byte) (v >> 8);
            b[off + 2] = (byte) (v >> 16);
            b[off + 3] = (byte) (v >> 24);
        }
    }
}
