/*
 * Loads image files into ImageViews. A cache hit is set at once on the caller's thread; otherwise
 * a two-thread pool decodes the file at a reduced size, caches it and posts it to the main thread.
 * The cache key joins path and smallRate, so one file loaded at two rates is stored twice.
 */
package com.velritor.smartframe.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地图片加载: decodes on a worker thread, sampled down to the screen size, and keeps the
 * bitmaps in a memory cache; the workers and the cache are shared by every loader.
 */
public class SDCardImageLoader {

    private final int screenW;
    private final int screenH;
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Sized in bytes as one eighth of the heap limit; because sizeOf returns each bitmap's byte
     * count, eviction follows memory use rather than entry count.
     */
    private static final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public SDCardImageLoader(int screenW, int screenH) {
        this.screenW = screenW;
        this.screenH = screenH;
    }

    /**
     * The bitmap is set only while the view's tag is still filePath; smallRate shrinks it further.
     */
    public void loadImage(final int smallRate, final String filePath, final ImageView imageView) {
        final String key = filePath + "#" + smallRate;
        Bitmap cached = cache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                // Integer image-to-screen ratio on the larger side: a 4000x3000 file on a
                // 1080x1920 screen gives max(3, 1) = 3, and with smallRate 2 inSampleSize becomes
                // 6; Math.max(1, …) keeps a zero screen size from dividing by zero.
                int sample = Math.max(options.outWidth / Math.max(1, screenW), options.outHeight / Math.max(1, screenH));
                options.inSampleSize = Math.max(1, sample) * Math.max(1, smallRate);
                options.inJustDecodeBounds = false;
                final Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                // A file that cannot be decoded leaves the view unchanged and caches nothing, so
                // the next call tries again.
                if (bitmap == null) {
                    return;
                }
                cache.put(key, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been given another path while decoding ran; the tag
                        // check drops the stale bitmap, which still stays in the cache.
                        if (filePath.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
