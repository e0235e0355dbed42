/*
 * Lists the user's bound frames, each followed by its pending friend requests, in a pinned-section
 * list with pull-to-refresh. On creation a background task reads cached rows from the local
 * database, while onCreateView sends a network request. A reply rebuilds the shared list, notifies
 * the adapter and rewrites the cache on a separate thread. The isNetDataOk flag decides which
 * source wins: once a reply has arrived, cached rows are no longer added. Broadcasts, a tap on the
 * empty message, pull-to-refresh and the adapter's callback all send the same request again.
 */
package com.velritor.smartframe.mobile.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.adapter.BindFrameAdapter;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.common.callback.RefreshCallBack;
import com.velritor.smartframe.mobile.model.BindFrameModel;
import com.velritor.smartframe.mobile.model.MyBindFrameModel;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.GsonUtil;
import com.velritor.smartframe.mobile.view.PinnedSectionListView;
import com.velritor.smartframe.mobile.view.PullToRefreshView;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class BindFrameFragment extends BaseFragment implements RefreshCallBack {

    private static final String TAG = BindFrameFragment.class.getSimpleName();

    private View rootView;
    private BindFrameAdapter bindFrameAdapter;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place and never
     * replaced.
     */
    private List<BindFrameModel> bindFrameList = new ArrayList<>();
    private DbUtils dbUtils;
    /**
     * Becomes true on the first successful reply and stays true. The cache task checks it before
     * its query and again before adding rows.
     */
    private boolean isNetDataOk = false;

    @ViewInject(R.id.layout_empty) private RelativeLayout emptyLayout;
    @ViewInject(R.id.tv_empty) private TextView emptyToast;
    @ViewInject(R.id.pic_empty) private ImageView emptyTv;
    @ViewInject(R.id.data_list)  private PinnedSectionListView pinnedSectionListView;
    @ViewInject(R.id.area_pic_ptrv) private PullToRefreshView prtView;

    /**
     * The cache task starts before any view exists, so its result can arrive before or after the
     * adapter is created.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        //异步获取db中绑定相框的信息，获取后在adapter中显示
        new GetDbTask().execute();
        //广播
        IntentFilter filter = new IntentFilter();
        // Both actions lead to the same refresh. The receiver lives from onCreate to onDestroy,
        // not just while the view exists.
        filter.addAction("refresh.bindframe.action");
        filter.addAction("action_appbindframe");
        getActivity().registerReceiver(refreshReceiver, filter);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            removeSelfFromParent(rootView);
        } else {
            rootView = inflate(R.layout.fragment_framebind);
            ViewUtils.inject(this, rootView);

            // Loading more is turned off; only a header pull triggers a reload.
            prtView.setEnablePullLoadMoreDataStatus(false);

            // The adapter gets this fragment as its RefreshCallBack, so it can request a reload
            // through refresh().
            bindFrameAdapter = new BindFrameAdapter(getActivity(), this, bindFrameList);
            pinnedSectionListView.setAdapter(bindFrameAdapter);

            prtView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
                @Override
                public void onHeaderRefresh(PullToRefreshView view) {
                    //刷新页面
                    getBindFrameRequest();
                }
            });

            //获取相框信息
            getBindFrameRequest();
        }
        return rootView;
    }

    @OnClick(R.id.tv_empty)
    public void refresh(View v) {
        getBindFrameRequest();
    }

    @Override
    public void refresh() {
        //刷新后更新
        getBindFrameRequest();
    }

    //刷新相框列表的广播
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives before the view is built is ignored, because building the
            // view sends a request anyway.
            if (intent.getAction().equals("refresh.bindframe.action")
                    || intent.getAction().equals("action_appbindframe")) {
                if (rootView != null) {
                    refresh();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        if (refreshReceiver != null) {
            // This undoes the registration made in onCreate on the same activity.
            getActivity().unregisterReceiver(refreshReceiver);
        }
        super.onDestroy();
    }

    //网络获取数据
    private void getBindFrameRequest() {
        // Each call builds a new HttpUtils and sends a GET with the authorization header and the
        // user id. updateSuccess hides the dialog shown here as its last UI step.
        showWaitingDialog();
        HttpUtils mHttpUtils = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        // The id is joined with an empty string to make it text, so 42 is sent as "42".
        params.addQueryStringParameter("userId", GlobalConfig.getInstance().getUserModel().getId() + "");
        mHttpUtils.send(HttpRequest.HttpMethod.GET, "https://api.photoframe.example/api/Frames/GetBindFrame", params, new HttpRequestCallBack<String>(this, String.class) {

            @Override
            public void updateSuccess(final String result) {
                LogUtils.e(TAG + ":" + "updateSuccess() start");
                // Set before the list changes so the database task, even one already reading,
                // skips adding stale cached rows.
                isNetDataOk = true;
                bindFrameList.clear();
                prtView.onHeaderRefreshComplete();
                // The reply is parsed with a TypeToken so Gson builds a typed list of
                // MyBindFrameModel.
                List<MyBindFrameModel> bindFrames = GsonUtil.json2Collection(result, new TypeToken<List<MyBindFrameModel>>() {
                }.getType());
                if (bindFrames != null && !bindFrames.isEmpty()) {
                    emptyLayout.setVisibility(View.GONE);
                    prtView.setVisibility(View.VISIBLE);

                    // The reply is flattened into rows. Each frame adds one type-1 row, then one
                    // type-0 row per friend request carrying that frame's id. For example, frame A
                    // with three requests followed by frame B with none gives five rows: A, its
                    // three requests, then B.
                    for (MyBindFrameModel bindFrameModel : bindFrames) {
                        BindFrameModel model = new BindFrameModel();
                        model.setType(1);
                        model.setFrameId(bindFrameModel.getFrameId());
                        model.setCanseeNum(bindFrameModel.getCanseeNum());
                        model.setAvatar(bindFrameModel.getAvatar());
                        model.setRemark(bindFrameModel.getRemark());
                        model.setBirthday(bindFrameModel.getBirthday());
                        bindFrameList.add(model);

                        if (bindFrameModel.getFriend() != null && !bindFrameModel.getFriend().isEmpty()) {
                            for (MyBindFrameModel.RequestFriend friend : bindFrameModel.getFriend()) {
                                BindFrameModel model1 = new BindFrameModel();
                                model1.setType(0);
                                model1.setFrameId(bindFrameModel.getFrameId());
                                model1.setRequestUserId(friend.getUserId());
                                model1.setRequestUserTel(friend.getUserTel());
                                model1.setRequestUserName(friend.getUserName());
                                model1.setRequestuserAvatar(friend.getUserAvatar());
                                model1.setRequestFrameId(friend.getFrameId());
                                model1.setRequestCanseeNum(friend.getCanseeNum());
                                model1.setRequestframeAvatar(friend.getFrameAvatar());
                                bindFrameList.add(model1);
                            }
                        }
                    }
                } else {
                    // An empty or unparseable reply clears the list and shows the empty layout; a
                    // later nonempty reply hides it again.
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyToast.setText(getText(R.string.empty_myframe_toast));
                    prtView.setVisibility(View.GONE);
                }
                //更新数据库中的数据
                final List<BindFrameModel> saveList = new ArrayList<>(bindFrameList);
                new Thread("update_bindframemodel") {
                    @Override
                    public void run() {
                        try {
                            LogUtils.d(TAG + ":" + "Thread:" + getId() + " " + getName() + "  start");
                            // The cache is replaced as a whole: all rows are deleted, then the
                            // snapshot is saved. An empty reply leaves the table empty, and a
                            // delete failure skips the save.
                            dbUtils.deleteAll(BindFrameModel.class);
                            if (!saveList.isEmpty()) {
                                try {
                                    // Saves a copy taken on the main thread, so a refresh during
                                    // this save cannot change it midway.
                                    dbUtils.saveAll(saveList);
                                } catch (DbException dbe) {
                                    LogUtils.e("BindFrameModel save error.");
                                }
                            }
                            LogUtils.e(TAG + ":" + "dbUtils() end");
                        } catch (DbException e) {
                            LogUtils.e("BindFrameModel delete error.");
                        }

                        LogUtils.d(TAG + ":" + "Thread:" + getId() + " " + getName() + "  end");
                    }
                }.start();

                // The adapter is notified on the calling thread right after the rebuild, while the
                // save may still be running.
                bindFrameAdapter.notifyDataSetChanged();

                hideWaitingDialog();

                LogUtils.e(TAG + ":" + "updateSuccess() end");
            }

            @Override
            public void updateFaild(String status, String msg) {
                // Both failure paths end the header refresh animation before the inherited
                // handling runs.
                prtView.onHeaderRefreshComplete();
                super.updateFaild(status, msg);
            }

            @Override
            public void onFailure(HttpException e, String msg) {
                prtView.onHeaderRefreshComplete();
                // The no-network message appears only when nothing is listed, so cached rows or an
                // earlier reply stay on screen.
                if (bindFrameList.isEmpty()) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyToast.setText(getText(R.string.network_not_exist));
                    prtView.setVisibility(View.GONE);
                }
                super.onFailure(e, msg);
            }
        });
    }

    /**
     * Reads cached frame rows in the background; they are added to the list, and the adapter
     * notified, only when rows were found and no network reply came first.
     */
    private class GetDbTask extends AsyncTask<Void, Void, List<BindFrameModel>> {

        @Override
        protected void onPreExecute() {
            // onPreExecute runs inside execute(), during onCreate, so dbUtils is set before
            // onCreateView sends a request whose reply rewrites the cache.
            dbUtils = DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig());
            super.onPreExecute();
        }

        @Override
        protected List<BindFrameModel> doInBackground(Void... params) {
            // If a reply has already arrived the query is skipped. Returning null means nothing
            // will be added.
            if (isNetDataOk) {
                return null;
            } else {
                try {
                    List<BindFrameModel> dbBindFrameList = dbUtils.findAll(BindFrameModel.class);
                    if (dbBindFrameList != null && !dbBindFrameList.isEmpty()) {
                        // Only read here; the rows join the list the adapter shows in
                        // onPostExecute, on the main thread.
                        return dbBindFrameList;
                    } else {
                        return null;
                    }
                } catch (DbException e) {
                    // A query error is only logged, and the method falls through to return null.
                    LogUtils.e("BindFrameModel select error.");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<BindFrameModel> result) {
            // Checked again here: a network reply that arrived during the query replaces the cache.
            if (result != null && !isNetDataOk) {
                // Cached rows are appended to the list. The adapter may not exist yet, and in that
                // case it shows them once it is created in onCreateView.
                bindFrameList.addAll(result);
                if (bindFrameAdapter != null) {
                    bindFrameAdapter.notifyDataSetChanged();
                }
            }
            super.onPostExecute(result);
        }
    }
}
