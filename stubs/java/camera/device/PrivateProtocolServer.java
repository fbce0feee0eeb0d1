// Stand-in for the camera device's private protocol (the device itself isn't here): the camera
// device stand-in's own TCP port, plain or TLS, on 127.0.0.1, answering what
// PrivateProtocolPlaybackThread and PrivateProtocolPreviewThread send.
// Playback: a 144-byte request (type 4: AA BB B9 0B, seek BE at 8, file name from byte 16) or a
// JSON one (type 5: paramName videoData, paramData fileName and seek) is answered with frames
// BB AA 0B B9 | rval BE4 | length BE4 | total BE4 | body: one header frame (rval 1, the 40-byte
// media header), then the device's file from the byte the seek time gives as data frames (rval 0)
// whose lengths add up to the total; a file the device doesn't have gets rval 2.
// Live: a 32-byte request (type 4: AA BB BA 0B) or a JSON one (paramName previewData) is answered
// with the 40-byte header, then the file over and over in blocks of a 4-byte BE length and 1400
// bytes (the data, zero-padded), at the PlayM4 stand-in's nominal byte rate, until the client goes
// away.
// The 40-byte header holds start time, end time (seconds) and file size at bytes 24, 28 and 32,
// little-endian; the file's time is its size at that byte rate, starting when it was last modified;
// a seek time becomes a byte offset at that rate. At most MAX_CLIENTS connections at once; a
// request must come within 5 s. Each request is logged (tag CameraDevice).
package camera.device;

import android.util.Log;

