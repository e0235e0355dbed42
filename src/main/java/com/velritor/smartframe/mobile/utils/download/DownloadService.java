package com.velritor.smartframe.mobile.utils.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 下载服务: holds the one DownloadManager and keeps the app running while files download.
 */
public class DownloadService extends Service {

    private static DownloadManager downloadManager;

    /** the manager, made and the service started on first use */
    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
            context.startService(new Intent(context, DownloadService.class));
        }
        return downloadManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
