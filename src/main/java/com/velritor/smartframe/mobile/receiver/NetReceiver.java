package com.velritor.smartframe.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.fragment.MoreFragment;
import com.velritor.smartframe.mobile.model.UploadFile;
import com.velritor.smartframe.mobile.model.UploadListModel;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileManager;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Reacts to connectivity broadcasts. When the broadcast does not report loss of connectivity, it
 * posts an online check if a user model is set, and retries a pending logout if the logout flag is
 * set; both can run on the same broadcast. A successful check reloads unfinished uploads from the
 * user database and hands them to the UploadFileManager singleton. Last, it compares the network
 * named in the broadcast with the active one to set the 3G status flag and broadcast a
 * network-change intent.
 */
public class NetReceiver extends BroadcastReceiver {

	/**
	 * Set on every onReceive so that queryUploadFromDb, which runs from the check's success
	 * callback, has a context to give the upload manager.
	 */
	private Context ctx;

	@Override
	public void onReceive(Context context, Intent intent) {
		ctx = context;
		
		// EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without that extra counts as
		// connected.
		if (GlobalConfig.getInstance().getUserModel() != null
				&& !intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
			checkOnline(context);
		}

		if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
				false)

				&& PreferenceHelper.readBoolean(context,
						"global_preference", MoreFragment.KEY_IS_LOGOUT,
						false)) {
			doLogout(context);
		}

		// 获取联网状态的NetworkInfo对象
		NetworkInfo netInfo = (NetworkInfo) intent.getExtras().get(
				ConnectivityManager.EXTRA_NETWORK_INFO);
		// 获取当前连接可用的网络
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		// Fires when there is no active network or its type matches the broadcast's. For example,
		// a wifi broadcast while mobile data is active is ignored. Both firing cases set the 3G
		// flag to true.
		if (activeNetInfo == null || activeNetInfo.getType() == netInfo.getType()) {
			GlobalConfig.getInstance().setNet3GStatus(true);
			Intent netChange = new Intent("com.velritor.smartframe.NETCHANGE");
			context.sendBroadcast(netChange);
		}

	}

	private void checkOnline(final Context context) {
		HttpUtils mHttpUtils = new HttpUtils();
		final RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		params.addBodyParameter(
				"id",
				(GlobalConfig.getInstance().getUserModel().getId() + ""));
		params.addBodyParameter(
				"clientId",
				PreferenceHelper.readString(context,
						"global_preference",
						GettuiPushReceiver.KEY_CLIENT_ID));
		// 0表示验证
		params.addBodyParameter("type", "0");
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.photoframe.example/api/Users/CheckOnLine", params,
				new HttpRequestCallBack<String>(context, String.class) {
					@Override
					public void updateSuccess(String t) {
						queryUploadFromDb();
					}

					@Override
					public void updateFaild(String status, String msg) {
						// 登录过期
						if (TextUtils.equals("001003", status)) {
							Intent login = new Intent("login.in.view");
							context.sendBroadcast(login);
						}
					}

					@Override
					public void updateHttpError(String str) {

					}

				});

	}

	private void doLogout(final Context context) {
		HttpUtils mHttpUtils = new HttpUtils();
		final RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		// The id comes from the logout_id preference, not the user model, so the request can run
		// with no user signed in; the condition in onReceive does not check for one.
		params.addBodyParameter(
				"id",
				PreferenceHelper.readInt(context,
						"global_preference", "logout_id") + "");
		params.addBodyParameter("clientId",
				PreferenceHelper.readString(context,
						"global_preference", GettuiPushReceiver.KEY_CLIENT_ID));
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.photoframe.example/api/Users/Logout", params,
				new HttpRequestCallBack<String>(context, String.class) {
					@Override
					public void updateSuccess(String t) {
						// 设置不用再登出
						PreferenceHelper.write(context,
								"global_preference",
								MoreFragment.KEY_IS_LOGOUT, false);
						// This runs only on success. After the flag is cleared, the user data is
						// removed.
						GlobalConfig.getInstance().removeUserData(context);
					}

					@Override
					public void updateFaild(String status, String msg) {
						// 登出失败 is_logout仍为true，下次联网时再次登出
					}

					@Override
					public void updateHttpError(String str) {
					}

				});

	}

	/**
	 * Rebuilds the upload queue. Each UploadListModel row whose status is not 2 gets the
	 * UploadFile rows that have its shareId and progress below 1. It is then reset to status 0,
	 * written back and passed to the upload manager. For example, rows with status 0, 1 and 2 give
	 * two records, and a record whose files have progress 0.5 and 1 keeps only the first file.
	 */
	private void queryUploadFromDb() {
		DbUtils dbUtils = DbUtils.create(GlobalConfig.getInstance()
				.getUserDaoConfig());
		List<UploadListModel> uploadRecordList = new ArrayList<UploadListModel>();
		List<UploadListModel> recordList = null;
		try {
			recordList = dbUtils.findAll(Selector.from(UploadListModel.class)
					.where("status", "!=", 2));
			if (recordList != null) {
				uploadRecordList.addAll(recordList);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < uploadRecordList.size(); i++) {
			List<UploadFile> uploadFileList = null;
			String shareId = uploadRecordList.get(i).getShareId();
			try {
				uploadFileList = dbUtils.findAll(Selector
						.from(UploadFile.class)
						.where("shareId", "=", shareId).and("progress", "<", 1));
			} catch (DbException e) {
				// On failure, uploadFileList stays null, and null is attached to the record.
				e.printStackTrace();
			}
			uploadRecordList.get(i).setStatus(0);
			uploadRecordList.get(i).setUploadFile(uploadFileList);
		}

		if (!uploadRecordList.isEmpty()) {
			try {
				dbUtils.updateAll(uploadRecordList);
			} catch (DbException e) {
				e.printStackTrace();
			}

			UploadFileManager uploadFileManager = UploadFileManager
					.getInstance();
			uploadFileManager.clear();
			uploadFileManager.setContext(ctx);
			uploadFileManager.addTaskLists(uploadRecordList);
		}
	}
}
