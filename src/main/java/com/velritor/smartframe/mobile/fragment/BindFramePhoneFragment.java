/*
 * Shows the friend list of one frame in a pull-to-refresh list, filled first from a local database
 * cache and then from a GET request. onCreate reads the frame id from the arguments and starts
 * GetDbTask, whose onPreExecute creates the shared dbUtils, while onCreateView builds the view
 * once and sends the request. A successful response replaces the shown rows and rewrites this
 * frame's cached rows on a worker thread, and isNetDataOk stops a slower cache read from
 * overwriting the network data. A header pull, a tap on the empty layout and refresh() all resend
 * the same request.
 */
package com.velritor.smartframe.mobile.fragment;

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
import com.velritor.smartframe.mobile.model.FPFriendsModel;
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

/**
 * 手机好友列表
 */
public class BindFramePhoneFragment extends BaseFragment implements RefreshCallBack {

    /**
     * Kept across onCreateView calls so the layout, the injected views and the adapter are built
     * only once per fragment instance.
     */
    private View rootView;

    /**
     * Shared by the cache read in GetDbTask and the cache rewrite thread that runs after a
     * successful request.
     */
    private DbUtils dbUtils;

    /**
     * Read in onCreate from the arguments, then used as the request id, the adapter's frame id and
     * the hostId key of cached rows.
     */
    private String frameId;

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
     * Filled by GetDbTask on its background thread and copied into friendList on the main thread,
     * either by onPostExecute or by onCreateView.
     */
    private List<FPFriendsModel.FPFriend> frameFriendsList = new ArrayList<FPFriendsModel.FPFriend>();

    private static final String TAG = BindFramePhoneFragment.class.getSimpleName();
    /**
     * 取完网络数据标志
     */
    private boolean isNetDataOk = false;

    /**
     * The system rebuilds the fragment with this one after a restore; frameId then comes from the
     * arguments.
     */
    public BindFramePhoneFragment() {
    }

    /**
     * Puts the id into the arguments bundle, so onCreate finds it again when the system recreates
     * the fragment through the empty constructor.
     */
    public BindFramePhoneFragment(String frameId) {
        Bundle args = new Bundle();
        args.putString("frame_id", frameId);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        frameId = getArguments().getString("frame_id");
        // execute() runs onPreExecute here on the main thread before it returns, so dbUtils exists
        // before onCreateView can send a request whose success handler writes through it.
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
                    getFrameFriendRequest();
                }
            });

            frameListAdapter = new FrameAdapter(getActivity(), friendList,this, frameId, 4);
            refreshListView.setAdapter(frameListAdapter);

            // Sent even when cached rows are already shown, and the network result then replaces
            // them.
            getFrameFriendRequest();
        }

        return rootView;
    }

    /**
     * A tap on the empty-state area retries the request, both after an empty result and after a
     * network error.
     */
    @OnClick(R.id.layout_empty)
    public void login(final View v) {
        getFrameFriendRequest();
    }


    /**
     * 获得画框好友列表
     */
    private void getFrameFriendRequest() {
        // Page 1 with a page size of 999 fetches the whole list in one call, matching the disabled
        // pull-up load-more.
        showWaitingDialog();

        HttpUtils mHttpUtils = new HttpUtils();
        RequestParams params = new RequestParams();

        params.addHeader("Authorization", CommonUtils.getAuthorization());
        params.addQueryStringParameter("type", "3");
        params.addQueryStringParameter("id", frameId);
        params.addQueryStringParameter("pageIndex", "1");
        params.addQueryStringParameter("pageSize", "999");

        mHttpUtils.send(HttpRequest.HttpMethod.GET, "https://api.photoframe.example/api/Frames/GetFriends",
                params, new HttpRequestCallBack<FPFriendsModel>(this, FPFriendsModel.class) {

                    @Override
                    public void updateSuccess(FPFriendsModel model) {
                        // Makes a GetDbTask that has not started its query skip the cache. Once
                        // the query has started, onPostExecute checks this flag again.
                        isNetDataOk = true;//标记请求数据成功
                        friendList.clear();

                        final List<FPFriendsModel.FPFriend> dataList = model.getDataList();
                        // friendList was already cleared, so a null or empty result leaves no
                        // stale rows and shows the empty-state message instead of the list.
                        if (dataList == null || dataList.isEmpty()) {
                            emptyLayout.setVisibility(View.VISIBLE);
                            emptyToast.setText(getText(R.string.empty_myframe_friends_toast));
                            prtView.setVisibility(View.GONE);
                        } else {
                            emptyLayout.setVisibility(View.GONE);
                            prtView.setVisibility(View.VISIBLE);
                            friendList.addAll(model.getDataList());
                        }

                        frameListAdapter.notifyDataSetChanged();
                        prtView.onHeaderRefreshComplete();
                        hideWaitingDialog();

                        // Rewrites the cache off the main thread by deleting every row with this
                        // hostId and then saving each new row tagged with it, so an empty response
                        // leaves no cached rows for the frame. A DbException after the delete
                        // leaves only the rows saved so far.
                        new Thread("update_fpfriend") {
                            @Override
                            public void run() {
                                LogUtils.d(TAG + ":" + "Thread:" + getId() + " "
                                        + getName() + "  start");
                                try {
                                    dbUtils.delete(FPFriendsModel.FPFriend.class,
                                            WhereBuilder.b("hostId", "=", frameId));
                                    if (dataList != null) {
                                        for (FPFriendsModel.FPFriend fpFriend : dataList) {
                                            fpFriend.setHostId(frameId);
                                            dbUtils.save(fpFriend);
                                        }
                                    }
                                } catch (DbException e) {
                                    LogUtils.e("FPFriend delete or save error.");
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
                            emptyToast.setText(getText(R.string.network_not_exist));
                            emptyLayout.setVisibility(View.VISIBLE);
                            prtView.setVisibility(View.GONE);
                        }

                        super.onFailure(e, msg);
                    }
                });
    }

    /**
     * RefreshCallBack entry point. The adapter is built with this fragment, and the method simply
     * resends the request.
     */
    @Override
    public void refresh() {
        getFrameFriendRequest();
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
                List<FPFriendsModel.FPFriend> dbFrameFriendsList
                        = dbUtils.findAll(Selector.from(FPFriendsModel.FPFriend.class)
                        .where("hostId", "=", frameId));

                if (dbFrameFriendsList == null || dbFrameFriendsList.isEmpty()) {
                    return false;
                } else {
                    frameFriendsList.addAll(dbFrameFriendsList);
                }
            } catch (DbException e) {
                LogUtils.e("FPFriend select error.");
                return false;
            }

            return true;
        }

        /**
         * A null adapter means onCreateView has not run and will copy the rows itself. Clearing
         * before adding keeps rows it already copied from doubling, and the isNetDataOk test stops
         * cached rows from replacing a network result that arrived during the query.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result && !isNetDataOk && frameListAdapter != null) {
                friendList.clear();
                friendList.addAll(frameFriendsList);
                frameListAdapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);
        }
    }
}
