package com.talvanor.player.model;

import android.text.TextUtils;

/**
 * TLS settings for the private protocol, filled by VideoPlayer from the play options. TLSUtil
 * reads the PKCS#12 path, its password and the optional CA path; keyPath and certPath are kept
 * but not read.
 */
public class SecurityContext {
    /**
     * Optional; isValid does not look at it.
     */
    private String caPath;
    private String p12Path;
    private String keyPath;
    private String certPath;
    /**
     * Null means unset. An empty string is still a password for isValid.
     */
    private String password;

    public String getCaPath() {
        return caPath;
    }

    public void setCaPath(String caPath) {
        this.caPath = caPath;
    }

    public String getP12Path() {
        return p12Path;
    }

    public void setP12Path(String p12Path) {
        this.p12Path = p12Path;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public void setKeyPath(String keyPath) {
        this.keyPath = keyPath;
    }

    public String getCertPath() {
        return certPath;
    }

    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * True when TLSUtil has what it needs: a PKCS#12 path and its password. The CA path is
     * optional.
     */
    public boolean isValid() {
        // Only null fails the password check, while an empty p12Path fails too: ("x.p12", "") is
        // valid, ("", "pw") is not.
        return !TextUtils.isEmpty(p12Path) && password != null;
    }
}
