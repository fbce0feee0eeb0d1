package com.hikvision.packagetransform;

/**
 * JNI bindings; both native libraries load when the class is first used, SystemTransform first.
 */
public class PackageTransform {

    static {
        // Load order follows this sequence; reordering may break symbol resolution if
        // PackageTransform depends on SystemTransform.
        System.loadLibrary("SystemTransform");
        System.loadLibrary("PackageTransform");
    }


    /**
     * 启动实时转流;
     * startRealTimeTransform 启动成功后，inputData 才可以成功将数据传入SDK
     *
     * @param streamType           设备类型
     * @param protocol             IPC协议
     * @param isGB28181            0为Onvif协议,1为28181协议
     * @param outputDataCallback   回调
     */
   public static native void startRealTimeTransform(int streamType, int protocol, int isGB28181, OutputDataCallback outputDataCallback);

    /**
     * 将数据传入SDK
     *
     * @param data       数据
     * @param dataSize   数据大小
     */
   public static native void inputData(byte[] data,int dataSize);

    /**
     * @param sourcePath  源文件路径
     * @param savePath    保存文件路径
     * @param scratchPath 临时文件路径
     * @param streamtype     stream type
     * @param protocol    protocol
     * @param isGB28181   0为Onvif协议,1为28181协议
     * @return 成功则返回true 失败则返回false
     */
    public static native boolean startTransform(String sourcePath, String savePath, String scratchPath ,int streamtype,int protocol,int isGB28181);


}
