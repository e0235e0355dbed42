/*
 * Shows the current user's shared pictures (records of type 0) in a pull-to-refresh list, fetched
 * from a cloud endpoint 20 at a time. onCreate registers a broadcast receiver and starts GetDbTask
 * to load cached rows from the local database, and the first onCreateView requests page 1 from the
 * network. Every full reload (header pull, tap on the empty layout, or the broadcast) resets
 * pageIndex to 1 and calls getRecordsHttpRequest. Its success handler replaces picRecords on page
 * 1, appends on later pages, and rewrites the cached rows on a worker thread. The isNetDataOk flag
 * makes network results win over a cache load that finishes late, and scrolling updates a clock
 * panel from the first visible record.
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
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.adapter.SharePicAdapter;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.model.ShareRecordsModel;
import com.velritor.smartframe.mobile.model.ShareRecordsModel.Records;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.DateUtil;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.view.Clock;
import com.velritor.smartframe.mobile.view.ExtendedListView;
import com.velritor.smartframe.mobile.view.ExtendedListView.OnPositionChangedListener;
import com.velritor.smartframe.mobile.view.PullToRefreshView;
import com.velritor.smartframe.mobile.view.PullToRefreshView.OnFooterRefreshListener;
import com.velritor.smartframe.mobile.view.PullToRefreshView.OnHeaderRefreshListener;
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
 * Implements OnPositionChangedListener so the list's scroll-panel callback arrives in
 * onPositionChanged.
 */
public class SharePicFragment extends BaseFragment implements OnPositionChangedListener {
	private static final String TAG = SharePicFragment.class.getSimpleName();

	private View rootView;

	@ViewInject(R.id.layout_empty)
	private RelativeLayout emptyLayout;

	@ViewInject(R.id.tv_empty)
	private TextView emptyToast;

	@ViewInject(R.id.pic_empty)
	private ImageView emptyTv;

	@ViewInject(R.id.view_refresh)
	private PullToRefreshView prtView;

	@ViewInject(R.id.data_list)
	private ExtendedListView mListView;

