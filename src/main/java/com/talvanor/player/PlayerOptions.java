/*
 * Holds every setting a player reads: render target, source url, decoding and sound flags, timing,
 * stream type, server address and transport, keys and the listener. Instances come only from
 * Builder, which writes into one object and returns it as is from build. After building,
 * setPlaySound and setSeekTime still change values, and players in the same package write
 * totalTime and useCacheFile directly, as LocalPlayer does. useCacheFile is a Boolean so that an
 * unset value can fall back to isPlayback.
 */
package com.talvanor.player;

import android.graphics.SurfaceTexture;

import com.talvanor.player.constants.TransportLayerProtocol;
import com.talvanor.player.interfaces.IPlayerListener;
import com.talvanor.player.model.SecurityContext;

import java.util.Arrays;

public class PlayerOptions {
    /**
     * surfaceTexture to render on
     */
    private SurfaceTexture surfaceTexture;

    /**
     * stream url or local file path
     */
    private String url;

    /**
     * player id, default is 1
     */
    private int playerId = 1;

    /**
     * whether decode hard,default is false
     */
    private boolean hardDecode;

    /**
     * whether play sound, default is false
     */
    private boolean playSound;

    /**
     * total play time, seconds
     */
    int totalTime;

    /**
     * start play seek time, seconds
     */
    private int seekTime;

    /**
     * private protocol type need the secret key
     */
    private byte[] secretKey;

    /**
     * use cache file, when not set it follows isPlayback
     */
    Boolean useCacheFile;

    /**
     * bufferSize，default is  8M
     */
    private int buffSize = 8 * 1024 * 1024;

    /**
     * video format
     */
    private int videoFormat;

    /**
     * whether sync group
     */
    private boolean syncGroup = false;

    /**
     * Default false, set only by Builder.setMultiTrack.
     */
    private boolean isMultiTrack;

    /**
     * used in the sync group
     */
    private int chanNo;

    /**
     * Default 0; HttpPlayer does not read it and takes the file size from the stream head instead.
     */
    private int fileSize;

    /**
     * stream type
     */
    private int streamType;

    /**
     * Also the fallback answer of isUseCacheFile while useCacheFile is unset.
     */
    private boolean isPlayback;

    private boolean isMultiTS;

    private boolean dataStatEnable;

    /**
     * server ip, default is 192.168.42.1
     */
    private String serverIp = "192.168.42.1";

    /**
     * server port, default is 7881
     */
    private int serverPort = 7881;

    /**
     * transport layer protocol, default is tcp
     */
    private TransportLayerProtocol transportLayerProtocol = TransportLayerProtocol.tcp;

    /**
     * security context
     */
    private SecurityContext securityContext;

    /**
     * Private so that only Builder creates instances; the field initializers give playerId 1, an
     * 8,388,608-byte buffer, the default server address and tcp.
     */
    private PlayerOptions() {
    }


    @Override
    public String toString() {
        // HatPlayer.startPlay logs this string at each start; array fields print element by
        // element through Arrays.toString.
        return "PlayerOptions{" + "surfaceTexture=" + surfaceTexture + ", url='" + url + '\'' + ", playerId=" + playerId + ", hardDecode=" + hardDecode + ", playSound=" + playSound + ", totalTime=" + totalTime + ", seekTime=" + seekTime + ", fileSize=" + fileSize + ", streamType=" + streamType + ", isPlayback=" + isPlayback + ", secretKey=" + Arrays.toString(secretKey) + ", useCacheFile=" + useCacheFile + ", buffSize=" + buffSize + ", playerListener=" + playerListener + ", videoFormat=" + videoFormat + ", syncGroup=" + syncGroup + ", chanNo=" + chanNo + ", isMultiTS=" + isMultiTS + ", dataStatEnable=" + dataStatEnable + ", isMultiTrack=" + isMultiTrack + ", serverIp='" + serverIp + '\'' + ", serverPort=" + serverPort + ", transportLayerProtocol=" + transportLayerProtocol + '}';
    }

    /**
     * Null is allowed; HatPlayer checks it before calling onPlayFail.
     */
    private IPlayerListener playerListener;

