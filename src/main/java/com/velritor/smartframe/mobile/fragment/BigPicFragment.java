/*
 * Shows one picture full screen in a zoomable PhotoView. If a local copy of the expected size
 * exists, the picture is loaded from it; otherwise the file is downloaded first. newInstance
 * stores the address, file name, expected size and download manager in fields, and onCreateView
 * reads them when it first builds the view. A waiting dialog covers the download, success loads
 * the file from the same target path, and a tap on the picture closes the hosting activity.
 */
package com.velritor.smartframe.mobile.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.utils.FileUtils;
import com.velritor.smartframe.mobile.utils.SDCardImageLoader;
import com.velritor.smartframe.mobile.utils.download.DownloadManager;
import com.velritor.smartframe.mobile.utils.download.DownloadService;
import com.velritor.smartframe.mobile.view.photoview.PhotoView;
import com.velritor.smartframe.mobile.view.photoview.PhotoViewAttacher;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;

public class BigPicFragment extends BaseFragment {

    private View rootView;

    private String url;
    private String fileName;
    private String fileSize;

    private SDCardImageLoader mLoad;
    private String target;

    @ViewInject(R.id.iv_bigpic)
    private PhotoView ivPic;
    private DownloadManager downloadManager;

    /**
     * The values go into fields, not an arguments Bundle, and must be set this way before
     * onCreateView runs.
     */
    public static BigPicFragment newInstance(Context context, String url, String picName, String fileSize) {
        BigPicFragment fragment = new BigPicFragment();
        fragment.url = url;
        fragment.downloadManager = DownloadService.getDownloadManager(context);
        fragment.fileName = picName;
        fragment.fileSize = fileSize;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // On a repeat call the earlier view is detached and returned, skipping the size check,
        // download and listener setup.
        if (rootView != null) {
            removeSelfFromParent(rootView);
        } else {
            rootView = inflate(R.layout.fragment_bigpic);
            ViewUtils.inject(this, rootView);

            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The loader is bounded by the screen size in pixels, for example 1080 by 1920 on such
            // a display.
            mLoad = new SDCardImageLoader(dm.widthPixels, dm.heightPixels);

            // The local path is the shared big-picture directory followed by the file name, and
            // the view is tagged with it.
            target = FileUtils.SHARE_PIC_BIG + fileName;
            ivPic.setTag(target);

            File targetFile = new File(target);
            // The stored file must have the expected size, so a partial download is fetched
            // again rather than shown.
            if (FileUtils.existsFile(targetFile, fileSize)) {
                mLoad.loadImage(1, target, ivPic);
            } else {
                showWaitingDialog();
                try {
                    // The download is named by the file name up to its first dot, so
                    // "photo.v2.jpg" is queued as "photo".
                    downloadManager.addNewDownload(url, fileName.substring(0, fileName.indexOf(".")),
                            target, true, false, new RequestCallBack<File>() {

                                // On success the image is read from the finished target file. On
                                // failure only the dialog is hidden, and the view stays empty.
                                @Override
                                public void onSuccess(ResponseInfo<File> responseInfo) {
                                    hideWaitingDialog();
                                    mLoad.loadImage(1, target,ivPic);
                                }

                                @Override
                                public void onFailure(HttpException error, String msg) {
                                    hideWaitingDialog();
                                }
                            });
                } catch (DbException e) {
                    // Adding the download can throw DbException, which is only logged.
                    LogUtils.e(e.getMessage(), e);
                }
            }

            // A tap anywhere on the picture finishes the activity instead of zooming.
            ivPic.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override public void onViewTap(View view, float x, float y) {
                    getActivity().finish();
                }
            });

        }
        return rootView;
    }
}
