/*
 * Runs one request-and-reply exchange over TCP on its own thread. run() connects, using TLS when
 * TLSUtil returns a socket, then calls sendStartData() and then handleReceiveData().
 * handleReceiveData() reads until the subclass sets isStop, the input ends or an exception
 * escapes. Subclasses share the streams and the isStop and isSuccess flags with this class.
 * Another thread ends the exchange through interrupt(), which sets isStop and closes the socket so
 * that a blocked read fails.
 */
package com.talvanor.player.thread;

import com.talvanor.player.interfaces.IPrivateDataListener;
import com.talvanor.player.model.SecurityContext;
import com.talvanor.player.utils.PlayerLog;
import com.talvanor.player.utils.TLSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * @description: 基于私有协议实现的线程。根据协议格式去创建需要的输出流数据，子类只需要去
 *               实现handleReceiveData()方法，解析输入流即可
 */
public abstract class BasePrivateProtocolThread extends Thread {
    private final String TAG = "BasePrivateProtocolThread";
    private String host;
    private int port;
    private Socket socket;
    /**
     * Read timeout in milliseconds. A value from setTimeOut() applies only if it is set before
     * run() reaches setSoTimeout.
     */
    private int timeout = 3000;

    private SecurityContext securityContext;

    protected int protocolType;
    protected IPrivateDataListener dataListener;

    protected InputStream inputStream;
    protected OutputStream outputStream;

    protected boolean isSuccess;
    /**
     * Set by interrupt() or by a subclass to end the receive loop. While it is true, run() does
     * not call onDownloadOver.
     */
    protected boolean isStop = false;


    public BasePrivateProtocolThread(String host, int port, int protocolType) {
        this.host = host;
        this.port = port;
        this.protocolType = protocolType;
    }

    @Override
    public void run() {
        // The thread has no Runnable target, so this call does nothing.
        super.run();
        PlayerLog.d(TAG, "connect " + host + " : " + port);
        try {
            PlayerLog.d(TAG, "try to connect...");

            socket = TLSUtil.getTLSSocket(securityContext, host, port);
            // A null result from TLSUtil selects a plain TCP connection to the same host and port.
            if (socket == null) {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port));
            } else {
                PlayerLog.d(TAG, "use tls socket...");
            }

            PlayerLog.d(TAG, "socket is connected: " + socket.isConnected());
            // False leaves Nagle's algorithm on, so small writes may be coalesced.
            socket.setTcpNoDelay(false);
            // 保持socket活动
            socket.setKeepAlive(true);
            // 读取超时时间
            socket.setSoTimeout(timeout);
            PlayerLog.d(TAG, "socket buffer: " +  socket.getReceiveBufferSize());
            Thread.sleep(500);
            // The start request is written before the input stream is fetched, and
            // handleReceiveData() needs both fields set.
            outputStream = socket.getOutputStream();
            sendStartData();
            inputStream = socket.getInputStream();
            handleReceiveData();
        } catch (Exception e) {
            e.printStackTrace();
            PlayerLog.e(TAG, "BasePrivateProtocolThread Exception: "
                    + e.getMessage());
        } finally {
            // The listener gets the outcome only while isStop is false, so a subclass that stops
            // its own loop, or a call to interrupt(), suppresses this call.
            if (dataListener != null && !isStop) {
                dataListener.onDownloadOver(isSuccess);
            }
            // Runs before the streams are closed, so a subclass can still write its stop message
            // over the connection.
            sendStopData();
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                PlayerLog.e(TAG, "BasePrivateProtocolThread IOException: "
                        + e.getMessage());
            }
            // Also called from interrupt() on another thread; it is synchronized, and the closed
            // check keeps a second close harmless.
            stopSocket();
        }

    }


    /**
     * 处理发送开始消息后接收到的数据
     */
    protected abstract void handleReceiveData() throws IOException;

    /**
     * 发送开始请求消息
     */
    protected abstract void sendStartData();

    /**
     * 发送结束请求消息
     */
    protected void sendStopData() {
    }

    private synchronized void stopSocket() {
        PlayerLog.d(TAG, "stopSocket.." + socket + ", close: " + (socket != null && socket.isClosed()));
        try {
            if (socket != null && !socket.isClosed()) {
                PlayerLog.d(TAG, "close socket...");
                socket.close();
                // Clearing the field makes any later call skip the close.
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            PlayerLog.e(TAG, "BasePrivateProtocolThread IOException: "
                    + e.getMessage());
        }
    }

    @Override
    public void interrupt() {
        // Set before the close so that, once the blocked read fails, the finally block in run()
        // already sees isStop and skips onDownloadOver.
        isStop = true;
        stopSocket();
        super.interrupt();
    }

    public void setTimeOut(int timeout) {
        this.timeout = timeout;
    }

    public void setDataListener(IPrivateDataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setSecurityContext(SecurityContext securityContext) {
        this.securityContext = securityContext;
    }
}
