/*
 * Callbacks for a conversion's start, its progress value and its final success flag.
 */
package com.talvanor.transform;

public interface TransformListener {
    //开始转化
    void onStart();
    //转化过程
    void onProgress(int progress);
    //转化结果
    void onResult(boolean success);
}
