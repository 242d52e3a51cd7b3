/*
 * Keeps device bitmaps in an in-memory LRU cache keyed by device id, with its size measured in
 * kilobytes against the app's memory class. displayImageView is the main entry: it tries the
 * cache, then decodes the file that FileUtil maps the id to, caches a successful decode, and falls
 * back to a placeholder resource when no file exists. One shared instance, built from the
 * application context, holds the cache, so entries that callers add, remove or evict change what
 * every later display sees.
 */
package com.telvario.india.gpstracker.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;

import java.io.File;

public class HImageLoader {

    private static final String TAG = "HImageLoader";
    private static HImageLoader instance;
    // 缓存类
    private HLruCache cache;

    private HImageLoader(Context context) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 表示每个应用的最大内存空间，单位是 M
        int memoryClass = activityManager.getMemoryClass();
        // 转化为 KB
        int maxMemory = memoryClass * 1024;
        // 将最大内存的 1/8 给缓存
        int currentCacheSize = maxMemory / 8;
        // Example: a memory class of 192 gives 196608 KB and a cache limit of 24576 KB; the unit
        // matches sizeOf, which also counts in KB.
        cache = new HLruCache(currentCacheSize);
    }

    public static HImageLoader getInstance() {
        if (instance == null) {
            instance = new HImageLoader(AppApplication.getInstance());
        }
        return instance;
    }

    public void evictAll(){
        cache.evictAll();
    }

    public Bitmap getBitmap(String deviceId) {
        return cache.get(deviceId);
    }

    public void addBitmap(String deviceId, Bitmap bitmap) {
        cache.put(deviceId, bitmap);
    }

    public void removeBitmap(String deviceId) {
        cache.remove(deviceId);
    }

    public void displayImageView(String deviceId, ImageView imageView) {
        Bitmap bitmap = getBitmap(deviceId);
        if (bitmap == null) {
            File file = FileUtil.getImageBySerialNumber(AppApplication.getInstance(), deviceId);
            if (file.exists()) {
                // On a cache miss the file is decoded again on each call; if decoding returns
                // null, nothing is cached and the view receives that null bitmap.
                bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    addBitmap(deviceId, bitmap);
                }
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.mipmap.ic_empty_head_portrait);
            }
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private class HLruCache extends LruCache<String, Bitmap> {

        /**
         * @param maxSize for caches that do not override {@link #sizeOf}, this is
         *                the maximum number of entries in the cache. For all other caches,
         *                this is the maximum sum of the sizes of the entries in this cache.
         */
        public HLruCache(int maxSize) {
            super(maxSize);
        }

        /**
         * An 800x600 ARGB_8888 bitmap is 1,920,000 bytes and counts as 1875 toward the limit.
         */
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // 以 KB 为单位计算
            return value.getByteCount() / 1024;
        }
    }
}
