/*
 * Helpers that create folders and files and write a byte array to a path. bytesToFile first calls
 * createNewFile, which makes any missing parent folders and replaces an existing file with an
 * empty one, then opens the stream. The boolean methods print or log failures through PlayerLog
 * and return false instead of throwing. bytesToFile returns nothing and only prints its errors.
 */
package com.talvanor.player.utils;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    private static final String TAG = "FileUtil";
    /**
     * create folder
     */
    public static boolean createFolder(String path) {
        if (TextUtils.isEmpty(path)) return false;
        File file = new File(path);
        if (!file.isDirectory()) {//传入传出的是文件，抽出所在文件夹路径
            // isDirectory is false for a path that does not exist yet, so a missing "/a/b/c" is
            // treated as a file and only "/a/b" is created.
            path = file.getParentFile().getAbsolutePath();
        }
        if (TextUtils.isEmpty(path)) return false;
        file = new File(path);
        if (!file.exists()) {
            return file.mkdirs();//创建多个文件夹
        }
        return true;
    }

    /**
     * delete file
     */
    public static boolean deleteFile(File file) {
        // Returns false both for null and for a file that is not there, so false does not always
        // mean a delete failed.
        if (file == null) return false;
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Replaces an existing file with a new empty one but creates no parent folders; if the parent
     * is missing, createNewFile throws, the error is printed, and false is returned.
     */
    public static boolean createFile(File file) {
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            if (!file.delete()) {
                return false;
            }
        }

        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean createNewFile(String filePath) {
        try {
            File file = new File(filePath);
            File parentFile = new File(file.getParent());
            if (!parentFile.exists()) {
                boolean mkdirs = parentFile.mkdirs();
                if (!mkdirs) {
                    PlayerLog.e(TAG, "mkdirs() return false " + parentFile.getPath());
                    return false;
                }
            }

            //防止重名文件导致无法创建文件
            if (file.exists()) {
                boolean isDeleted = deleteFile(file);
                if (!isDeleted) {
                    PlayerLog.e(TAG, "deleteFile return false " + filePath);
                    return false;
                }
            }

            if (!file.exists()) {
                boolean createNewFile = file.createNewFile();
                if (!createNewFile) {
                    PlayerLog.e(TAG, "createNewFile() return false " + filePath);
                    return false;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Reached only when the parent folder exists and an empty file now sits at filePath.
        return true;
    }

    public static void bytesToFile(byte[] data, String path) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // 创建文件输出流对象
            createNewFile(path);
            // The result of createNewFile is ignored; if it failed, opening the stream still runs,
            // and any error it throws is printed by the catch.
            fos = new FileOutputStream(path);
            // 创建缓冲输出流对象，该输出流的功能是建立缓冲区，而不是直接将字节数组的数据写入到文件中
            bos = new BufferedOutputStream(fos);
            // 将字节数组data中的数据全部写入到缓存区中
            bos.write(data);
        } catch (Exception e) {
            // A null data array throws inside write and is only printed, leaving the empty file
            // that createNewFile made.
            e.printStackTrace();
        } finally {
            // bos is closed first because closing it flushes its buffer into fos; closing fos
            // first would lose buffered bytes. Closing fos again afterwards does nothing more.
            if (bos != null) {
                try {
                    bos.close();// 输出完成后关闭该输出流，释放所占用的一切资源
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            if (fos != null) {
                try {
                    fos.close();// 输出完成后关闭该输出流，释放所占用的一切资源
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
    }
}
