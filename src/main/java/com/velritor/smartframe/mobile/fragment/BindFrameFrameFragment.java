/*
 * Shows the friend list of one frame in a pull-to-refresh list, filled first from a local database
 * cache and then from a GET request. onCreate reads the frame id from the arguments, registers a
 * broadcast receiver and starts GetDbTask, whose onPreExecute creates the shared dbUtils, while
 * onCreateView builds the view once and fires the request. A successful response replaces the
 * shown rows and rewrites this frame's cached rows on a worker thread, and isNetDataOk keeps a
 * slower cache read from overwriting network data. The header pull, a tap on the empty layout,
 * refresh() and the broadcast all lead to the same request.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.adapter.FrameAdapter;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.common.callback.RefreshCallBack;
import com.velritor.smartframe.mobile.model.FFFriendsModel;
import com.velritor.smartframe.mobile.model.Friend;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.view.PullToRefreshView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class BindFrameFrameFragment extends BaseFragment implements RefreshCallBack {
    /**
     * Kept across onCreateView calls so the inflated layout, the injected views and the adapter
     * are built only once per fragment instance.
     */
    private View rootView;
    /**
     * Read in onCreate from the arguments, then used as the request id, the adapter's frame id and
     * the hostId key of cached rows.
     */
    private String frameId;

    /**
     * Created in GetDbTask.onPreExecute, which execute() runs on the calling thread before
     * returning. This means it is set before onCreateView can start a request whose success thread
     * writes through it.
     */
    private DbUtils dbUtils;

    /**
     * 列表控件
     */
    @ViewInject(R.id.area_pic_ptrv)
    private PullToRefreshView prtView;
    @ViewInject(R.id.data_list)
    private ListView refreshListView;

    /**
     * 空数据显示组件
     */
    @ViewInject(R.id.layout_empty)
    private RelativeLayout emptyLayout;
    @ViewInject(R.id.tv_empty)
    private TextView emptyToast;
    @ViewInject(R.id.pic_empty)
    private ImageView emptyTv;


    private FrameAdapter frameListAdapter;
    /**
     * The adapter holds this same list object, so it is only changed in place with clear and
     * addAll, each followed by notifyDataSetChanged.
     */
    private List<Friend> friendList = new ArrayList<Friend>();
    /**
     * Rows read from the cache by GetDbTask on its background thread. onCreateView or
     * onPostExecute copy them into friendList, which compiles because FFFriend items are accepted
     * into a List of Friend.
     */
    private List<FFFriendsModel.FFFriend> frameFriendsList = new ArrayList<FFFriendsModel.FFFriend>();

    private static final String TAG = BindFrameFrameFragment.class.getSimpleName();
    /**
     * 取完网络数据标志
     */
    private boolean isNetDataOk = false;

    /**
     * The system rebuilds the fragment with this one after a restore; frameId then comes from the
     * arguments.
     */
    public BindFrameFrameFragment() {
    }

    /**
     * Puts the id into the arguments bundle rather than a field, so onCreate finds it again after
     * the system recreates the fragment.
     */
    public BindFrameFrameFragment(String frameid) {
        Bundle args = new Bundle();
        args.putString("frame_id", frameid);
        setArguments(args);
    }

    /**
     * 刷新我的画框好友列表的广播
     */
    private BroadcastReceiver frameAddFrameReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_frameaddframe")) {
                // rootView stays null until onCreateView has injected prtView and built the
                // adapter, so a broadcast that arrives earlier is ignored.
                if (rootView != null) {
                    refresh();
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        frameId = getArguments().getString("frame_id");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_frameaddframe");
        // Registered against the activity here and unregistered in onDestroy, so broadcasts reach
        // the fragment for its whole life, including while its view is destroyed.
        getActivity().registerReceiver(frameAddFrameReceiver, intentFilter);

        new GetDbTask().execute();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view is requested again, for example on return from the back stack, the cached
        // view is detached from its old parent and returned without a new request.
        if (rootView != null) {
            removeSelfFromParent(rootView);
        } else {
            rootView = inflate(R.layout.layout_framelv);
            ViewUtils.inject(this, rootView);
            prtView.setEnablePullLoadMoreDataStatus(false);
            // Covers the case where GetDbTask finished before the view existed: its onPostExecute
            // skipped the update because the adapter was still null.
            if (friendList.isEmpty() && !frameFriendsList.isEmpty()) {
                friendList.clear();
                friendList.addAll(frameFriendsList);
            }
            prtView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
                @Override
                public void onHeaderRefresh(PullToRefreshView view) {
                    getFriendListRequest();
                }
            });
            frameListAdapter = new FrameAdapter(getActivity(), friendList,this, frameId, 3);
            frameListAdapter.setActivity(getActivity());
            refreshListView.setAdapter(frameListAdapter);

            // Fires even when cached rows are already shown, and the network result then replaces
            // them.
            getFriendListRequest();
        }

        return rootView;
    }

    /**
     * A tap on the empty-state area retries the request, both after an empty result and after a
     * network error.
     */
    @OnClick(R.id.layout_empty)
    public void login(final View v) {
        getFriendListRequest();
    }

    /**
     * 获得画框好友列表
     */
    private void getFriendListRequest() {
        // Page 1 with a page size of 999 asks for the whole list in one call, matching the
        // disabled pull-up load-more.
        showWaitingDialog();

        HttpUtils mHttpUtils = new HttpUtils();
        RequestParams params = new RequestParams();

        params.addHeader("Authorization", CommonUtils.getAuthorization());
        params.addQueryStringParameter("type", "2");
        params.addQueryStringParameter("id", frameId);
        params.addQueryStringParameter("pageIndex", "1");
        params.addQueryStringParameter("pageSize", "999");

        mHttpUtils.send(HttpRequest.HttpMethod.GET, "https://api.photoframe.example/api/Frames/GetFriends",
                params, new HttpRequestCallBack<FFFriendsModel>(this, FFFriendsModel.class) {

                    @Override
                    public void updateSuccess(FFFriendsModel model) {
                        // Stops a GetDbTask that has not started its query yet. The flag is read
                        // again in onPostExecute, so a query already running adds nothing.
                        isNetDataOk = true;//标记请求数据成功

                        friendList.clear();
                        final List<FFFriendsModel.FFFriend> dataList = model.getDataList();
                        // friendList was already cleared, so a null or empty result leaves no
                        // stale rows and shows the empty-state message instead of the list.
                        if (dataList == null || dataList.isEmpty()) {
                            emptyLayout.setVisibility(View.VISIBLE);
                            emptyToast.setText(getText(R.string.empty_myframe_friends_toast));
                            prtView.setVisibility(View.GONE);
                        } else {
                            emptyLayout.setVisibility(View.GONE);
                            friendList.addAll(dataList);
                            prtView.setVisibility(View.VISIBLE);
                        }

                        frameListAdapter.notifyDataSetChanged();
                        prtView.onHeaderRefreshComplete();
                        hideWaitingDialog();

                        // Rewrites the cache off the main thread by deleting every row with this
                        // hostId and then saving each new row tagged with it, so an empty response
                        // leaves no cached rows for the frame. A DbException after the delete
                        // leaves only the rows saved so far.
                        new Thread("update_fffriend") {
                            @Override
                            public void run() {
                                LogUtils.d(TAG + ":" + "Thread:" + getId() + " "
                                        + getName() + "  start");
                                try {
                                    dbUtils.delete(FFFriendsModel.FFFriend.class,
                                            WhereBuilder.b("hostId", "=", frameId));
                                    if (dataList != null) {
                                        for (FFFriendsModel.FFFriend ffFriend : dataList) {
                                            ffFriend.setHostId(frameId);
                                            dbUtils.save(ffFriend);
                                        }
                                    }
                                } catch (DbException e) {
                                    LogUtils.e("FFFriend delete or save error.");
                                }

                                LogUtils.d(TAG + ":" + "Thread:" + getId() + " "
                                        + getName() + "  end");
                            }
                        }.start();
                    }

                    @Override
                    public void updateFaild(String status, String msg) {
                        // Ends the header spinner before handing the failure to the base callback.
                        prtView.onHeaderRefreshComplete();
                        super.updateFaild(status, msg);
                    }

                    @Override
                    public void onFailure(HttpException e, String msg) {
                        prtView.onHeaderRefreshComplete();

                        // The network-error state appears only when nothing is shown, so cached
                        // rows stay visible after a failed request.
                        if (friendList.isEmpty()) {
                            emptyLayout.setVisibility(View.VISIBLE);
                            emptyToast.setText(getText(R.string.network_not_exist));
                            prtView.setVisibility(View.GONE);
                        }

                        super.onFailure(e, msg);
                    }
                });
    }

    /**
     * Reached from the broadcast receiver and, as the RefreshCallBack, from whoever holds this
     * fragment, such as the adapter built with it. It just resends the request.
     */
    @Override
    public void refresh() {
        getFriendListRequest();
    }

    /**
     * 获取数据库数据
     */
    private class GetDbTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            dbUtils = DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig());
            super.onPreExecute();
        }

        /**
         * Returns true only when cached rows were found and appended to frameFriendsList. A set
         * flag, no rows or a DbException give false, and onPostExecute then leaves the list alone.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            //如果取完网络数据没有必要在执行了
            if (isNetDataOk) {
                return false;
            }

            try {
                List<FFFriendsModel.FFFriend> dbFrameFriendsList
                        = dbUtils.findAll(Selector.from(FFFriendsModel.FFFriend.class)
                        .where("hostId", "=", frameId));

                if (dbFrameFriendsList == null || dbFrameFriendsList.isEmpty()) {
                    return false;
                } else {
                    frameFriendsList.addAll(dbFrameFriendsList);
                }
            } catch (DbException e) {
                LogUtils.e("FFFriend select error.");
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null adapter means the view is not built yet; onCreateView then takes the rows
            // from frameFriendsList. Clearing first keeps rows that onCreateView already seeded
            // from being added twice.
            if (result && !isNetDataOk && frameListAdapter != null) {
                friendList.clear();
                friendList.addAll(frameFriendsList);
                frameListAdapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate.
        if (frameAddFrameReceiver != null) {
            getActivity().unregisterReceiver(frameAddFrameReceiver);
        }
        super.onDestroy();
    }
}
