package com.talvanor.map.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * @className ImageCacheUtil
 */
public class ImageCacheUtil {
    /**
     * Keyed by drawable resource id; the size limit is an entry count because sizeOf is not
     * overridden.
     */
    private static LruCache<Integer, Bitmap> imageCache;

    public static void init(Context context, int maxSize){
        imageCache = new LruCache<Integer, Bitmap>(maxSize){
            @Override
            protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // Evicted or replaced bitmaps are recycled, so a bitmap taken from the cache may
                // already be unusable later; getBitmap checks isRecycled for this reason.
                oldValue.recycle();
            }
        };
    }

    /**
     * 获取资源文件
     * @param context context
     * @param resId resId
     * @return Bitmap
     */
    public static Bitmap getBitmap(Context context, int resId){
        Bitmap bitmap = imageCache.get(resId);
        // Recycled entries are decoded again and replaced. When a key already exists, put recycles
        // the old bitmap through entryRemoved.
        if(bitmap == null || bitmap.isRecycled()){
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            // A resource that decodes to no bitmap is not cached, and null is returned.
            if (bitmap != null) {
                imageCache.put(resId, bitmap);
            }
            return bitmap;
        }
        return bitmap;
    }

    /**
     * 获取资源文件
     * @param context context
     * @param resId resId
     * @param options options
     * @return Bitmap
     */
    public static Bitmap getBitmap(Context context, int resId, BitmapFactory.Options options){
        // The cache is keyed by id only, so a bitmap decoded with different options is still
        // returned for the same id.
        Bitmap bitmap = imageCache.get(resId);
        if(bitmap == null || bitmap.isRecycled()){
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
            if (bitmap != null) {
                imageCache.put(resId, bitmap);
            }
            return bitmap;
        }
        return bitmap;
    }

    /**
     * 回收
     */
    public void recycle(){
        // Clears the whole cache; entryRemoved recycles each bitmap it drops.
        imageCache.evictAll();
    }

}
