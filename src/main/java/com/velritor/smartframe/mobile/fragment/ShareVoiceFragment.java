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
import com.velritor.smartframe.mobile.adapter.ShareVoiceAdapterNew;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.common.player.PlayBackManager;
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
 * Description: 分享的音频
 */
public class ShareVoiceFragment extends BaseFragment implements ExtendedListView.OnPositionChangedListener{
    private static final String TAG = ShareVoiceFragment.class.getSimpleName();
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
     * Inflated once; reused by later onCreateView calls and checked by the receiver before it
     * reloads.
     */
    private View rootView;
    private ShareVoiceAdapterNew shareVoiceAdapter;
    /**
     * Backing list of the adapter; changed only by clear and addAll, each change then announced
     * with notifyDataSetChanged.
     */
    private List<Records> voiceRecords = new ArrayList<Records>();
    /**
     * 连续刷新用到
     */
    private int pageIndex = 1;
    /**
     * Set by GetDbTask.onPreExecute inside onCreate, so it exists before the cache-update thread
     * can use it.
     */
    private DbUtils dbUtils;
    /**
     * Set by the first successful reply and never cleared; GetDbTask checks it both before and
     * after its query.
     */
    private boolean isNetDataOk = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        IntentFilter voiceIntentFilter = new IntentFilter();
        voiceIntentFilter.addAction("action_sharevoice");
        // Paired with the unregister in onDestroy; the broadcast reloads page 1.
        getActivity().registerReceiver(voiceBroadcastReceiver, voiceIntentFilter);

        new GetDbTask().execute();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        // Pauses voice playback whenever the fragment leaves the foreground.
        PlayBackManager.getInstance().pauseVoice();
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses the tree built earlier: it is detached from the previous parent and returned,
        // with no new request.
        if (rootView != null) {
            removeSelfFromParent(rootView);
            return rootView;
        }

        rootView = inflate(R.layout.layout_record_listview);

        // Injects the annotated views and binds login to btnRefresh; the listener calls below need
        // it.
        ViewUtils.inject(ShareVoiceFragment.this, rootView);

        mListView.setOnPositionChangedListener(this);

