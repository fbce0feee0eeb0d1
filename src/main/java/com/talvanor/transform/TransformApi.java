/*
 * Converts a stream file to MP4 through the native PackageTransform.startTransform call.
 * transferPsFile2Mp4 prepares a scratch file next to the source and an empty destination, runs the
 * conversion, then removes the scratch file; transferMp4 forwards to it with HeaderType.HIK.
 */
package com.talvanor.transform;

import com.hikvision.packagetransform.PackageTransform;

import java.io.File;

public class TransformApi {

    private static final String TAG = "TransformApi";

    /**
     * ps转成mp4
     *
     * @param sourcePath 源文件路径
     * @param savePath   保存文件路径
     * @return 转换结果
     */
    public static boolean transferMp4(String sourcePath, String savePath) {
        return transferPsFile2Mp4(sourcePath, savePath, TransformConstants.HeaderType.HIK);
    }

    /**
     * 裸流转成mp4
     *
     * @param source     源文件
     * @param savePath   保存文件路径
     * @param headerType 头文件类型
     * @return 转换结果
     */
    public static boolean transferPsFile2Mp4(String source, String savePath, @TransformConstants.HeaderType int headerType) {
        TransformLog.d(TAG, "transferPsFile2Mp4, sourcePath: " + source + ", savePath: " + savePath);

        // For the source "/sdcard/a.ps" the scratch file is "/sdcard/a.ps.tmp".
        File scratchFile = new File(source + ".tmp");

        File dstFile = new File(savePath);
        File sourceFile = new File(source);

        boolean ret = FileUtil.createFile(scratchFile);
        // Because of the &&, the destination is only touched once the scratch file exists;
        // createFile wipes any file already at savePath.
        ret = ret && FileUtil.createFile(dstFile);
        if (!ret) {
            TransformLog.d(TAG, "create file fail..");
            return ret;
        }

        ret = PackageTransform.startTransform(sourceFile.getAbsolutePath(), dstFile.getAbsolutePath(),
                scratchFile.getAbsolutePath(), headerType, 11,
                0);
        // The scratch file is deleted whether the conversion succeeded or failed.
        FileUtil.deleteFile(scratchFile);
        return ret;
    }
}
