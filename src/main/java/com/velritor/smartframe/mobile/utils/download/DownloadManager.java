package com.velritor.smartframe.mobile.utils.download;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * 下载管理: fetches a file to its target path through xUtils; the callback gets the saved file.
 * Obtained from DownloadService.getDownloadManager.
 */
public class DownloadManager {

    /**
     * Package-private, so it is made only through DownloadService, which keeps one instance.
     */
    DownloadManager() {
    }

    /**
     * fileName is not used. Downloads are not recorded, so DbException is declared
     * for the callers but not thrown.
     */
    public void addNewDownload(String url, String fileName, String target, boolean autoResume,
                               boolean autoRename, RequestCallBack<File> callback) throws DbException {
        // Each call gets its own HttpUtils, and the callback receives the saved File.
        new HttpUtils().download(url, target, autoResume, autoRename, callback);
    }
}
