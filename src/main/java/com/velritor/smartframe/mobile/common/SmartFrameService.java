/*
 * Unbound background service. When started with flag 0, it opens the shared database and refreshes
 * the cached area list from the server if the cache is missing or too old. The refresh is an HTTP
 * GET whose success callback moves the database write onto a new thread. That thread then records
 * the cache lifetime and the fetch date in preferences, which the next start reads back.
 */
package com.velritor.smartframe.mobile.common;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.velritor.smartframe.mobile.FrameAplication;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.DateUtil;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.velritor.smartframe.mobile.view.sortlistview.CityModel;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

/**
 * 用于各种后台工作的服务
 *
 */
public class SmartFrameService extends Service {
	private static final String TAG = SmartFrameService.class.getSimpleName();
	/**
	 * Assigned in the flag 0 branch before any request is sent, and read later by the save thread.
	 */
	private DbUtils dbUtils;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no flag, so no work is started.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		// A missing extra counts as 0, so a plain start runs the area check.
		int flag = intent.getIntExtra("start_service_flag", 0);
		switch (flag) {
		case 0:
			//初始化数据库
			dbUtils = DbUtils.create(GlobalConfig.getInstance().getGlobalDaoConfig());
			//获取城市列表
			//city_cacheTime为缓存天数，city_cacheDay为上次获取的日期
			String preCacheTime = PreferenceHelper.readString(FrameAplication.getContext(), "global_preference",
					"city_cacheTime");
			String preCacheDay = PreferenceHelper.readString(FrameAplication.getContext(), "global_preference",
					"city_cacheDay");
			// With either stored value absent, the list is fetched at once.
			if (!TextUtils.isEmpty(preCacheTime) && !TextUtils.isEmpty(preCacheDay)) {
				long day = DateUtil.getDifferTime(preCacheDay, DateUtil.getCurrentTime());
				// Long.valueOf throws NumberFormatException if the stored cycle is not a whole
				// number.
				long cycle = Long.valueOf(preCacheTime);
				// Strictly greater: with a cycle of 7, a difference of 8 refreshes and a
				// difference of 7 does not.
				if (day > cycle) {
					getAllAreaRequest();
				}
			} else {
				getAllAreaRequest();
			}
			break;

		default:
			break;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void getAllAreaRequest() {
		LogUtils.d("getAllAreaRequest start");
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		// The request carries the Authorization header built by CommonUtils.
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		mHttpUtils.send(HttpRequest.HttpMethod.GET, "https://api.photoframe.example/api/Areas/GetAllArea", params,
				new HttpRequestCallBack<CityModel>(this, CityModel.class) {

					@Override
					public void updateSuccess(final CityModel model) {
						new Thread("update_allareas") {

							@Override
							public void run() {
								LogUtils.d(TAG + ":" + "Thread:" + getId() + " " + getName() + "  " + "start");
								final String cacheTime = model.getCacheTime();
								try {
									// Old rows are deleted before the new list is saved, so after
									// both steps succeed the table holds only the latest response.
									dbUtils.deleteAll(CityModel.AreaModel.class);
									dbUtils.saveAll(model.getDataList());
									LogUtils.d("save allarea success");
								} catch (DbException e) {
									e.printStackTrace();
								}
								// These writes sit outside the try, so the cache date advances
								// even when the database step threw.
								PreferenceHelper.write(SmartFrameService.this, "global_preference",
										"city_cacheTime", cacheTime);
								PreferenceHelper.write(SmartFrameService.this, "global_preference",
										"city_cacheDay", DateUtil.getCurrentTime());
								LogUtils.d(TAG + ":" + "Thread:" + getId() + " " + getName() + "  " + "end");
							}

						}.start();
					}
				});
	}

}
