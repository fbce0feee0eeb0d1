/*
 * Requests one recorded file and reassembles the reply, which arrives as a run of messages: a
 * four-byte head pattern, a return code, a body length, a total file size, then the body.
 * handleReceiveData() walks these parts with the status field as a state machine. Each four-byte
 * field is read whole into a small buffer, and each body goes into a buffer that grows toward the
 * announced length. Every complete body goes to the listener with the running readFileSize and
 * totalFileSize. The loop ends on code 99, an error code, a negative length, end of input, or when
 * readFileSize reaches totalFileSize, which is what marks success. The request is binary or JSON,
 * chosen by protocolType.
 */
package com.talvanor.player.thread;

import com.talvanor.player.constants.StreamType;
import com.talvanor.player.utils.ParseUtils;
import com.talvanor.player.utils.PlayerLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 用于发送私有协议，接收分包视频数据，并获取其中的关键信息 totalFileSize 视频文件的总大小 readFileSize
 *               已经读出的视频文件的总大小
 */

public class PrivateProtocolPlaybackThread extends BasePrivateProtocolThread {
    private final String TAG = "PrivateProtocolPlaybackThread";
    // 表示流结束的返回值
    private final static int FIX_STREAM_FINISH = 99;
    // 包体缓冲区的初始大小，随接收的数据逐步扩大
    private final static int BODY_BUFFER_SIZE = 64 * 1024;
    // 时长
    private int duration = -1;

    /**
     * Sent as two bytes at offset 134 of the universal request.
     */
    private int type;
    private int seek;
    private int seekType;
    private File outFile = null;
    private String filePath;
    /**
     * At -1 the channel byte of the universal request stays zero, because only positive values are
     * written.
     */
    private int chanNo = -1;
    private int status; // 当前解析处于哪一个步骤

    // 定义状态
    private final int STATUS_HEAD = 1; // 帧头
    private final int STATUS_RVAL = 2; // 返回值
    private final int STATUS_LENGTH = 3; // 包体的长度
    private final int STATUS_TOTAL_LENGTH = 4; // 内容的总长度
    private final int STATUS_BODY = 5; // 信息包的内容

    private int retVal = -1;  // 接受后的返回值
    private long totalFileSize = 0; // 视频文件总大小
    private long readFileSize = 0;  // 已读的视频文件总大小

    private FileOutputStream fileOutputStream;

    public PrivateProtocolPlaybackThread(String host, int port, String filePath, int seekType, int seek, int protocolType) {
        super(host, port, protocolType);
        this.status = STATUS_HEAD;
        this.filePath = filePath;
        this.seekType = seekType;
        this.seek = seek;
    }