	private SharePicAdapter sharePicAdapter;
	/**
	 * The adapter is built over this same list, so both the cache task and the network callback
	 * change it in place and then call notifyDataSetChanged.
	 */
	private List<Records> picRecords = new ArrayList<Records>();
	private DbUtils dbUtils;
	/**
	 * Set on the first successful network response and never reset; GetDbTask checks it before and
	 * after its query so that cached rows are dropped once network data exists.
	 */
	private boolean isNetDataOk = false;
	/**
	 * One-based page number: page 1 replaces the list, while higher pages are appended to it.
	 */
	private int pageIndex = 1;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter picIntentFilter = new IntentFilter();
		picIntentFilter.addAction("action_sharepicture");
		// Registered in onCreate and unregistered in onDestroy; until rootView exists the receiver
		// ignores the broadcast.
		getActivity().registerReceiver(picBroadcastReceiver, picIntentFilter);
		// The cache load starts before the view exists; onPostExecute checks sharePicAdapter for
		// null because the adapter may not be created yet.
		new GetDbTask().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When the view is recreated, the same rootView is detached from its old parent and
		// returned without another injection or request, so the list keeps its rows.
		if (rootView != null) {
			removeSelfFromParent(rootView);
		} else {
			rootView = inflate(R.layout.layout_record_listview);
			ViewUtils.inject(this, rootView);
			mListView.setOnPositionChangedListener(this);

			prtView.setEnablePullLoadMoreDataStatus(true);
			prtView.setOnHeaderRefreshListener(new OnHeaderRefreshListener() {
				@Override
				public void onHeaderRefresh(PullToRefreshView view) {
					// Re-enables load-more, because a short page disables it until a full reload.
					prtView.setEnablePullLoadMoreDataStatus(true);
					pageIndex = 1;
					getRecordsHttpRequest();
				}
			});
			prtView.setOnFooterRefreshListener(new OnFooterRefreshListener() {
				@Override
				public void onFooterRefresh(PullToRefreshView view) {
					// The page number is advanced before the request; a failed footer load steps
					// it back, so the next pull asks for the same page again.
					pageIndex++;
					getRecordsHttpRequest();
				}
			});

			sharePicAdapter = new SharePicAdapter(getActivity(), picRecords);
			mListView.setAdapter(sharePicAdapter);

			// The dialog shown here is hidden at the end of updateSuccess.
			showWaitingDialog();
			getRecordsHttpRequest();
		}
		return rootView;
	}

	@OnClick(R.id.layout_empty)
	public void onEmptyClick(View v) {
		// Tapping the empty layout retries from the first page.
		pageIndex = 1;
		showWaitingDialog();
		getRecordsHttpRequest();
	}

	private BroadcastReceiver picBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action_sharepicture") && rootView != null) {
				showWaitingDialog();
				pageIndex = 1;
				getRecordsHttpRequest();
			}
		}
	};

	private void getRecordsHttpRequest() {
		HttpUtils mHttpUtils = new HttpUtils();
		// An expiry of 0 keeps HttpUtils from answering a repeated GET from its response cache, so
		// a refresh always gets fresh data.
		mHttpUtils.configDefaultHttpCacheExpiry(0);
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		params.addQueryStringParameter("userid", "" + GlobalConfig.getInstance().getUserModel().getId());
		params.addQueryStringParameter("type", "0");
		params.addQueryStringParameter("position", "");
		params.addQueryStringParameter("orderBy", "");
		params.addQueryStringParameter("width", "324");
		params.addQueryStringParameter("height", "324");
		params.addQueryStringParameter("pageindex", "" + pageIndex);
		// The page size of 20 must match the size check in updateSuccess that detects the last
		// page.
		params.addQueryStringParameter("pagesize", "20");

		mHttpUtils.send(HttpRequest.HttpMethod.GET, "https://api.photoframe.example/api/Frames/GetFrameCloud", params, new HttpRequestCallBack<ShareRecordsModel>(this, ShareRecordsModel.class) {
			@Override
			public void updateSuccess(final ShareRecordsModel model) {
				isNetDataOk = true;
				((MainActivity) getActivity()).checkGuidanceMain();

				// Page 1 clears the list first, so a reload does not duplicate rows that came from
				// the cache or from earlier pages.
				if (pageIndex == 1) {
					picRecords.clear();
					prtView.onHeaderRefreshComplete();
				} else {
					prtView.onFooterRefreshComplete();
				}
				if (model.getDataList() != null && !model.getDataList().isEmpty()) {
					// A page with fewer than 20 rows is taken as the last one; for example, 13
					// rows on page 3 disable further footer pulls until a header refresh.
					if (model.getDataList().size() < 20) {
						prtView.setEnablePullLoadMoreDataStatus(false);
					}
					prtView.setVisibility(View.VISIBLE);
					emptyLayout.setVisibility(View.GONE);
					picRecords.addAll(model.getDataList());
				} else {
					// An empty page after the first leaves the rows already shown; only an empty
					// first page switches to the empty layout.
					if (pageIndex == 1) {
						emptyLayout.setVisibility(View.VISIBLE);
						emptyToast.setText(getText(R.string.empty_share_toast));
						prtView.setVisibility(View.GONE);
					}
				}
				sharePicAdapter.notifyDataSetChanged();
				hideWaitingDialog();

				// The database write runs off the main thread. Only page 1 replaces the cache, by
				// deleting all type 0 rows and then saving this page, so the cache holds at most
				// the first page.
				new Thread("update_localpicrecords") {
					@Override
					public void run() {
						LogUtils.d(TAG + ":" + "Thread:" + this.getId() + " " + this.getName() + "  " + "start");
						if (pageIndex == 1) {
							try {
								dbUtils.delete(Records.class, WhereBuilder.b("type", "=", 0));
								dbUtils.saveAll(model.getDataList());
							} catch (DbException e) {
								LogUtils.e("localPicRecords delete or save error.");
							}
						}
						LogUtils.d(TAG + ":" + "Thread:" + this.getId() + " " + this.getName() + "  " + "end");
					}
				}.start();

				LogUtils.d(TAG + ":" + "updateSuccess() end");
			}

			@Override
			public void updateFaild(String status, String msg) {
				((MainActivity) getActivity()).checkGuidanceMain();
				// Both pulls are completed because the callback does not know which gesture
				// started the request.
				prtView.onHeaderRefreshComplete();
				prtView.onFooterRefreshComplete();
				// Undoes the increment made by a footer pull, so the next pull asks for the same
				// page; page 1 stays at 1.
				if (pageIndex > 1) {
					pageIndex--;
				}
				super.updateFaild(status, msg);
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				((MainActivity) getActivity()).checkGuidanceMain();
				prtView.onHeaderRefreshComplete();
				prtView.onFooterRefreshComplete();
				if (pageIndex > 1) {
					pageIndex--;
				}
				// When nothing is on screen, a network failure shows the empty layout; rows from
				// the cache or from earlier pages stay visible otherwise.
				if (picRecords.isEmpty()) {
					emptyLayout.setVisibility(View.VISIBLE);
					emptyToast.setText(getText(R.string.network_not_exist));
					prtView.setVisibility(View.GONE);
				}

				super.onFailure(e, msg);
			}
		});
	}

	/**
	 * scroller time view change
	 */
	@Override
	public void onPositionChanged(final ExtendedListView listView, final int firstVisiblePosition, final View scrollBarPanel) {
		// The clock and the time text live inside the scroll-bar panel that the list passes in.
		final Clock analogClockObj = (Clock) scrollBarPanel.findViewById(R.id.analogClockScroller);
		final TextView tvTime = (TextView) scrollBarPanel.findViewById(R.id.timeTextView);
		final Records record = (Records) listView.getAdapter().getItem(firstVisiblePosition);
		// Only records whose share time reads as a date get a clock update; otherwise the scroll
		// panel keeps whatever it showed before.
		String time = DateUtil.getFormatDate("yyyy-MM-dd HH:mm:ss", record.getShareTime(), "HH:mm");
		if (!StringUtils.isEmpty(time)) {
			tvTime.setText(time);

			// For example, "09:45" splits into hour 9 and minute 45. Time.set takes the order
			// second, minute, hour, day, month, year, so the clock receives 9:45 with a zero date
			// and no seconds.
			String[] timeClock = time.split(":");
			Time timeObj = new Time();
			analogClockObj.setSecondHandVisibility(false);
			analogClockObj.setVisibility(View.VISIBLE);
			timeObj.set(0, Integer.parseInt(timeClock[1]), Integer.parseInt(timeClock[0]), 0, 0, 0);
			analogClockObj.onTimeChanged(timeObj);
		}
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver that onCreate registered, before the activity loses this
		// fragment.
		if (picBroadcastReceiver != null)
			getActivity().unregisterReceiver(picBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * get records from db
	 */
	private class GetDbTask extends AsyncTask<Void, Void, List<Records>> {
		@Override
		protected void onPreExecute() {
			// Created on the main thread before doInBackground runs; the network callback's cache
			// write uses this same instance.
			dbUtils = DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig());
			super.onPreExecute();
		}

		@Override
		protected List<Records> doInBackground(Void... params) {
			LogUtils.d(TAG + ":" + "doInBackground()");

			// Returns null when network data has already been shown, so cached rows are not mixed
			// into it.
			if (isNetDataOk) {
				return null;
			}

			try {
				// Selects only type 0 rows, the same set that the network path deletes and saves.
				List<Records> dbPicRecords = dbUtils.findAll(Selector.from(Records.class).where("type", "=", 0));
				if (dbPicRecords != null && !dbPicRecords.isEmpty()) {
					// Only read here; the rows join the list the adapter shows in onPostExecute, on
					// the main thread.
					return dbPicRecords;
				} else {
					return null;
				}
			} catch (DbException e) {
				LogUtils.e("dbPicRecords select error.");
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Records> result) {
			LogUtils.d(TAG + ":" + "onPostExecute()");
			// Checked again here: network data that arrived during the query replaces the cache.
			if (result != null && !isNetDataOk) {
				picRecords.addAll(result);
				if (sharePicAdapter != null) {
					sharePicAdapter.notifyDataSetChanged();
				}
			}
			super.onPostExecute(result);
		}
	}
}
