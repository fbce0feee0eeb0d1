/*
 * Static file helpers built on java.io.File for creating folders, deleting files and creating
 * empty files that replace an existing one. createNewFile(String) makes any missing parent
 * folders, removes an existing file through deleteFile, then creates it, and logs each failed step
 * through TransformLog. bytesToFile calls it before writing bytes. No state is kept between calls.
 */
package com.talvanor.transform;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件处理
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * 创建文件夹,如果路径不是文件夹则创建其父文件夹,已存在时直接返回
     *
     * @param dirPath 文件夹路径
     * @return 是否创建成功
     */
    public static boolean createFolder(String dirPath) {
        if (TextUtils.isEmpty(dirPath)) {
            return false;
        }
        String folderPath;
        File folder = new File(dirPath);
        // Only a directory that already exists counts as a folder; any other path, including a
        // folder not yet made, is replaced by its parent, so "/a/b/c.mp4" and "/a/b/new" both lead
        // to "/a/b".
        if (!folder.isDirectory()) {
            folderPath = folder.getParentFile().getAbsolutePath();
        } else {
            folderPath = dirPath;
        }
        if (TextUtils.isEmpty(folderPath)) {
            return false;
        }
        File dir = new File(folderPath);
        // An existing folder returns true here, because mkdirs would return false for it.
        if (dir.exists()) {
            //已存在
            return true;
        }
        return dir.mkdirs();
    }

    /**
     * 删除文件
     *
     * @return 是否删除成功
     */
    public static boolean deleteFile(File file) {
        if (file == null) return false;
        if (file.exists()) {
            return file.delete();
        }
        // A missing file reports false, the same as a failed delete.
        return false;
    }

    /**
     * 创建文件,如果文件已存在，删除重新创建
     * @param path 文件路径
     * @return 是否创建成功
     */
    public static boolean createFile(File path) {
        if (path == null) {
            return false;
        }
        // The old file is removed before creation; if delete fails, for example on a non-empty
        // directory, nothing is created and false is returned.
        if (path.exists()) {
            if (!path.delete()) {
                return false;
            }
        }
        try {
            return path.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 创建文件
     *
     * @param path 文件路径
     * @return 是否创建成功
     */
    public static boolean createNewFile(String path) {
        try {
            File file = new File(path);
            // The parent is taken from the path so that missing folders are made with mkdirs
            // before the file itself.
            File fileDir = new File(file.getParent());
            if (!fileDir.exists()) {
                if (!fileDir.mkdirs()) {
                    TransformLog.e(TAG, "mkdirs() return false " + fileDir.getPath());
                    return false;
                }
            }
            if (file.exists()) {
                if (!deleteFile(file)) {
                    TransformLog.e(TAG, "deleteFile return false " + path);
                    return false;
                }
            }
            boolean ret = true;
            if (!file.exists()) {
                ret = file.createNewFile();
                if (!ret) {
                    TransformLog.e(TAG, "createNewFile() return false " + path);
                }
            }
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 根据数据创建文件
     *
     * @param data     文件内容
     * @param filePath 文件路径
     */
    public static void bytesToFile(byte[] data, String filePath) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            // The boolean result is not used; the FileOutputStream below opens the path on its
            // own, and any failure there is caught and only printed.
            createNewFile(filePath);
            fos = new FileOutputStream(filePath);
            bos = new BufferedOutputStream(fos);
            bos.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the buffered stream flushes pending bytes into fos and closes it, so fos is
            // closed a second time below.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