    @Override
    protected void handleReceiveData() throws IOException {
        // A file copy is written only when outFile names an existing regular file. Otherwise
        // bodies go only to the listener.
        if (outFile != null && outFile.exists() && outFile.isFile()) {
            fileOutputStream = new FileOutputStream(outFile);
        }
        byte[] bodyData = null;

        int readCount = 0; // 每次接受到的数据
        // Holds one four-byte field while headers are parsed, and is swapped for the body array in
        // STATUS_BODY.
        byte[] headerRcvBuf = new byte[4];
        // 记录包体长度除去信息头描述，所需要的长度
        int maxReceive = 4, nextReadPos = 0, nextLength = 0;
        // maxReceive is the byte count still owed for the current item: 4 for a field, the
        // remaining body bytes in STATUS_BODY. nextReadPos is where the next read lands, and
        // nextLength is the announced body length.
        while (!isStop) {
            // A full body buffer doubles but never grows past nextLength. For example, with
            // nextLength 100000, a filled 65536-byte buffer becomes 100000 bytes. bodyData follows
            // the new array so the callback sees every byte.
            if (status == STATUS_BODY && nextReadPos == headerRcvBuf.length) {
                headerRcvBuf = Arrays.copyOf(headerRcvBuf,
                        (int) Math.min(nextLength, headerRcvBuf.length * 2L));
                bodyData = headerRcvBuf;
            }
            // A read asks for no more than the current item still owes, so it cannot take bytes of
            // the next message.
            readCount = inputStream.read(headerRcvBuf, nextReadPos,
                    Math.min(maxReceive, headerRcvBuf.length - nextReadPos));
            // The loop ends on end of stream, or on the zero-byte read that follows the last body.
            if (readCount <= 0) {
                break;
            }
            // A 4-byte field may arrive in parts: it is parsed once whole.
            if (status != STATUS_BODY) {
                nextReadPos += readCount;
                if (nextReadPos < headerRcvBuf.length) {
                    continue;
                }
                nextReadPos = 0;
            }
            // 处理接受数据
            switch (status) {
                case STATUS_HEAD: {
                    // 判断是否是帧头
                    if (checkWhetherHead(headerRcvBuf)) {
                        // Only a match advances the state. A mismatch drops these four bytes and
                        // tries the next four, so the head is not searched byte by byte.
                        status = STATUS_RVAL;
                        continue;
                    }
                }
                break;
                // Only the lowest eight bits of the parsed int are kept as the code.
                case STATUS_RVAL:
                    // 解析帧头之后的数据，解析出来返回值
                    retVal = ParseUtils.byteArrayToInt(headerRcvBuf, 0) & 0x0FF;
                    if (retVal != 0) {
                        PlayerLog.d(TAG, " STATUS_RVAL " + retVal);
                    }
                    // 流已结束，视为下载成功
                    if (retVal == FIX_STREAM_FINISH) {
                        // Setting isStop ends the loop, and it also keeps the base class from
                        // calling onDownloadOver.
                        isSuccess = true;
                        isStop = true;
                    } else if (retVal == 0 || retVal == 1) {
                        // Codes 0 and 1 both carry a body, but only code 0 bodies are added to
                        // readFileSize.
                        status = STATUS_LENGTH;
                    } else {
                        // Any other code ends the loop, and the listener receives the four raw
                        // code bytes in place of body data.
                        PlayerLog.d(TAG, " STATUS_RVAL " + retVal);
                        isStop = true;
                        if (dataListener != null) {
                            dataListener.onReceiveData(retVal, headerRcvBuf, readFileSize, totalFileSize);
                        }
                    }
                    break;
                case STATUS_LENGTH: {
                    // 计算接下来包体的长度
                    nextLength = ParseUtils.byteArrayToInt(headerRcvBuf, 0);
                    status = STATUS_TOTAL_LENGTH;
                }
                break;
                case STATUS_TOTAL_LENGTH: {
                    // A zero or negative total keeps the size from an earlier message, so the
                    // device needs to send it only once.
                    int totalSize = ParseUtils.byteArrayToInt(headerRcvBuf, 0);
                    // 如果读出来的数据大于 0 将文件总大小赋值
                    if (totalSize > 0) {
                        this.totalFileSize = totalSize;
                    }

                    // The break leaves only the switch, and the loop then ends through isStop.
                    if (nextLength < 0) {
                        PlayerLog.e(TAG, "invalid body length: " + nextLength);
                        isStop = true;
                        break;
                    }

                    // The buffer starts at no more than 64 KiB and is grown at the top of the loop
                    // as it fills.
                    bodyData = new byte[Math.min(nextLength, BODY_BUFFER_SIZE)];
                    // 接下来读取包体
                    maxReceive = nextLength;
                    headerRcvBuf = bodyData;
                    status = STATUS_BODY;

                    if (retVal == 0 &&
                            totalFileSize <= 0 &&
                            protocolType == StreamType.PRIVATE_CONSUMER) {
                        try {
                            // For protocol 5 without a total, the size is parsed from the name
                            // between the last underscore and the first dot after it, e.g.
                            // "a_1024.mp4" gives 1024; a failed parse leaves it at 0.
                            totalFileSize = Long.parseLong(filePath.substring(filePath.lastIndexOf("_") + 1,
                                    filePath.indexOf(".", filePath.lastIndexOf("_"))));
                        } catch (NumberFormatException | IndexOutOfBoundsException e) {
                            e.printStackTrace();
                            PlayerLog.e(TAG, "IOException: "
                                    + e.getMessage());
                        }
                        PlayerLog.d(TAG,
                                "get file size from file name, size: " + totalFileSize);
                    }

                }
                break;
                case STATUS_BODY:
                    // 下载完一部分文件
                    maxReceive -= readCount;
                    // maxReceive counts down the missing body bytes, and because reads are capped
                    // by it, the body ends exactly at zero.
                    if (maxReceive == 0) {
                        // 将下载的数据包回调给解码类去处理
                        if (dataListener != null) {
                            dataListener.onReceiveData(retVal, bodyData,
                                    readFileSize, totalFileSize);
                        }
                        // 将数据写入文件
                        if (fileOutputStream != null) {
                            fileOutputStream.write(bodyData);
                            fileOutputStream.flush();
                        }
                        if (retVal == 0) {
                            // 读取完的文件大小累加上读取的大小 bodyData.length
                            readFileSize += nextLength;
                            // nextLength equals bodyData.length here, since the buffer grows only
                            // up to nextLength.
                            if (readFileSize == totalFileSize) {
                                // status stays STATUS_BODY with maxReceive 0, so the next read
                                // asks for zero bytes and returns 0. That ends the loop, after
                                // which the size check below sets isSuccess.
                                continue;
                            }
                        }
                        // 将数据重新初始化，准备重新进行请求回调
                        headerRcvBuf = new byte[4];
                        // The header buffer is made new because the old array is the body the
                        // listener just received. maxReceive and nextReadPos return to
                        // single-field reading.
                        maxReceive = 4;
                        status = STATUS_HEAD;
                        nextReadPos = 0;
                    } else {
                        // For a partial body, the next read continues where this one stopped.
                        nextReadPos += readCount;
                    }
                    break;
            }
        }
        // Success also needs a non-zero total, so a stream that never announced a size never
        // counts as complete.
        if (readFileSize == totalFileSize && totalFileSize != 0) {
            isSuccess = true;
        }

        PlayerLog.d(TAG, "handleReceiveData over..., isStop: "
                + isStop + ", success: " + isSuccess + ", readFileSize: " + readFileSize
                + ", totalFileSize:" + totalFileSize);
    }


