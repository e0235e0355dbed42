package com.velritor.smartframe.mobile.utils.download;

import android.content.Context;

/**
 * 下载服务: holds the one DownloadManager.
 */
public class DownloadService {

    private static DownloadManager downloadManager;

    /** the manager, made on first use */
    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }
        return downloadManager;
    }
}
