/*
 * Static helpers around one SmartFrame folder on external storage: four cache folders under one
 * root, a PNG saver into the camera folder, Base64 reading of a whole file, and sampled thumbnail
 * decoding. They also cover a length check for a local copy and the size and clearing of all cache
 * folders, both done by walking each folder tree recursively.
 */
package com.velritor.smartframe.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.UUID;

/**
 * 文件工具与缓存目录 (each directory path ends with a separator)
 */
public class FileUtils {

    /**
     * Built once when the class loads, from the external storage path at that moment.
     */
    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SmartFrame/";
    /** 拍照/头像 */
    public static final String CAMERA_PIC = ROOT + "camera/";
    /** 分享的大图 */
    public static final String SHARE_PIC_BIG = ROOT + "picture/";
    /** 分享的语音 */
    public static final String SHARE_VOICE = ROOT + "voice/";
    /** 分享的视频 */
    public static final String SHARE_VIDEO = ROOT + "video/";

    private static final String[] CACHE_DIRS = {CAMERA_PIC, SHARE_PIC_BIG, SHARE_VOICE, SHARE_VIDEO};

    /** SD 卡是否可用 */
    public static boolean checkSDcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** 保存为 PNG, returns the file's path */
    public static String saveToLocalPNG(Bitmap bitmap) {
        // mkdirs creates any missing parent folders and its result is not checked; the path below
        // is returned whether or not the write succeeds.
        new File(CAMERA_PIC).mkdirs();
        String path = CAMERA_PIC + UUID.randomUUID().toString() + ".png";
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    /** 文件内容的 Base64 */
    public static String getString(File file) throws IOException {
        // The whole file is held in memory, and Base64.DEFAULT also inserts line breaks into the
        // output.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    /** 缩略图: decoded sampled down, then cropped to width x height */
    public static Bitmap getImageThumbnail(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Uses the smaller ratio so both sides stay at least the target: 4000x3000 into 200x200
        // gives min(20, 15) = 15. An unreadable file gives outWidth -1, so max keeps 1, and the
        // second decode returns null.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // extractThumbnail scales the image to cover width x height, then centre-crops it; the
        // recycle option frees the sampled bitmap once a new one is made.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /** 缓存大小, e.g. "3.2M" */
    public static String getAllcacheFolderSize() {
        long size = 0;
        for (String dir : CACHE_DIRS) {
            size += sizeOf(new File(dir));
        }
        DecimalFormat df = new DecimalFormat("0.0");
        // Units step at 1024: 3,355,443 bytes gives 3.2M, and under 1024 bytes prints a whole
        // number such as 512B; DecimalFormat follows the default locale, so the decimal mark may
        // be a comma.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "M";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "G";
    }

    /** 清空缓存目录 */
    public static void deleteAllCacheFiles() {
        for (String dir : CACHE_DIRS) {
            // Only the contents are removed and the folders stay; a missing folder lists as null
            // and is skipped.
            File[] files = new File(dir).listFiles();
            if (files != null) {
                for (File f : files) {
                    delete(f);
                }
            }
        }
    }

    /** 文件存在且大小与 size 相同 */
    public static boolean existsFile(File file, String size) {
        // size is compared as the decimal text of the byte length, so "1024" matches but "1024.0"
        // does not.
        return file.exists() && String.valueOf(file.length()).equals(size);
    }

    private static long sizeOf(File f) {
        File[] files = f.listFiles();
        // listFiles gives null for a plain or missing file, so its length is counted here, and a
        // missing path adds 0.
        if (files == null) {
            return f.length();
        }
        long size = 0;
        for (File child : files) {
            size += sizeOf(child);
        }
        return size;
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child);
            }
        }
        // Children go first because a folder must be empty before it can be deleted; a failed
        // delete is ignored.
        f.delete();
    }
}
