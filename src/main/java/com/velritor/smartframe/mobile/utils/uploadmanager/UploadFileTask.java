/*
 * Uploads the files of one UploadListModel one at a time through the cloud-storage UploadManager,
 * keeping the local upload database and any observers of the upload-list content URI in step.
 * uploadFile() first fetches an upload token over HTTP. The private uploadFile(token) then sends
 * the head of uploadFileList; each success deletes that file's row and sends the next file with
 * the same token, until the list empties and the whole record is deleted. A failure either
 * retries, fetches a new token, or marks the record paused and reports failTask. Progress is
 * written into each file's row, and the isCancelled flag is polled by the uploader to stop a
 * transfer.
 */
package com.velritor.smartframe.mobile.utils.uploadmanager;

import android.content.Context;
import android.net.Uri;

import com.velritor.smartframe.mobile.FrameAplication;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.model.UploadFile;
import com.velritor.smartframe.mobile.model.UploadListModel;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.Zone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UploadFileTask {

    /**
     * Working queue of files still to send; index 0 is the file in flight, and it is removed only
     * after that file uploads successfully.
     */
    private List<UploadFile> uploadFileList = new ArrayList<>();
    private UploadListModel uploadListModel;
    private Callback mCallback;
    private Context mContext;
    private DbUtils dbUtils;
    /**
     * Written only by setIsCancelled and read by the upload's cancellation signal each time it is
     * polled.
     */
    private boolean isCancelled = false;

    public UploadFileTask(Context context, UploadListModel uploadListModel, Callback callback) {
        this.mContext = context;
        this.uploadListModel = uploadListModel;
        this.mCallback = callback;
        // Copies the model's entries into a separate list, so removing finished files does not
        // shrink the model's own list.
        this.uploadFileList.addAll(uploadListModel.getUploadFile());
        // Per-user database holding the UploadFile and UploadListModel rows that the callbacks
        // update and delete.
        dbUtils = DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig());
    }

    public void uploadFile() {
        getUpLoadToken();
    }

    /**
     * Calls startTask before every token request, so a 401 refresh from uploadCompleteFailed fires
     * startTask again for the same task. A server-reported failure or HTTP error ends the task
     * with failTask and is not retried.
     */
    private void getUpLoadToken() {
        mCallback.startTask();
        HttpUtils mHttpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        String url = "https://api.photoframe.example/api/InputFiles/GetUpLoadToken";
        mHttpUtils.send(HttpRequest.HttpMethod.GET, url, params, new HttpRequestCallBack<String>(FrameAplication.getContext(), String.class) {
            @Override
            public void updateSuccess(String uploadToken) {
                uploadFile(uploadToken);
            }

            @Override
            public void updateFaild(String status, String msg) {
                super.updateFaild(status, msg);
                mCallback.failTask(msg);
            }

            @Override
            public void updateHttpError(String errorMsg) {
                super.updateHttpError(errorMsg);
                mCallback.failTask(errorMsg);
            }
        });
    }


    /**
     * Sends uploadFileList.get(0) with the given token; the list must be non-empty, since get(0)
     * throws IndexOutOfBoundsException otherwise. It runs again for each following file and for
     * each retry, building a new UploadManager every time.
     */
    private void uploadFile(final String uploadToken) {
        // 256 KiB chunks (262144 bytes), a 20 MiB put threshold, 30-second connect and response
        // timeouts, and zone0.
        Configuration config = new Configuration.Builder()
                .chunkSize(256 * 1024)
                .putThreshhold(20 * 1024 * 1024)
                .connectTimeout(30)
                .responseTimeout(30)
                .zone(Zone.zone0)
                .build();
        UploadManager uploadManager = new UploadManager(config);
        /**
         * 上传文件
         */

        //第一个文件
        final UploadFile uploadFile = uploadFileList.get(0);
        //key作为参数的key，value作为参数的value
        Map<String, String> params = new HashMap<String, String>();
        // The x: parameters send the batch's metadata with every file; numeric fields become
        // strings by appending "".
        params.put("x:frameId", uploadListModel.getFrameId());
        params.put("x:shareId", uploadListModel.getShareId());
        params.put("x:remark", uploadListModel.getRemark());
        params.put("x:userId", uploadListModel.getUserId());
        params.put("x:positionInfo", uploadListModel.getPositionInfo());
        params.put("x:type", uploadListModel.getType() + "");
        params.put("x:longTime", uploadListModel.getLongTime() + "");
        params.put("x:fileName", uploadFile.getFileName());
        params.put("x:fileSize", uploadFile.getFileSize() + "");
        // "1" only when this file is the last one left, e.g. with three files queued the first two
        // go up with "0" and the third with "1".
        params.put("x:lasted", uploadFileList.size() == 1 ? "1" : "0");
        String key = uploadFile.getFileName();
        uploadManager.put(uploadFile.getFilePath(), key, uploadToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {
                        // Logs the response only when the callback arrives without a key.
                        if (key == null && info != null)
                            LogUtils.e("String key," + key + "+ ResponseInfo info," + info.toString());
                        if (info.isOK()) {
                            //某个文件上传成功
                            uploadFileList.remove(0);
                            try {
                                // Deletes this file's row, matched by share id and file name, and
                                // tells observers of the upload-list URI to refresh.
                                dbUtils.delete(UploadFile.class, WhereBuilder.b("shareId", "=", uploadListModel.getShareId()).and("fileName", "=", uploadFile.getFileName()));
                                mContext.getContentResolver().notifyChange(Uri.parse("content://com.velritor.smartframe.mobile/smartframe_mobile_upload/UploadListModel"), null);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            // With nothing left, the batch record is deleted by share id before
                            // finishTask is reported; otherwise the next file goes up with the
                            // same token.
                            if (uploadFileList.isEmpty()) {
                                try {
                                    dbUtils.delete(UploadListModel.class, WhereBuilder.b("shareId", "=", uploadListModel.getShareId()));
                                    mContext.getContentResolver().notifyChange(Uri.parse("content://com.velritor.smartframe.mobile/smartframe_mobile_upload/UploadListModel"), null);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                                //标记为上传完毕
                                mCallback.finishTask();
                            } else {
                                uploadFile(uploadToken);
                            }
                        } else {
                            //上传遇到错误，详细错误信息在info中
                            uploadCompleteFailed(uploadToken, info);
                        }
                    }
                }, new UploadOptions(params, null, false,
                new UpProgressHandler() {

                    @Override
                    public void progress(String key, double percen) {
                        try {
                            // Looks up the file's row on every progress callback and stores percen
                            // in it; the change notification is sent even when no row matches.
                            UploadFile uploadFileDb = dbUtils.findFirst(Selector.from(UploadFile.class)
                                    .where("fileName", "=", uploadFile.getFileName())
                                    .and("shareId", "=", uploadListModel.getShareId()));
                            if (uploadFileDb != null) {
                                uploadFileDb.setProgress(percen);
                                dbUtils.update(uploadFileDb);
                            }
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        mContext.getContentResolver().notifyChange(Uri.parse("content://com.velritor.smartframe.mobile/smartframe_mobile_upload/UploadListModel"), null);
                    }
                }, new UpCancellationSignal() {

            // Returning the field lets a later setIsCancelled(true) stop the transfer in progress.
            @Override
            public boolean isCancelled() {
                //如果返回true，上传停止
                return isCancelled;
            }
        }));

    }

    public UploadListModel getUploadListModel() {
        return uploadListModel;
    }

    public void setIsCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    /**
     * Chooses by status code: -1001 re-sends the same head file with the same token, 401 requests
     * a new token and restarts from the head file, and any other code stops the chain.
     */
    private void uploadCompleteFailed(String uploadToken, ResponseInfo info) {
        switch (info.statusCode) {
            case -1001:
                //超时等异常，直接再次尝试上传，不需要修改上传状态
                uploadFile(uploadToken);
                break;
            case 401:
                //token过期，需要从新下载token
                getUpLoadToken();
                break;
            default:
                //暂停上传任务，修改上传状态为暂停
                try {
                    // Sets the batch record's status to 1 and notifies observers before failTask
                    // gets the response text; if no record matches, only failTask runs.
                    UploadListModel uploadRecordDb = dbUtils.findFirst(Selector.from(UploadListModel.class).where("shareId", "=", uploadListModel.getShareId()));
                    if (uploadRecordDb != null) {
                        uploadRecordDb.setStatus(1);
                        dbUtils.update(uploadRecordDb);
                        mContext.getContentResolver().notifyChange(Uri.parse("content://com.velritor.smartframe.mobile/smartframe_mobile_upload/UploadListModel"), null);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
                mCallback.failTask(info.toString());
                break;
        }
    }
}
