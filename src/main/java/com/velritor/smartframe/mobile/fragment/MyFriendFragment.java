/*
 * Shows the signed-in user's friend list in a pull-to-refresh list, filling it first from a local
 * database cache and then replacing it with a server response. onCreate registers a receiver for
 * frame add/bind broadcasts and starts GetDbTask, which reads cached MyFriend rows into
 * myFriendsList. onCreateView builds the adapter over friendList and sends the request. A
 * successful response sets isNetDataOk, so a late cache read cannot overwrite it, then rewrites
 * the cache on a background thread and shows either the list or the empty view. NetChangeReceiver,
 * on network change, logs into the chat service and refreshes the static adapter.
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
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.adapter.FrameAdapter;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.common.callback.RefreshCallBack;
import com.velritor.smartframe.mobile.model.Friend;
import com.velritor.smartframe.mobile.model.MyFriendsModel;
import com.velritor.smartframe.mobile.model.UserModel;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.NetWorkUtil;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.view.PullToRefreshView;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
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

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的好友fragment
 * 
 */
public class MyFriendFragment extends BaseFragment implements RefreshCallBack {

	/**
	 * Used as the prefix of every log line in this file, including inside the static
	 * NetChangeReceiver.
	 */
	static final String TAG = MyFriendFragment.class.getSimpleName();

	/**
	 * Kept across view recreation so injection, adapter setup and the first request happen only
	 * once per fragment instance.
	 */
	private View rootView;

	@ViewInject(R.id.area_pic_ptrv)
	private PullToRefreshView prtView;

	@ViewInject(R.id.data_list)
	private ListView refreshListView;

	/**
	 * Static so the static NetChangeReceiver, which has no fragment instance, can reach it; it
	 * holds the adapter from the latest onCreateView.
	 */
	private static FrameAdapter frameListAdapter;

	/**
	 * Assigned in GetDbTask.onPreExecute, which runs synchronously inside execute() in onCreate,
	 * so it is set before any response handler writes the cache.
	 */
	private DbUtils dbUtils;

	/**
	 * Rows the adapter shows; every fill from cache or network clears it first, so sources never
	 * mix.
	 */
	private List<Friend> friendList = new ArrayList<>();

	/**
	 * Cache rows read by GetDbTask, used only as a source to copy into friendList.
	 */
	private List<MyFriendsModel.MyFriend> myFriendsList = new ArrayList<>();

	/**
	 * 是否已经加载到有效数据
	 */
	private boolean isNetDataOk = false;

	@ViewInject(R.id.layout_empty)
	private RelativeLayout emptyLayout;

	@ViewInject(R.id.pic_empty)
	private ImageView emptyTv;

	@ViewInject(R.id.tv_empty)
	private TextView emptyToast;

	/**
	 * 注册绑定相框的广播事件
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// Same three actions that appAddFrameReceiver checks before refreshing.
		IntentFilter appAddFrameIntentFilter = new IntentFilter();
		appAddFrameIntentFilter.addAction("action_appaddframe");
		appAddFrameIntentFilter.addAction("refresh.bindframe.action");
		appAddFrameIntentFilter.addAction("action_appbindframe");
		// Registered for the fragment's whole life and unregistered in onDestroy, not tied to the
		// view.
		getActivity().registerReceiver(appAddFrameReceiver, appAddFrameIntentFilter);
		// 读数据库
		new GetDbTask().execute();
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtils.e(TAG + ":" + "onCreateView()");
		// A reused view must be detached from its old parent before the new container can add it;
		// no new request is sent in this branch.
		if (rootView != null) {
			removeSelfFromParent(rootView);
		} else {
			rootView = inflate(R.layout.layout_framelv);
			ViewUtils.inject(this, rootView);
			// One request fetches up to 999 entries, so only pull-down refresh is enabled.
			prtView.setEnablePullLoadMoreDataStatus(false);
			// 设置缓存 如果为空就读缓存 如果有数据就不读缓存
			if (friendList.isEmpty() && !myFriendsList.isEmpty()) {
				// If GetDbTask finished before the adapter existed, its onPostExecute skipped the
				// copy, so the cached rows are shown here instead.
				friendList.clear();
				friendList.addAll(myFriendsList);
			}
			// 下拉刷新事件
			prtView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
				@Override
				public void onHeaderRefresh(PullToRefreshView view) {
					getFrameListRequest();
				}
			});
			// The fragment is passed as the RefreshCallBack; later updates mutate friendList and
			// call notifyDataSetChanged on this adapter.
			frameListAdapter = new FrameAdapter(getActivity(), friendList, this, null, 1);
			frameListAdapter.setActivity(getActivity());
			refreshListView.setAdapter(frameListAdapter);
			getFrameListRequest();
		}
		return rootView;
	}

	/**
	 * Tapping the empty-state image retries the request.
	 */
	@OnClick(R.id.pic_empty)
	public void login(View v) {
		getFrameListRequest();
	}

