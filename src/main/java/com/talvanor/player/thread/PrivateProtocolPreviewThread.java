/*
 * Streams live data for one channel. sendStartData() writes a JSON or a 32-byte binary request.
 * handleReceiveData() then reads a 40-byte leading block, followed by repeated pairs of a
 * four-byte length and a 1400-byte body slot. The status field selects which part is being read,
 * and size counts the bytes still missing so that partial reads resume at nextReadPos. The leading
 * block goes to the listener with code 1, and each body with code 0 trimmed to its announced
 * length; read and total sizes are passed as 0.
 */
package com.talvanor.player.thread;

import com.talvanor.player.constants.StreamType;
import com.talvanor.player.utils.ParseUtils;
import com.talvanor.player.utils.PlayerLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateProtocolPreviewThread extends BasePrivateProtocolThread {
    private final String TAG = "PrivateProtocolPreviewThread";

    /**
     * Used only in the universal request; 1 unless setStreamType() is called before the request is
     * sent.
     */
    private int streamType = 1;  // 流类型
    /**
     * Sent only in the consumer JSON request.
     */
    private int chanNo; // 通道号

    private int streamPackType = 0; // 流包类型

    private final int STATUS_HIK_HEADER = 1;// 海康帧头数据为40字节
    private final int STATUS_LENGTH = 2;    // 帧头和标准包封装头长度为4字节
    private final int STATUS_BODY = 3;      // 数据内容

    private int status; // 当前解析处于哪一个步骤


    public PrivateProtocolPreviewThread(String host, int port, int protocolType,
                                        int chanNo) {
        super(host, port, protocolType);
        this.status = STATUS_HIK_HEADER;
        this.chanNo = chanNo;
    }

    @Override
    protected void handleReceiveData() throws IOException {
        // 当前开启数据大小
        int nextLength;
        // 最基本的byte数组
        byte[] rcvByte = new byte[1400];
        // 首次获取 包类型
        int size = 40;
        // One 1400-byte buffer serves every part, and callbacks get copies. nextReadPos plus size
        // always equals the current part's full length (40, 4 or 1400), so reads stay inside the
        // buffer.
        nextLength = 40;

        int readCount; // 每次接受的数据量
        int nextReadPos = 0; // 记录每次循环的数据进度

        // isStop is checked only between reads. A read already blocked ends through the socket
        // closing or the read timeout.
        while (true) {
            if (isStop) {
                break;
            }
            readCount = inputStream.read(rcvByte, nextReadPos, size);
            if (readCount <= 0) {
                break;
            }
            PlayerLog.debugOnly(TAG, "nextLength: " + nextLength + ", readCount: " + readCount
                    + ", " + ParseUtils.bytesToHexStringLog(rcvByte));
            switch (status) {
                // 由于海康科技传过来的数据是40为个byte一读，所以这里的40个byte需要单独处理
                case STATUS_HIK_HEADER :
                    PlayerLog.d(TAG, "STATUS_HIK_HEADER, nextLength: " + nextLength
                            + ", readCount: " + readCount
                            + ", position: " + nextReadPos);
                    // For example, reads of 30 and then 10 bytes leave size at 10 and then 0, and
                    // the second read lands at position 30.
                    size -= readCount;
                    if (size == 0) {
                        if (dataListener != null) {
                            // nextLength is still 40 here, so the whole leading block is passed
                            // on.
                            dataListener.onReceiveData(1,
                                    Arrays.copyOfRange(rcvByte, 0, nextLength),
                                    0, 0);
                        }
                        // 下次读取的还是4byte的 长度
                        status = STATUS_LENGTH;
                        size = 4;
                        nextReadPos = 0;
                    } else {
                        // 这40个byte还没有读取完，继续读取
                        nextReadPos += readCount;
                    }
                    break;
                case STATUS_LENGTH:
                    // size counts bytes still missing, as for the header, so the length is read
                    // once all 4 are in rcvByte from position 0.
                    size -= readCount;
                    if (size != 0) {
                        nextReadPos += readCount;
                        break;
                    }
                    // The four length bytes were collected from position 0, so they are parsed
                    // from there.
                    nextLength = ParseUtils.byteArrayToInt(rcvByte, 0);
                    // A length below zero or above the buffer size stops the loop, so copyOfRange
                    // below stays within rcvByte.
                    if (nextLength < 0 || nextLength > rcvByte.length) {
                        PlayerLog.e(TAG, "invalid body length: " + nextLength);
                        isStop = true;
                        break;
                    }
                    // The body is read as a full 1400-byte slot whatever the announced length, and
                    // the first nextLength bytes are passed on.
                    size = 1400;
                    status = STATUS_BODY;
                    nextReadPos = 0;
                    break;
                case STATUS_BODY:
                    size -= readCount;
                    if (size == 0) {
                        if (dataListener != null) {
                            dataListener.onReceiveData(0, Arrays.copyOfRange(rcvByte, 0, nextLength),
                                    0, 0);
                        }
                        status = STATUS_LENGTH;
                        size = 4;
                        nextReadPos = 0;
                    } else {
                        // 这1400个byte还没有读取完，继续读取
                        nextReadPos += readCount;
                    }
                    break;
            }
        }
        // Set whenever the loop ends without an exception, including after an invalid length.
        isSuccess = true;
    }

    @Override
    protected void sendStartData() {
        if (outputStream == null) {
            return;
        }
        switch (protocolType) {
            // One UTF-8 JSON object with no framing, carrying only the channel number.
            case StreamType.PRIVATE_CONSUMER :
                JSONObject object = new JSONObject();
                try {
                    object.put("msgId", 1100);
                    object.put("mainType", "stream");
                    object.put("paramName", "previewData");

                    JSONObject dataObject = new JSONObject();
                    dataObject.put("channel", chanNo);

                    object.put("paramData", dataObject);
                    PlayerLog.d(TAG, "sendStartData: " + object);
                    byte[] startData = object.toString().getBytes(StandardCharsets.UTF_8);
                    outputStream.write(startData);
                    outputStream.flush();
                } catch (JSONException e) {
                    e.printStackTrace();
                    PlayerLog.d(TAG, "sendStartData error: " + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    PlayerLog.d(TAG, "sendStartData error: " + e.getMessage());
                }
                break;
            // Carries stream pack type and stream type but no channel number.
            case StreamType.PRIVATE_UNIVERSAL :
                try {
                    // 装request head 为 32个byte
                    byte[] sendByte = new byte[32];
                    sendByte[0] = -86;
                    sendByte[1] = -69;
                    sendByte[2] = -70;
                    sendByte[3] = 11;
                    // 流包类型，实时流使用
                    ParseUtils.intToByteArrayByCopy(streamPackType, sendByte, 4);
                    // 流类型
                    ParseUtils.intToByteArrayByCopy(streamType, sendByte, 8);
                    // 保留字节
                    ParseUtils.intToByteArrayByCopy(0, sendByte, 12);
                    // 保留字节还有十六字节
                    PlayerLog.d(TAG, "write head: " + ParseUtils.bytesToHexStringLog(sendByte));
                    outputStream.write(sendByte);
                    outputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    PlayerLog.e(TAG, "IOException: " + e.getMessage());
                }
                break;
        }

    }

    @Override
    protected void sendStopData() {
        if (outputStream == null) {
            return;
        }
        switch (protocolType) {
            case StreamType.PRIVATE_CONSUMER:
                JSONObject stopObject = new JSONObject();
                try {
                    stopObject.put("msgId", 2);
                    byte[] stopData = stopObject.toString().getBytes(StandardCharsets.UTF_8);
                    outputStream.write(stopData);
                    outputStream.flush();
                    // Waits half a second before the base class closes the streams. After
                    // interrupt(), the write fails or the sleep throws at once because the
                    // interrupt flag is set, and either case is only logged.
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                    PlayerLog.d(TAG, "sendStopData error: " + e.getMessage());
                }
                break;
        }
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setStreamPackType(int streamPackType) {
        this.streamPackType = streamPackType;
    }
}
