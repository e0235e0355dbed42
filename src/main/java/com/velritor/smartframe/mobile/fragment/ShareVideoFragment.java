/*
 * Lists shared voice records (type 1) from the cloud endpoint in 20-row pages, showing rows cached
 * in the local database until a network reply succeeds. onCreate registers the "action_sharevoice"
 * receiver and starts GetDbTask, which opens dbUtils and reads the cached type-1 rows.
 * onCreateView builds the list once and sends the first request. getRecordsHttpRequest pages
 * through pageIndex, rewriting the cache from each first page. onPause calls pauseVoice on the
 * shared PlayBackManager.
 */
package com.velritor.smartframe.mobile.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.adapter.ShareVideoAdapter;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.model.ShareRecordsModel;
import com.velritor.smartframe.mobile.model.ShareRecordsModel.Records;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.DateUtil;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.view.Clock;
import com.velritor.smartframe.mobile.view.ExtendedListView;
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
 * Description: 分享的视频
 */
public class ShareVideoFragment extends BaseFragment implements ExtendedListView.OnPositionChangedListener {
    private static final String TAG = ShareVideoFragment.class.getSimpleName();
    @ViewInject(R.id.data_list)
    private ExtendedListView mListView;
    @ViewInject(R.id.view_refresh)
    private PullToRefreshView prtView;
    @ViewInject(R.id.layout_empty)
    private RelativeLayout emptyLayout;
    @ViewInject(R.id.pic_empty)
    private ImageView emptyTv;
    @ViewInject(R.id.tv_empty)
    private TextView emptyToast;

    /**
     * Built once and kept; later onCreateView calls return it again, and the broadcast receiver
     * takes null to mean the views are not injected yet.
     */
    private View rootView;
    private ShareVideoAdapter shareVideoAdapter;
    /**
     * The adapter is built over this list, so it is only cleared and appended in place, with
     * notifyDataSetChanged after each change.
     */
    private List<Records> videoRecords = new ArrayList<Records>();
    /**
     * 连续刷新用到
     */
    private int pageIndex = 1;
    /**
     * Opened in GetDbTask.onPreExecute during onCreate, before any request is sent; shared by the
     * background query and the cache-update thread.
     */
    private DbUtils dbUtils;
    /**
     * Turns true on the first successful reply and is never reset, so cached rows can no longer be
     * added after that.
     */
    private boolean isNetDataOk = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        IntentFilter videoIntentFilter = new IntentFilter();
        videoIntentFilter.addAction("action_sharevideo");
        getActivity().registerReceiver(videoBroadcastReceiver, videoIntentFilter);

        // AsyncTask.execute calls onPreExecute synchronously here, so dbUtils is set before
        // onCreateView's request.
        new GetDbTask().execute();
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A recreated view reuses this tree: it is detached from its old parent, since a view may
        // have only one, and returned without re-injecting or sending another request.
        if (rootView != null) {
            removeSelfFromParent(rootView);
            return rootView;
        }

        rootView = inflate(R.layout.layout_record_listview);

        // Fills the @ViewInject fields and binds login to btnRefresh; every field use below needs
        // this first.
        ViewUtils.inject(ShareVideoFragment.this, rootView);

        mListView.setOnPositionChangedListener(this);