        // 头的监听
        prtView.setEnablePullLoadMoreDataStatus(true);
        prtView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // Re-enables footer loading, which a short page may have switched off, then
                // restarts from page 1.
                prtView.setEnablePullLoadMoreDataStatus(true);
                pageIndex = 1;
                getRecordsHttpRequest();
            }
        });

        // 脚的监听
        prtView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // Advanced before the reply; a failed load steps it back, so the next pull asks
                // for the same page again.
                pageIndex += 1;
                getRecordsHttpRequest();
            }
        });

        // The adapter may start with rows GetDbTask already added; otherwise onPostExecute
        // notifies it.
        shareVoiceAdapter = new ShareVoiceAdapterNew(getActivity(), voiceRecords);
        mListView.setAdapter(shareVoiceAdapter);

        showWaitingDialog();
        getRecordsHttpRequest();
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (voiceBroadcastReceiver != null) {
            getActivity().unregisterReceiver(voiceBroadcastReceiver);
        }
        super.onDestroy();
    }

    /**
     * Bound to btnRefresh; reloads page 1 behind the waiting dialog without re-enabling footer
     * loading.
     */
    @OnClick(R.id.btnRefresh)
    public void login(View v) {
        pageIndex = 1;
        showWaitingDialog();
        getRecordsHttpRequest();
    }


    private BroadcastReceiver voiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts before the views are injected are ignored; onCreateView requests page 1
            // itself.
            if (intent.getAction().equals("action_sharevoice") && rootView != null) {
                showWaitingDialog();
                pageIndex = 1;
                getRecordsHttpRequest();
            }
        }
    };


    /**
     * Requests page pageIndex of the shared voice records, 20 rows per page: page 2 sends
     * pageindex=2. The callback overrides below handle the list, the indicators and the cache.
     */
    private void getRecordsHttpRequest() {
        HttpUtils mHttpUtils = new HttpUtils();
        // 设置缓存过期的时间间隔
        mHttpUtils.configDefaultHttpCacheExpiry(0);
        RequestParams params = new RequestParams();
        params.addHeader("Authorization", CommonUtils.getAuthorization());
        params.addQueryStringParameter("userid", GlobalConfig.getInstance().getUserModel().getId() + "");
        params.addQueryStringParameter("type", "1");
        params.addQueryStringParameter("position", "");
        params.addQueryStringParameter("orderBy", "");
        params.addQueryStringParameter("width", "");
        params.addQueryStringParameter("height", "");
        params.addQueryStringParameter("pageindex", pageIndex + "");
        params.addQueryStringParameter("pagesize", "20"); //默认是20条
        mHttpUtils.send(HttpRequest.HttpMethod.GET, "https://api.frames.example/api/Frames/GetFrameCloud", params, new HttpRequestCallBack<ShareRecordsModel>(ShareVoiceFragment.this, ShareRecordsModel.class) {
            @Override
            public void updateSuccess(final ShareRecordsModel model) {
                // Raised before the list changes so a late GetDbTask result is discarded.
                isNetDataOk = true;
                // Page 1 replaces the rows and ends the header indicator; later pages append and
                // end the footer indicator.
                if (pageIndex == 1) {
                    voiceRecords.clear();
                    prtView.onHeaderRefreshComplete();
                } else {
                    prtView.onFooterRefreshComplete();
                }

                if (model.getDataList() != null && !model.getDataList().isEmpty()) {
                    // A page shorter than 20 rows ends paging: 7 rows on page 2 disable footer
                    // pulls until a header refresh.
                    if (model.getDataList().size() < 20) {
                        prtView.setEnablePullLoadMoreDataStatus(false);
                    }
                    prtView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    voiceRecords.addAll(model.getDataList());
                } else {
                    // Only an empty first page shows the empty_share_toast layout; an empty later
                    // page changes nothing shown.
                    if (pageIndex == 1) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        emptyToast.setText(getText(R.string.empty_share_toast));
                        prtView.setVisibility(View.GONE);
                    }
                }
                shareVoiceAdapter.notifyDataSetChanged();
                hideWaitingDialog();

                // Rewrites the cached type-1 rows from this reply on a background thread when
                // pageIndex is 1 at run time; later pages are never stored.
                new Thread("update_localvoicerecords") {
                    @Override
                    public void run() {
                        LogUtils.d(TAG + ":" + "Thread:" + getId() + " " + getName() + "  start");
                        if (pageIndex == 1) {
                            try {
                                dbUtils.delete(Records.class, WhereBuilder.b("type", "=", 1));
                                dbUtils.saveAll(model.getDataList());
                            } catch (DbException e) {
                                LogUtils.e("localVoiceRecords delete or save error.");
                            }
                        }
                        LogUtils.d(TAG + ":" + "Thread:" + getId() + " " + getName() + "  end");
                    }
                }.start();
            }

            @Override
            public void updateFaild(String status, String msg) {
                // The failure may follow either pull, so both indicators are ended.
                prtView.onHeaderRefreshComplete();
                prtView.onFooterRefreshComplete();
                // Steps back the page the footer advanced, so the next pull asks for it again;
                // page 1 stays.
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
                // Shows network_not_exist only if no rows are listed; existing rows stay.
                if (voiceRecords.isEmpty()) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyToast.setText(getText(R.string.network_not_exist));
                    prtView.setVisibility(View.GONE);
                }
                super.onFailure(error, msg);
            }
        });
    }


    /**
     * Reads the share time of the first visible row as "HH:mm" and sets the scroll panel's text
     * and clock; e.g. "09:30" sets hour 9, minute 30.
     */
    @Override
    public void onPositionChanged(ExtendedListView listView, int firstVisiblePosition, View scrollBarPanel) {
        Clock analogClockObj = (Clock) scrollBarPanel.findViewById(R.id.analogClockScroller);
        TextView tvTime = (TextView) scrollBarPanel.findViewById(R.id.timeTextView);

        Records records = (Records) listView.getAdapter().getItem(firstVisiblePosition);
        String time = DateUtil.getFormatDate("yyyy-MM-dd HH:mm:ss", records.getShareTime(), "HH:mm");
        // A missing or unreadable share time leaves the panel at its previous value.
        if (StringUtils.isEmpty(time)) {
            return;
        }
        tvTime.setText(time);
        String[] timeClock = time.split(":");
        Time t = new Time();
        // Only hours and minutes exist, so the second hand is hidden.
        analogClockObj.setSecondHandVisibility(false);
        analogClockObj.setVisibility(View.VISIBLE);
        // Time.set's order is second, minute, hour, then day, month, year, all left at 0.
        t.set(0, Integer.parseInt(timeClock[1]), Integer.parseInt(timeClock[0]), 0, 0, 0);
        analogClockObj.onTimeChanged(t);
    }

    /**
     * Reads the cached type-1 rows in the background and adds them to the list on the main thread,
     * unless a reply came first.
     */
    private class GetDbTask extends AsyncTask<Void, Void, List<Records>> {

        @Override
        protected void onPreExecute() {
            // Runs on the calling thread inside execute(), before doInBackground starts.
            dbUtils = DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig());
            super.onPreExecute();
        }

        @Override
        protected List<Records> doInBackground(Void... params) {
            if (!isNetDataOk) {
                try {
                    // Only read here; the rows join the adapter's list in onPostExecute, on the
                    // main thread.
                    List<Records> dbVoiceRecords = dbUtils.findAll(Selector.from(Records.class).where("type", "=", 1));
                    // An empty cache is reported as null, like a failed query, so nothing is
                    // added.
                    if (dbVoiceRecords == null || dbVoiceRecords.isEmpty()) {
                        return null;
                    }
                    return dbVoiceRecords;
                } catch (DbException e) {
                    LogUtils.e("localVoiceRecords select error.");
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Records> result) {
            // Checked again here: network data that arrived during the query replaces the cache.
            if (result != null && !isNetDataOk) {
                voiceRecords.addAll(result);
                if (shareVoiceAdapter != null) {
                    shareVoiceAdapter.notifyDataSetChanged();
                }
            }

            super.onPostExecute(result);
        }

    }
}
