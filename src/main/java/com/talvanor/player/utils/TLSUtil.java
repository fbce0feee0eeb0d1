/*
 * Opens a TLS client socket that signs in with a client certificate from a PKCS12 file. It checks
 * the server against either one CA certificate file or the system default trust store.
 * getTLSSocket builds key managers from the keystore, picks trust managers, and connects the
 * socket. It then limits the socket to TLS 1.3 and 1.2, requires host name checking, and completes
 * the handshake before returning. Any failure along the way returns null instead of an exception.
 */
package com.talvanor.player.utils;

import android.text.TextUtils;

import com.talvanor.player.model.SecurityContext;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TLSUtil {

    public static SSLSocket getTLSSocket(SecurityContext securityContext, String host, int port) {
        // A missing or invalid context returns null before any file is opened.
        if (securityContext == null || !securityContext.isValid()) {
            return null;
        }
        try {
            FileInputStream fis = new FileInputStream(securityContext.getP12Path());
            String password = securityContext.getPassword();
            KeyStore clientStore = KeyStore.getInstance("PKCS12");
            clientStore.load(fis, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password unlocks both the PKCS12 store and the private keys inside it.
            kmf.init(clientStore, password.toCharArray());
            TrustManagerFactory tmf = null;
            TrustManager[] trustManagers = null;
            // Only one of tmf and trustManagers is set, depending on this flag, and the
            // sslContext.init call below reads the same flag to choose between them.
            boolean caPathNull = TextUtils.isEmpty(securityContext.getCaPath());
            if (!caPathNull) {
                // 加载CA证书
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca = cf.generateCertificate(new FileInputStream(securityContext.getCaPath()));
                // 使用加载的CA证书生成一个新的TrustManagerFactory
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null gives an empty in-memory store that holds only the given CA,
                // so only servers whose chain ends at that CA are accepted.
                trustStore.load(null, null);
                trustStore.setCertificateEntry("server", ca);
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
            } else {
                //未配置CA证书时，使用系统默认的证书校验
                TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                defaultTmf.init((KeyStore) null);
                trustManagers = defaultTmf.getTrustManagers();
            }
            // 创建SSLContext对象
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider use its default source of randomness.
            sslContext.init(kmf.getKeyManagers(), !caPathNull ? tmf.getTrustManagers() : trustManagers, null);
            // createSocket with a host and port connects the TCP socket at once; the TLS handshake
            // waits until startHandshake.
            SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
            String[] supportedProtocols = socket.getSupportedProtocols();
            List<String> enableProtocols = new ArrayList<>();
            // Every other supported protocol stays disabled; if neither TLS 1.3 nor 1.2 is
            // supported, no protocol remains enabled.
            for (String protocol : supportedProtocols) {
                PlayerLog.d("TLS Util", "tls support protocol: " + protocol);
                //support TLS1.3 and TLS1.2
                if ("TLSv1.3".equals(protocol) || "TLSv1.2".equals(protocol)) {
                    enableProtocols.add(protocol);
                }
            }
            socket.setEnabledProtocols(enableProtocols.toArray(new String[0]));
            // The server's certificate must name the host connected to.
            SSLParameters sslParameters = socket.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(sslParameters);
            // Blocks until the handshake ends. A certificate, host name or protocol failure throws
            // here, and the method then returns null.
            socket.startHandshake();
            return socket;
        } catch (Exception e) {
            e.printStackTrace();
            PlayerLog.e("TLS Util", "IOException: " + e.getMessage());
            return null;
        }
    }
}
