// Stand-in for xUtils 2 com.lidroid.xutils.BitmapUtils: shows an image from a local path or an http(s) URL
// in a view, decoded off the main thread and kept in a memory cache.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each display call stores a new token for its view in a weak map, then either shows at once the
 * bitmap cached under the key (or the failed image when the uri is empty), or shows the loading
 * image and decodes the file or http(s) URL on one of three daemon threads. The result is cached
 * by key, and back on the main thread the call shows it, or the failed image, only if that view's
 * token is still this call's.
 */
public class BitmapUtils {

    private static final LruCache<String, Bitmap> MEMORY_CACHE =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "BitmapUtils");
        thread.setDaemon(true);
        return thread;
    });
    // The latest request of each view (main thread only): a recycled view shows only its last display().
    private static final Map<View, Object> REQUESTS = new WeakHashMap<>();

    private final Context context;
    private int loadingImage;
    private int loadFailedImage;
    private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    private boolean memoryCacheEnabled = true;

    public BitmapUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public BitmapUtils configDefaultLoadingImage(int resId) {
        loadingImage = resId;
        return this;
    }

    public BitmapUtils configDefaultLoadFailedImage(int resId) {
        loadFailedImage = resId;
        return this;
    }

    public BitmapUtils configDefaultBitmapConfig(Bitmap.Config config) {
        bitmapConfig = config;
        return this;
    }

    public BitmapUtils configMemoryCacheEnabled(boolean enabled) {
        memoryCacheEnabled = enabled;
        return this;
    }

    /** Images are kept in memory only. */
    public BitmapUtils configDiskCacheEnabled(boolean enabled) {
        return this;
    }

    public <T extends View> void display(T container, String uri) {
        display(container, uri, uri);
    }

    /** Loads uri and caches the image under key (a stable key for a URL whose query changes). */
    public <T extends View> void display(final T container, final String uri, final String key) {
        final Object request = new Object();
        REQUESTS.put(container, request);
        final int failed = loadFailedImage;
        Bitmap cached = TextUtils.isEmpty(key) ? null : MEMORY_CACHE.get(key);
        if (cached != null || TextUtils.isEmpty(uri)) {
            show(container, cached, failed);
            return;
        }
        if (loadingImage != 0) {
            show(container, null, loadingImage);
        }
        final Bitmap.Config config = bitmapConfig;
        final boolean cache = memoryCacheEnabled;
        EXECUTOR.execute(() -> {
            final Bitmap bitmap = decode(uri, config);
            if (bitmap != null && cache && !TextUtils.isEmpty(key)) {
                MEMORY_CACHE.put(key, bitmap);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (REQUESTS.get(container) == request) {
                    REQUESTS.remove(container);
                    show(container, bitmap, failed);
                }
            });
        });
    }

    // The bitmap, or null when it cannot be read.
    private static Bitmap decode(String uri, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            return BitmapFactory.decodeFile(uri, options);
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // Shows the bitmap, or else the image resId (when not 0).
    private void show(View view, Bitmap bitmap, int resId) {
        if (view instanceof ImageView) {
            if (bitmap != null) {
                ((ImageView) view).setImageBitmap(bitmap);
            } else if (resId != 0) {
                ((ImageView) view).setImageResource(resId);
            }
        } else if (bitmap != null) {
            view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        } else if (resId != 0) {
            view.setBackgroundResource(resId);
        }
    }
}