	/**
	 * 查询好友列表
	 */
	private void getFrameListRequest() {
		// Hidden again in updateSuccess once the list is updated.
		showWaitingDialog();
		final HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		params.addQueryStringParameter("type", "1");
		// Requires a non-null user model in GlobalConfig.
		params.addQueryStringParameter("id", GlobalConfig.getInstance().getUserModel().getId() + "");
		params.addQueryStringParameter("pageIndex", "1");
		// A single page of up to 999 entries stands in for the whole list.
		params.addQueryStringParameter("pageSize", "999");

		mHttpUtils.send(HttpRequest.HttpMethod.GET, "https://api.frames.example/api/Frames/GetFriends", params,
				new HttpRequestCallBack<MyFriendsModel>(MyFriendFragment.this, MyFriendsModel.class) {

					@Override
					public void updateSuccess(final MyFriendsModel model) {
						LogUtils.e(TAG + ":" + "updateSuccess() start");

						((MainActivity) getActivity()).checkGuidanceFrame();
						// Set first so GetDbTask, which checks this flag in the background and
						// again in onPostExecute, will not replace network data with cache.
						isNetDataOk = true;

						// Cleared before the check below, so an empty response leaves the list
						// empty and shows the empty view.
						friendList.clear();

						// 后台更新数据库缓存
						new Thread("update_friendsmodel") {
							@Override
							public void run() {
								try {
									LogUtils.d(TAG + ":" + "Thread:" + getId() + " " + getName() + "  start");
									// Delete-then-save makes the cache mirror this response; an
									// empty response leaves the cache empty. A DbException is only
									// logged and the screen is still updated.
									dbUtils.deleteAll(MyFriendsModel.MyFriend.class);
									if (model.getDataList() != null && !model.getDataList().isEmpty()) {
										dbUtils.saveAll(model.getDataList());
									}
									LogUtils.e(TAG + ":" + "dbUtils() end");
								} catch (DbException e) {
									LogUtils.e("FriendsModel delete or save error.");
								}
								LogUtils.d(TAG + ":" + "Thread:" + getId() + " " + getName() + "  end");
							}
						}.start();
						// Non-empty data shows the list; null or empty data shows the empty view
						// with its toast text.
						if (model.getDataList() != null && !model.getDataList().isEmpty()) {
							prtView.setVisibility(View.VISIBLE);
							emptyLayout.setVisibility(View.GONE);
							friendList.addAll(model.getDataList());
						} else {
							emptyLayout.setVisibility(View.VISIBLE);
							emptyToast.setText(getText(R.string.empty_frame_toast));
							prtView.setVisibility(View.GONE);
						}
						frameListAdapter.notifyDataSetChanged();

						// Ends the pull-down animation whichever branch ran.
						prtView.onHeaderRefreshComplete();
						hideWaitingDialog();
						LogUtils.e(TAG + ":" + "updateSuccess() END");
					}

					@Override
					public void updateFaild(String status, String msg) {
						((MainActivity) getActivity()).checkGuidanceFrame();
						prtView.onHeaderRefreshComplete();
						// The base callback does the rest of the failure handling.
						super.updateFaild(status, msg);
					}

					@Override
					public void onFailure(HttpException e, String s) {
						((MainActivity) getActivity()).checkGuidanceFrame();
						prtView.onHeaderRefreshComplete();
						// Data already shown, from cache or an earlier fetch, is kept; the
						// no-network empty view appears only when there is nothing to show.
						if (friendList.isEmpty()) {
							emptyLayout.setVisibility(View.VISIBLE);
							emptyToast.setText(getText(R.string.network_not_exist));
							prtView.setVisibility(View.GONE);
						}
						super.onFailure(e, s);
					}
				});
	}

