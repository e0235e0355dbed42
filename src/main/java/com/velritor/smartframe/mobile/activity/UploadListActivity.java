/*
 * Lists the uploads still pending, meaning records whose status is not 2, each with its unfinished
 * files, read from the user's database. The list loads once on a background task. It reloads
 * whenever a content observer on the upload-list URI fires, through a main-thread handler that
 * closes the screen when the count it receives is zero. Tapping a row opens a confirm dialog.
 * Confirming posts a delete request and, on success, cancels the record's upload tasks, deletes
 * its rows, notifies the URI and drops the row. The observer is unregistered by the top-bar back
 * button, the Back key or onDestroy, whichever runs first.
 */
package com.velritor.smartframe.mobile.activity;

import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.adapter.UploadListAdapter;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.model.UploadFile;
import com.velritor.smartframe.mobile.model.UploadListModel;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileManager;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileObserver;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileTask;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 待上传列表界面
 */
@ContentView(R.layout.activity_upload_list)
public class UploadListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @ViewInject(R.id.lv_upload_list)
    private ListView lvUploadList;
    @ViewInject(R.id.topbar_title_tv)
    private TextView topbarTitle;
    private UploadListAdapter adapter;

    /**
     * Created once in initview and shared with the adapter, so it is only cleared and refilled,
     * each time followed by notifyDataSetChanged.
     */
    private List<UploadListModel> uploadRecordList;

    private DbUtils dbUtils;

    /**
     * Non-null only while registered; each teardown path sets it to null so the others skip
     * unregistering.
     */
    private UploadFileObserver uploadFileObserver;

    /**
     * Created on the main thread, so the list and adapter are only touched there.
     */
    private Handler uploadFileHandler = new Handler() {
        public void handleMessage(Message msg) {

            // arg1 is read as the number of uploads left. Zero empties the list and closes the
            // screen; any other value reloads the list from the database on this thread.
            int uploadCount = msg.arg1;
            uploadRecordList.clear();
            if (uploadCount != 0) {
                uploadRecordList.addAll(queryUploadFromDb());
            }
            adapter.notifyDataSetChanged();
            if (uploadCount == 0) {
                finish();
            }

        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before initview, because the load task and the handler query through it.
        dbUtils = DbUtils.create(GlobalConfig.getInstance()
                .getUserDaoConfig());

        initview();

    }

    private void initview() {
        topbarTitle.setText(R.string.upload_list_title);
        // topbarLeftImg comes from the base activity; the observer is detached before the screen
        // closes.
        topbarLeftImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uploadFileObserver != null) {
                    uploadFileObserver.clearHanlder();
                    getContentResolver().unregisterContentObserver(uploadFileObserver);
                    uploadFileObserver = null;
                }
                finish();
            }
        });
        uploadRecordList = new ArrayList<UploadListModel>();
        adapter = new UploadListAdapter(UploadListActivity.this, uploadRecordList);
        lvUploadList.setAdapter(adapter);
        // Runs the database read off the main thread; the list stays empty until it returns.
        new LoadUploadListTask().execute();
        lvUploadList.setOnItemClickListener(this);
        // From here on, changes to the upload list reach uploadFileHandler through the observer.
        registerContentObservers();
    }

    private class LoadUploadListTask extends AsyncTask<Void, Void, List<UploadListModel>> {

        @Override
        protected List<UploadListModel> doInBackground(Void... params) {
            // The records are read on a background thread; the list the adapter shows is only
            // filled on the main thread, in onPostExecute, in place of what the handler may have
            // loaded meanwhile.
            return queryUploadFromDb();
        }

        @Override
        protected void onPostExecute(List<UploadListModel> result) {
            super.onPostExecute(result);
            uploadRecordList.clear();
            uploadRecordList.addAll(result);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Runs two queries: first the records whose status is not 2, then for each record its files
     * with the same shareId and progress below 1. Example: a record whose files have progress 1,
     * 0.5 and 0 gets the last two attached.
     */
    private List<UploadListModel> queryUploadFromDb() {
        List<UploadListModel> dbList = new ArrayList<UploadListModel>();
        List<UploadListModel> list;
        try {
            list = dbUtils.findAll(Selector.from(UploadListModel.class)
                    .where("status", "!=", 2));
            // Copied into dbList, so a failing first query leaves an empty list instead of
            // stopping the method.
            dbList.addAll(list);
        } catch (DbException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < dbList.size(); i++) {
            String shareId = dbList.get(i).getShareId();
            List<UploadFile> uploadFileList = null;
            try {
                uploadFileList = dbUtils.findAll(Selector.from(UploadFile.class)
                        .where("shareId", "=", shareId)
                        .and("progress", "<", 1));
            } catch (DbException e) {
                e.printStackTrace();
            }
            // If the file query failed, the record gets null as its file list.
            dbList.get(i).setUploadFile(uploadFileList);
        }

        return dbList;
    }

    private void registerContentObservers() {
        // The observer is given the handler that reloads the list.
        uploadFileObserver = new UploadFileObserver(uploadFileHandler);
        Uri uploadListUri = Uri.parse(UploadFileObserver.URI_UPLOAD_LIST);
        // true also reports changes to URIs below this one.
        getContentResolver().registerContentObserver(uploadListUri, true, uploadFileObserver);
    }

    @Override
    protected void onDestroy() {
        // Also when the handler finishes the screen, or the system destroys it.
        if (uploadFileObserver != null) {
            uploadFileObserver.clearHanlder();
            getContentResolver().unregisterContentObserver(uploadFileObserver);
            uploadFileObserver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Runs the same teardown as the top-bar button before the normal Back handling.
        if (uploadFileObserver != null) {
            uploadFileObserver.clearHanlder();
            getContentResolver().unregisterContentObserver(uploadFileObserver);
            uploadFileObserver = null;
        }
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showDelDialog(position);
    }

    private void showDelDialog(final int position) {

        final View mView = LayoutInflater.from(UploadListActivity.this)
                .inflate(R.layout.dialog_common, null);
        // On API 16 and lower, 15 dp of side padding is added to the dialog view.
        if (Build.VERSION.SDK_INT <= 16) {
            mView.setPadding(SystemTool.dp2px(this, 15), 0, SystemTool.dp2px(this, 15), 0);
        }
        TextView title = (TextView) mView.findViewById(R.id.dialog_title_tv);
        TextView content = (TextView) mView.findViewById(R.id.dialog_title_content);
        Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
        Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_sure);
        // 处理滚动文本
        content.setMovementMethod(ScrollingMovementMethod.getInstance());

        title.setText(R.string.toast);
        content.setText(R.string.toast_detele);
        btnCancel.setText(R.string.cancel);
        btnSure.setText(R.string.delete);

        // The dialog stays open until the delete request succeeds, which dismisses it.
        final Dialog dialog = new Dialog(UploadListActivity.this, R.style.Base_Dialog);
        dialog.setContentView(mView);
        // 点击提示框取消事件
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // 点击提示框确定事件
        btnSure.setOnClickListener(new View.OnClickListener() {
            // Uses the row position captured when the dialog was opened.
            @Override
            public void onClick(View v) {
                /**
                 * 移除队列操作
                 */
                delRecordRequest(uploadRecordList.get(position).getShareId(), position, dialog);
            }
        });
        dialog.show();
    }

    /**
     * shreId selects the upload tasks to cancel; position selects the record whose share id drives
     * the database deletes, and the list entry that is removed.
     */
    private void delRecordRequest(final String shreId, final int position, final Dialog dialog) {
        showWaitingDialog();
        HttpUtils mHttpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        // The request carries the authorization header from CommonUtils and the current user's id.
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        params.addBodyParameter("userId", GlobalConfig.getInstance()
                .getUserModel()
                .getId() + "");
        params.addBodyParameter("shareId", shreId);
        params.addBodyParameter("delType", "1");
        mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.photoframe.example/api/Frames/DeleteRecord",
                params, new HttpRequestCallBack<String>(this, String.class) {
                    @Override
                    public void updateSuccess(String result) {
                        LogUtils.d("onSuccess");
                        // Copies the running and the waiting tasks into a new list, so the loop
                        // reads a snapshot rather than the manager's own lists.
                        List<UploadFileTask> uploadFileTasks = new ArrayList<UploadFileTask>(UploadFileManager.getInstance()
                                .getCurrentLists());
                        uploadFileTasks.addAll(UploadFileManager.getInstance().getTaskLists());
                        // Only the task of the record being deleted is cancelled, whether it is
                        // running or still waiting (it then stops as it starts).
                        for (UploadFileTask uploadFileTask : uploadFileTasks) {
                            if (shreId.equals(uploadFileTask.getUploadListModel().getShareId())) {
                                uploadFileTask.setIsCancelled(true);
                            }
                        }
                        try {
                            // Deletes the record and then its files, both matched by the share id
                            // of the row at position.
                            dbUtils.delete(
                                    UploadListModel.class,
                                    WhereBuilder.b("shareId", "=",
                                            uploadRecordList.get(position)
                                                    .getShareId()));
                            dbUtils.delete(
                                    UploadFile.class,
                                    WhereBuilder.b("shareId", "=",
                                            uploadRecordList.get(position)
                                                    .getShareId()));
                            // Notifies observers of the upload-list URI, including the one this
                            // screen registered.
                            getContentResolver().notifyChange(
                                    Uri.parse(UploadFileObserver.URI_UPLOAD_LIST),
                                    null);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        // Dismissed even when a database delete fails; that error is only printed.
                        dialog.dismiss();
                        hideWaitingDialog();
                        // The row is also removed from the local list right away, and the view is
                        // refreshed.
                        uploadRecordList.remove(position);
                        adapter.notifyDataSetChanged();
                    }

                });
    }
}