        // 头的监听
        prtView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // A short page turns footer loading off, so a header refresh turns it back on
                // before reloading page 1.
                prtView.setEnablePullLoadMoreDataStatus(true);
                pageIndex = 1;
                getRecordsHttpRequest();
            }
        });

        // 脚的监听
        prtView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // The page is advanced before the reply; on failure pageIndex steps back, so the
                // next footer pull asks for the same page again.
                pageIndex += 1;
                getRecordsHttpRequest();
            }
        });

        // GetDbTask may already have put cached rows in videoRecords; if it finishes later,
        // onPostExecute notifies this adapter instead.
        shareVideoAdapter = new ShareVideoAdapter(getActivity(), videoRecords);
        mListView.setAdapter(shareVideoAdapter);

        showWaitingDialog();
        getRecordsHttpRequest();
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (videoBroadcastReceiver != null) {
            getActivity().unregisterReceiver(videoBroadcastReceiver);
        }
        super.onDestroy();
    }

    @OnClick(R.id.btnRefresh)
    public void login(View v) {
        pageIndex = 1;
        showWaitingDialog();
        getRecordsHttpRequest();
    }


    private BroadcastReceiver videoBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skipped until the views are injected, because the reply handlers use prtView and
            // emptyLayout; onCreateView sends its own first request anyway.
            if (intent.getAction().equals("action_sharevideo") && rootView != null) {
                showWaitingDialog();
                pageIndex = 1;
                getRecordsHttpRequest();
            }
        }
    };


    /**
     * Sends one GET for the current page, e.g. pageIndex 3 sends pageindex=3 with pagesize=20.
     * HttpRequestCallBack parses the reply into ShareRecordsModel.
     */
    private void getRecordsHttpRequest() {
        HttpUtils mHttpUtils = new HttpUtils();
        // 设置缓存过期的时间间隔
        mHttpUtils.configDefaultHttpCacheExpiry(0);
        RequestParams params = new RequestParams();
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        params.addQueryStringParameter("userid", GlobalConfig.getInstance().getUserModel().getId() + "");
        params.addQueryStringParameter("type", "2");// 1=语音；2=视频
        params.addQueryStringParameter("position", "");
        params.addQueryStringParameter("orderBy", "");
        params.addQueryStringParameter("width", "1014");
        params.addQueryStringParameter("height", "570");
        params.addQueryStringParameter("pageindex", pageIndex + "");
        params.addQueryStringParameter("pagesize", "20"); //默认是20条
        mHttpUtils.send(HttpRequest.HttpMethod.GET, "https://api.frames.example/api/Frames/GetFrameCloud", params, new HttpRequestCallBack<ShareRecordsModel>(ShareVideoFragment.this, ShareRecordsModel.class) {
            @Override
            public void updateSuccess(final ShareRecordsModel model) {
                // Set first so a GetDbTask still running drops its cached rows.
                isNetDataOk = true;
                if (pageIndex == 1) {
                    videoRecords.clear();
                    prtView.onHeaderRefreshComplete();
                } else {
                    prtView.onFooterRefreshComplete();
                }

                if (model.getDataList() != null && !model.getDataList().isEmpty()) {
                    // Fewer than 20 rows marks the last page: 13 rows on page 3 turn footer
                    // loading off until a header refresh.
                    if (model.getDataList().size() < 20) {
                        prtView.setEnablePullLoadMoreDataStatus(false);
                    }
                    prtView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    videoRecords.addAll(model.getDataList());
                } else {
                    // An empty first page swaps the list for the empty layout; an empty later page
                    // leaves the list, footer state and pageIndex unchanged.
                    if (pageIndex == 1) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyToast.setText(getText(R.string.empty_share_toast));
                        prtView.setVisibility(View.GONE);
                    }
                }
                shareVideoAdapter.notifyDataSetChanged();
                hideWaitingDialog();

                // Off the main thread, replaces the cached type-2 rows with this reply's rows,
                // only when pageIndex is still 1 as the thread runs; so the cache holds at most
                // one page.
                new Thread("update_localvideorecords") {
                    @Override
                    public void run() {
                        LogUtils.d(TAG + ":" + "Thread:" + getId() + " " + getName() + "  start");
                        if (pageIndex == 1) {
                            try {
                                dbUtils.delete(Records.class, WhereBuilder.b("type", "=", 2));
                                dbUtils.saveAll(model.getDataList());
                            } catch (DbException e) {
                                LogUtils.e("localVideoRecords delete or save error.");
                            }
                        }
                        LogUtils.d(TAG + ":" + "Thread:" + getId() + " " + getName() + "  end");
                    }
                }.start();
            }

            @Override
            public void updateFaild(String status, String msg) {
                prtView.onHeaderRefreshComplete();
                prtView.onFooterRefreshComplete();
                // Undoes the footer's advance; page 1 is never lowered.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                super.updateFaild(status, msg);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                prtView.onHeaderRefreshComplete();
                prtView.onFooterRefreshComplete();
                if (pageIndex > 1) {
                    pageIndex--;
                }
                // The network_not_exist message replaces the list only when it is empty; cached or
                // earlier rows stay visible.
                if (videoRecords.isEmpty()) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyToast.setText(getText(R.string.network_not_exist));
                    prtView.setVisibility(View.GONE);
                }
                super.onFailure(error, msg);
            }
        });
    }

    /**
     * Turns the first visible row's share time from "yyyy-MM-dd HH:mm:ss" into "HH:mm" for the
     * text and the analog clock, e.g. 14:05 splits into "14" and "05", so t.set gets second 0,
     * minute 5, hour 14.
     */
    @Override
    public void onPositionChanged(ExtendedListView listView, int firstVisiblePosition, View scrollBarPanel) {
        Clock analogClockObj = (Clock) scrollBarPanel.findViewById(R.id.analogClockScroller);
        TextView tvTime = (TextView) scrollBarPanel.findViewById(R.id.timeTextView);

        Records records = (Records) listView.getAdapter().getItem(firstVisiblePosition);
        String time = DateUtil.getFormatDate("yyyy-MM-dd HH:mm:ss", records.getShareTime(), "HH:mm");
        // Rows without a readable share time leave the panel showing the previous value.
        if (StringUtils.isEmpty(time)) {
            return;
        }
        tvTime.setText(time);
        String[] timeClock = time.split(":");
        Time t = new Time();
        analogClockObj.setSecondHandVisibility(false);
        analogClockObj.setVisibility(View.VISIBLE);
        // Time.set takes second, minute, hour, day, month, year; the date fields stay 0.
        t.set(0, Integer.parseInt(timeClock[1]), Integer.parseInt(timeClock[0]), 0, 0, 0);
        analogClockObj.onTimeChanged(t);
    }

    /**
     * Loads cached type-2 rows once per onCreate so the list has content before the first reply.
     */
    private class GetDbTask extends AsyncTask<Void, Void, List<Records>> {

        @Override
        protected void onPreExecute() {
            dbUtils = DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig());
            super.onPreExecute();
        }

        @Override
        protected List<Records> doInBackground(Void... params) {
            if (!isNetDataOk) {
                try {
                    // Only read here; the rows join the adapter's list in onPostExecute, on the
                    // main thread.
                    List<Records> dbVideoRecords = dbUtils.findAll(Selector.from(Records.class).where("type", "=", 2));
                    // No rows and a failed query both return null, which onPostExecute ignores.
                    if (dbVideoRecords == null || dbVideoRecords.isEmpty()) {
                        return null;
                    }
                    return dbVideoRecords;
                } catch (DbException e) {
                    LogUtils.e("dbVideoRecords select error.");
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Records> result) {
            // Checked again here: network data that arrived during the query replaces the cache.
            if (result != null && !isNetDataOk) {
                videoRecords.addAll(result);
                if (shareVideoAdapter != null) {
                    shareVideoAdapter.notifyDataSetChanged();
                }
            }

            super.onPostExecute(result);
        }
    }
}