import org.MediaPlayer.PlayM4.Player;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public final class PrivateProtocolServer implements Closeable {
    private static final String TAG = "CameraDevice";
    /** rval of a playback request for a file the device doesn't have. */
    private static final int NO_SUCH_FILE = 2;
    private static final int FINISH = 99;
    private static final int MAX_CLIENTS = 8;
    private static final int FRAME = 64 * 1024;
    private static final int BLOCK = 1400;
    private static final byte[] MAGIC = {(byte) 0xBB, (byte) 0xAA, 0x0B, (byte) 0xB9};

    private final File file;
    private final ServerSocket serverSocket;
    private final Semaphore slots = new Semaphore(MAX_CLIENTS);
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    /**
     * Serves file on 127.0.0.1:port (0 for a free port); with tls (see {@link #makeKeys}) every
     * connection is TLS and the client must show a certificate the CA signed.
     */
    public PrivateProtocolServer(File file, int port, SSLContext tls) throws IOException {
        this.file = file;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        if (tls == null) {
            serverSocket = new ServerSocket(port, MAX_CLIENTS, loopback);
        } else {
            serverSocket = tls.getServerSocketFactory().createServerSocket(port, MAX_CLIENTS, loopback);
            ((SSLServerSocket) serverSocket).setNeedClientAuth(true);
        }
        Thread acceptor = new Thread(this::accept, "private-protocol-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void accept() {
        while (!closed) {
            Socket client;
            try {
                client = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            if (!slots.tryAcquire()) {
                closeQuietly(client);
                continue;
            }
            clients.add(client);
            Thread thread = new Thread(() -> {
                try {
                    serve(client);
                } catch (IOException e) {
                    // the client went away or sent garbage: this connection ends
                } finally {
                    closeQuietly(client);
                    clients.remove(client);
                    slots.release();
                }
            }, "private-protocol-client");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void serve(Socket client) throws IOException {
        client.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        int first = in.read();
        if (first == '{') {
            JSONObject request = readJson(in);
            JSONObject param = request.optJSONObject("paramData");
            String name = request.optString("paramName");
            if (request.optInt("msgId") != 1100 || param == null) {
                return;
            }
            if (name.equals("videoData")) {
                playback(in, out, param.optString("fileName"), param.optInt("seek"), 5);
            } else if (name.equals("previewData")) {
                live(out, 5);
            }
        } else if (first == 0xAA) {
            byte[] magic = new byte[4];
            magic[0] = (byte) first;
            in.readFully(magic, 1, 3);
            if (magic[1] == (byte) 0xBB && magic[2] == (byte) 0xB9 && magic[3] == 0x0B) {
                byte[] request = new byte[144];
                in.readFully(request, 4, 140);
                int seek = ByteBuffer.wrap(request, 8, 4).getInt();
                int end = 16;
                while (end < 133 && request[end] != 0) {
                    end++;
                }
                playback(in, out, new String(request, 16, end - 16), seek, 4);
            } else if (magic[1] == (byte) 0xBB && magic[2] == (byte) 0xBA && magic[3] == 0x0B) {
                in.readFully(new byte[28]);
                live(out, 4);
            }
        }
    }

    /** One JSON object after its opening brace, read to its matching brace (at most 4 KiB). */
    private static JSONObject readJson(InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        text.write('{');
        int depth = 1;
        boolean inString = false;
        boolean escaped = false;
        while (depth > 0) {
            int b = in.read();
            if (b < 0 || text.size() > 4096) {
                throw new IOException("incomplete request");
            }
            text.write(b);
            if (escaped) {
                escaped = false;
            } else if (inString) {
                escaped = b == '\\';
                inString = b != '"';
            } else if (b == '"') {
                inString = true;
            } else if (b == '{') {
                depth++;
            } else if (b == '}') {
                depth--;
            }
        }
        try {
            return new JSONObject(text.toString(StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private void playback(InputStream in, OutputStream out, String name, int seek, int type) throws IOException {
        String wanted = name.substring(name.lastIndexOf('/') + 1);
        Log.i(TAG, "private (type " + type + "): playback of " + name + " from " + seek + " s");
        if (!wanted.equals(file.getName()) || !file.isFile()) {
            Log.i(TAG, "private: no file " + name);
            out.write(frameHead(NO_SUCH_FILE, 0, 0));
            out.flush();
            return;
        }
        long size = file.length();
        long offset = Math.min(size, Math.max(0, (long) seek * Player.BYTES_PER_SECOND));
        int total = (int) (size - offset);
        if (total == 0) {
            out.write(MAGIC);
            out.write(ByteBuffer.allocate(4).putInt(FINISH).array());
            out.flush();
            return;
        }
        out.write(concat(frameHead(1, 40, total), header()));
        try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
            source.seek(offset);
            byte[] body = new byte[FRAME];
            for (int sent = 0; sent < total && !closed; ) {
                int length = Math.min(FRAME, total - sent);
                source.readFully(body, 0, length);
                out.write(concat(frameHead(0, length, total), Arrays.copyOf(body, length)));
                sent += length;
            }
        }
        out.flush();
        // the client closes when it has it all (after its stop message, for type 5)
        try {
            while (in.read() >= 0) {
                // the stop message
            }
        } catch (SocketTimeoutException e) {
            // it didn't: close anyway
        }
    }

    private void live(OutputStream out, int type) throws IOException {
        Log.i(TAG, "private (type " + type + "): live");
        out.write(header());
        out.flush();
        long started = System.nanoTime();
        long sent = 0;
        byte[] block = new byte[4 + BLOCK];
        try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
            while (!closed) {
                if (source.getFilePointer() >= source.length()) {
                    source.seek(0); // the file again from its start
                }
                Arrays.fill(block, (byte) 0);
                int length = Math.max(0, source.read(block, 4, BLOCK));
                ByteBuffer.wrap(block).putInt(length);
                out.write(block);
                out.flush();
                sent += Math.max(length, 1);
                long wait = (started + sent * 1_000_000_000L / Player.BYTES_PER_SECOND - System.nanoTime()) / 1_000_000;
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /** The 40-byte media header: start and end time (seconds) and file size, little-endian. */
    private byte[] header() {
        long size = file.length();
        int start = (int) (file.lastModified() / 1000);
        ByteBuffer header = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(24, start);
        header.putInt(28, start + (int) (size / Player.BYTES_PER_SECOND));
        header.putInt(32, (int) size);
        return header.array();
    }

    private static byte[] frameHead(int rval, int length, int total) {
        return ByteBuffer.allocate(16).put(MAGIC).putInt(rval).putInt(length).putInt(total).array();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already gone
        }
    }

    /**
     * Makes the device's TLS keys with the JDK's APIs: a CA (written to dir/ca.pem), and the
     * server's (for 127.0.0.1) and the client's EC keys with certificates the CA signed; the
     * client's key goes to dir/client.p12 under password (for both the store and the key).
     * Returns the server's SSLContext, which trusts the CA only.
     */
    public static SSLContext makeKeys(File dir, String password) throws IOException {
        try {
            return makeKeysIn(dir, password);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static SSLContext makeKeysIn(File dir, String password) throws GeneralSecurityException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair ca = generator.generateKeyPair();
        X509Certificate caCert = certificate("device ca", ca.getPublic(), "device ca", ca.getPrivate(), true);
        KeyPair server = generator.generateKeyPair();
        KeyPair client = generator.generateKeyPair();
        char[] secret = password.toCharArray();
        KeyStore serverStore = KeyStore.getInstance("PKCS12");
        serverStore.load(null, null);
        serverStore.setKeyEntry("server", server.getPrivate(), secret, new Certificate[]{
                certificate("127.0.0.1", server.getPublic(), "device ca", ca.getPrivate(), false), caCert});
        KeyStore clientStore = KeyStore.getInstance("PKCS12");
        clientStore.load(null, null);
        clientStore.setKeyEntry("client", client.getPrivate(), secret, new Certificate[]{
                certificate("app", client.getPublic(), "device ca", ca.getPrivate(), false), caCert});
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "client.p12"))) {
            clientStore.store(out, secret);
        }
        try (OutputStream out = new FileOutputStream(new File(dir, "ca.pem"))) {
            out.write(("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(caCert.getEncoded())
                    + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(serverStore, secret);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", caCert);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** An X.509 v3 certificate (DER written here, signed with SHA256withECDSA), valid for 2 days. */
    private static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey signer,
                                               boolean ca) throws GeneralSecurityException {
        byte[] algorithm = der(0x30, new byte[]{0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02});
        long now = System.currentTimeMillis();
        byte[] tbs = der(0x30,
                der(0xA0, der(0x02, new byte[]{2})),
                der(0x02, BigInteger.valueOf(now).toByteArray()),
                algorithm,
                name(issuer),
                der(0x30, time(now - 3_600_000L), time(now + 2 * 86_400_000L)),
                name(subject),
                key.getEncoded(),
                ca ? der(0xA3, der(0x30, der(0x30, new byte[]{0x06, 0x03, 0x55, 0x1D, 0x13}, der(0x01, new byte[]{-1}),
                        der(0x04, der(0x30, der(0x01, new byte[]{-1}))))))
                        // the server's: 127.0.0.1 as its subject alternative name, where TLS clients
                        // look for the host they connect to
                        : subject.equals("127.0.0.1") ? der(0xA3, der(0x30, der(0x30, new byte[]{0x06, 0x03, 0x55, 0x1D, 0x11},
                        der(0x04, der(0x30, der(0x87, new byte[]{127, 0, 0, 1})))))) : new byte[0]);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(signer);
        signature.update(tbs);
        byte[] bits = concat(new byte[1], signature.sign());
        byte[] encoded = der(0x30, tbs, algorithm, der(0x03, bits));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    private static byte[] name(String commonName) {
        return der(0x30, der(0x31, der(0x30, new byte[]{0x06, 0x03, 0x55, 0x04, 0x03},
                der(0x0C, commonName.getBytes(StandardCharsets.UTF_8)))));
    }

    private static byte[] time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, format.format(new Date(millis)).getBytes(StandardCharsets.US_ASCII));
    }

    /** A DER value: tag, length, then the parts one after another. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            value.writeBytes(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = value.size();
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length);
        }
        out.writeBytes(value.toByteArray());
        return out.toByteArray();
    }
}