	@Override
	public void refresh() {
		getFrameListRequest();
	}

	@Override
	public void onDestroy() {
		if (appAddFrameReceiver != null) {
			getActivity().unregisterReceiver(appAddFrameReceiver);
		}
		super.onDestroy();
	}

	/**
	 * 注册绑定相框的广播
	 */
	private BroadcastReceiver appAddFrameReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action_appaddframe") //
					|| action.equals("refresh.bindframe.action") //
					|| action.equals("action_appbindframe")) {
				// The request touches injected views, so refreshing waits until onCreateView has
				// built them.
				if (rootView != null) {
					refresh();
				}
			}
		}
	};

	/**
	 * Reads cached friends off the main thread; returns true only when rows were loaded.
	 */
	private class GetDbTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			LogUtils.e(TAG + ":" + "onPreExecute()");
			dbUtils = DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig());
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			LogUtils.e(TAG + ":" + "doInBackground()");
			// The network result already arrived, so the cache is not read at all.
			if (isNetDataOk) {
				return false;
			}
			try {
				List<MyFriendsModel.MyFriend> dbMyFriendsList = dbUtils.findAll(MyFriendsModel.MyFriend.class);
				// Null or empty results return false, so onPostExecute leaves the list alone.
				if (dbMyFriendsList == null || dbMyFriendsList.isEmpty()) {
					return false;
				}
				myFriendsList.addAll(dbMyFriendsList);
			} catch (DbException e) {
				LogUtils.e("MyFriend select error.");
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			LogUtils.e(TAG + ":" + "onPostExecute()");
			// 读取数据库 已有网络数据就不用缓存
			if (result && !isNetDataOk && frameListAdapter != null) {
				friendList.clear();
				friendList.addAll(myFriendsList);
				frameListAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Static nested receiver with no fragment instance; it can touch only the static adapter.
	 */
	public static class NetChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (intent.getAction().equals("com.velritor.smartframe.NETCHANGE")) {
				UserModel userModel = GlobalConfig.getInstance().getUserModel();
				// Login runs only with a network connection, a user model and a non-empty saved
				// password.
				if (NetWorkUtil.isNetworkAvailable(context) && userModel != null
						&& !StringUtils.isEmpty(userModel.getPassword())) {
					// The chat user name is "a" followed by the user id.
					EMChatManager.getInstance().login("a" + userModel.getId(),
							userModel.getPassword(), new EMCallBack() {

								@Override
								public void onSuccess() {
									// After login succeeds, groups and conversations are loaded
									// into the chat SDK.
									EMGroupManager.getInstance().loadAllGroups();
									EMChatManager.getInstance().loadAllConversations();
								}

								@Override
								public void onProgress(int progress, String status) {
									Log.e(TAG, status);
								}

								@Override
								public void onError(int code, String message) {
									Log.e(TAG, code + message);
								}
							});
					// The list is redrawn as soon as login starts, without waiting for its
					// callback.
					if (frameListAdapter != null) {
						frameListAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

}