    @Override
    protected void sendStartData() {
        // With no path, no request is sent, yet handleReceiveData() still runs and waits for
        // input.
        if (outputStream == null || filePath == null) {
            return;
        }

        // Protocol types other than these two send no request.
        switch (protocolType) {
            case StreamType.PRIVATE_UNIVERSAL:
                sendStartDataByUniversal();
                break;
            case StreamType.PRIVATE_CONSUMER:
                sendStartDataByConsumer();
                break;
        }
    }

    @Override
    protected void sendStopData() {
        if (outputStream == null) {
            return;
        }

        // Only the consumer protocol sends a stop message.
        switch (protocolType) {
            case StreamType.PRIVATE_CONSUMER:
                JSONObject stopObject = new JSONObject();
                try {
                    stopObject.put("msgId", 2);
                    byte[] stopData = stopObject.toString().getBytes(StandardCharsets.UTF_8);
                    outputStream.write(stopData);
                    outputStream.flush();
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    PlayerLog.e(TAG, "IOException: " + e.getMessage());
                }
                break;
        }
    }

    /**
     * One JSON object, written as UTF-8 with no length prefix or terminator, with the file name
     * and seek nested in paramData.
     */
    private void sendStartDataByConsumer() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fileName", filePath);
            jsonObject.put("seek", seek);

            JSONObject paramObject = new JSONObject();
            paramObject.put("msgId", 1100);
            paramObject.put("mainType", "stream");
            paramObject.put("paramName", "videoData");
            paramObject.put("paramData", jsonObject);

            String str = paramObject.toString();
            byte[] data = str.getBytes(StandardCharsets.UTF_8);
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            PlayerLog.e(TAG, "IOException: " + e.getMessage());
        }
    }

    private void sendStartDataByUniversal() {
        try {
            // 用来发送的byte，长度144
            byte[] sendByte = new byte[144];
            // Four fixed bytes open the request. The fields follow at fixed offsets: seekType at
            // 4, seek at 8, the constant 1 at 12, and the path from 16.
            sendByte[0] = -86;
            sendByte[1] = -69;
            sendByte[2] = -71;
            sendByte[3] = 11;

            ParseUtils.intToByteArrayByCopy(seekType, sendByte, 4);
            ParseUtils.intToByteArrayByCopy(seek, sendByte, 8);
            ParseUtils.intToByteArrayByCopy(1, sendByte, 12);

            byte[] filePathBytes = filePath.getBytes();
            // The path is copied with the platform charset into its 117-byte field (16 to 132); a
            // longer path is cut there rather than run into the channel and type fields.
            System.arraycopy(filePathBytes, 0, sendByte, 16, Math.min(filePathBytes.length, 117));

            // Only the low eight bits of the channel number fit in byte 133.
            if (chanNo > 0) {
                sendByte[133] = (byte) chanNo;
            }
            ParseUtils.intTo2BytesAndCopy(type, sendByte, 134);
            // For a non-positive duration, bytes 136 to 143 stay zero.
            if (duration > 0) {
                ParseUtils.intToByteArrayByCopy(1, sendByte, 136);
                ParseUtils.intToByteArrayByCopy(duration, sendByte, 140);
            }
            PlayerLog.d(TAG, "write filePath: " + filePath + " chanNo: " + chanNo);
            PlayerLog.d(TAG, "write head: " + ParseUtils.bytesToHexStringLog(sendByte));
            outputStream.write(sendByte);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            PlayerLog.e(TAG, "IOException: " + e.getMessage());
        }
    }

    /**
     * The size announced by the device or parsed from the file name; 0 until one is known.
     */
    public long getTotalLength() {
        return totalFileSize;
    }

    private boolean checkWhetherHead(byte[] headerRcvBuf) {
        // Matches only a four-byte buffer equal to this fixed pattern.
        byte[] frameHead = new byte[]{-69, -86, 11, -71};
        if ((headerRcvBuf.length == frameHead.length)
                && Arrays.equals(frameHead, headerRcvBuf)) {
            return true;
        }
        return false;
    }

    public void setChanNo(int chanNo) {
        this.chanNo = chanNo;
    }

    /**
     * @param type 需要下载的文件类型
     */
    public void setType(int type) {
        this.type = type;
    }
}