    public String getUrl() {
        return url;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public boolean isHardDecode() {
        return hardDecode;
    }

    public boolean isPlaySound() {
        return playSound;
    }

    /**
     * One of two setters usable after build; the other is setSeekTime.
     */
    public void setPlaySound(boolean playSound) {
        this.playSound = playSound;
    }

    /**
     * May differ from the Builder value once LocalPlayer fills it from the file time.
     */
    public int getTotalTime() {
        return totalTime;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getPlayerId() {
        return playerId;
    }

    public int getStreamType() {
        return streamType;
    }

    public boolean isPlayback() {
        return isPlayback;
    }

    public byte[] getSecretKey() {
        return secretKey;
    }

    /**
     * Unset falls back to isPlayback: a playback stream without setUseCacheFile gives true, a live
     * one false; an explicit value always wins.
     */
    public boolean isUseCacheFile() {
        if (null == useCacheFile) {
            return isPlayback;
        }
        return useCacheFile;
    }

    /**
     * HttpPlayer and HlsPlayer pass this size to openStream.
     */
    public int getBuffSize() {
        return buffSize;
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    public int getSeekTime() {
        return seekTime;
    }

    public boolean isSyncGroup() {
        return syncGroup;
    }

    /**
     * HttpPlayer seeks through the SDK offset lookup for MP4 and PS and by linear estimate for any
     * other value, including the default 0.
     */
    public int getVideoFormat() {
        return videoFormat;
    }

    public int getChanNo() {
        return chanNo;
    }

    public IPlayerListener getPlayerListener() {
        return playerListener;
    }

    public boolean isMultiTS() {
        return isMultiTS;
    }

    public boolean isDataStatEnable() {
        return dataStatEnable;
    }

    public TransportLayerProtocol getTransportLayerProtocol() {
        return transportLayerProtocol;
    }

    public void setSeekTime(int seekTime) {
        this.seekTime = seekTime;
    }


    public boolean isMultiTrack() {
        return isMultiTrack;
    }

    public SecurityContext getSecurityContext() {
        return securityContext;
    }

    /**
     * Every setter writes into the single instance made in the constructor and returns this;
     * values not set keep the field defaults.
     */
    public static class Builder {
        private PlayerOptions playerOptions;

        public Builder() {
            playerOptions = new PlayerOptions();
        }


        public Builder setSurfaceTexture(SurfaceTexture surfaceTexture) {
            playerOptions.surfaceTexture = surfaceTexture;
            return this;
        }

        /**
         * @param url stream url or local file path
         * @return Builder
         */
        public Builder setUrl(String url) {
            playerOptions.url = url;
            return this;
        }

        public Builder setHardDecode(boolean hardDecode) {
            playerOptions.hardDecode = hardDecode;
            return this;
        }

        public Builder setPlaySound(boolean playSound) {
            playerOptions.playSound = playSound;
            return this;
        }

        /**
         * Seconds; 0 lets LocalPlayer read the length from the file, and HttpPlayer divides by it
         * in its linear seek estimate.
         */
        public Builder setTotalTime(int totalTime) {
            playerOptions.totalTime = totalTime;
            return this;
        }

        public Builder setFileSize(int fileSize) {
            playerOptions.fileSize = fileSize;
            return this;
        }


        public Builder setPlayerId(int playerId) {
            playerOptions.playerId = playerId;
            return this;
        }

        /**
         * Must be one of the StreamType values HatPlayer.startPlay switches on; any other value
         * makes it report onPlayFail with -1.
         */
        public Builder setStreamType(int streamType) {
            playerOptions.streamType = streamType;
            return this;
        }

        public Builder setPlayback(boolean playback) {
            playerOptions.isPlayback = playback;
            return this;
        }

        /**
         * Stores the array reference, so later changes to the caller's array show up here.
         */
        public Builder setSecretKey(byte[] secretKey) {
            playerOptions.secretKey = secretKey;
            return this;
        }

        /**
         * Once called, the isPlayback fallback no longer applies, though LocalPlayer overrides it
         * with false.
         */
        public Builder setUseCacheFile(boolean useCacheFile) {
            playerOptions.useCacheFile = useCacheFile;
            return this;
        }

        /**
         * Default 8 MB; passed to openStream by the HTTP and HLS players.
         */
        public Builder setBuffSize(int buffSize) {
            playerOptions.buffSize = buffSize;
            return this;
        }

        public Builder setServerIp(String serverIp) {
            playerOptions.serverIp = serverIp;
            return this;
        }

        public Builder setServerPort(int serverPort) {
            playerOptions.serverPort = serverPort;
            return this;
        }


        public Builder setPlayerListener(IPlayerListener playerListener) {
            playerOptions.playerListener = playerListener;
            return this;
        }

        public Builder setSeekTime(int seekTime) {
            playerOptions.seekTime = seekTime;
            return this;
        }

        public Builder setVideoFormat(int videoFormat) {
            playerOptions.videoFormat = videoFormat;
            return this;
        }

        public Builder setSyncGroup(boolean syncGroup) {
            playerOptions.syncGroup = syncGroup;
            return this;
        }

        public Builder setChanNo(int chanNo) {
            playerOptions.chanNo = chanNo;
            return this;
        }

        public Builder setMultiTS(boolean multiTS) {
            playerOptions.isMultiTS = multiTS;
            return this;
        }

        public Builder setDataStatEnable(boolean dataStatEnable) {
            playerOptions.dataStatEnable = dataStatEnable;
            return this;
        }

        public Builder setTransportLayerProtocol(TransportLayerProtocol transportLayerProtocol) {
            playerOptions.transportLayerProtocol = transportLayerProtocol;
            return this;
        }

        public Builder setMultiTrack(boolean multiTrack) {
            playerOptions.isMultiTrack = multiTrack;
            return this;
        }

        public Builder setSecurityContext(SecurityContext securityContext) {
            playerOptions.securityContext = securityContext;
            return this;
        }

        /**
         * Returns the instance itself, not a copy: calling a setter afterwards changes the built
         * options, and building twice gives the same object.
         */
        public PlayerOptions build() {
            return playerOptions;
        }
    }

}
