/*
 * Handles broadcasts from the push service. When the extras carry a payload, it is parsed as JSON,
 * and its type picks which app broadcasts to send and whether to open a screen. gotoNext then
 * chooses the main frame tab or the login screen by comparing the pushed userId with the stored
 * id. When the extras carry a client id, it is saved in preferences, where NetReceiver reads it
 * for its online-check and logout requests.
 */
package com.velritor.smartframe.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.activity.LoginActivity;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.lidroid.xutils.util.LogUtils;

import org.json.JSONObject;

/**
 * 接收个推推送的消息数据和ClientID的BroadcastReceiver
 */

public class GettuiPushReceiver extends BroadcastReceiver {

	public static final String KEY_CLIENT_ID = "client_id";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// A missing action extra reads as 0, falls to default and does nothing.
		switch (bundle.getInt("action")) {
		// 收到推送的消息数据
		case 10001:
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				String data = new String(payload);
				try {
					JSONObject jsonObject = new JSONObject(data);
					// 获取通知类型，以及所属id
					int intentID = jsonObject.optInt("userId");
					int localID = PreferenceHelper.readInt(context,
							"global_preference", "id");
					int type = jsonObject.optInt("type");
					int recordType = jsonObject.optInt("recordType");
					// 按通知类型发出对应广播，部分类型再跳转界面
					switch (type) {
					case 10001:
						if (localID != 0 && intentID != 0
								&& intentID == localID) {
							// 通知回到登录界面
							Intent pushIntent = new Intent("login.in.view");
							context.sendBroadcast(pushIntent);
						}

						break;
					case 10004:
					case 10005:
					case 10009:
						context.sendBroadcast(new Intent("action_appbindframe"));
						gotoNext(context, intent, intentID, localID, type);
						break;
					case 10010:
						gotoNext(context, intent, intentID, localID, type);
						break;
					case 10011:
						context.sendBroadcast(new Intent("action_appaddframe"));
						gotoNext(context, intent, intentID, localID, type);
						break;
					case 10012:
						context.sendBroadcast(new Intent("action_frameaddframe"));
						gotoNext(context, intent, intentID, localID,type);
						break;
					case 10013:
						context.sendBroadcast(new Intent("action_appbindframe"));
						gotoNext(context, intent, intentID, localID,type);
						break;
					case 10014:
						// Unlike the branches that call gotoNext, this one compares no ids. It
						// opens the frame tab only when isApplicationBroughtToBackground returns
						// true.
						if (SystemTool.isApplicationBroughtToBackground(context)) {
							Intent deleteIntent = new Intent(context,
									MainActivity.class);
							deleteIntent.putExtra(MainActivity.CURRENT_TAB_TAG,
									context.getResources().getString(
											R.string.function_bar_frame));
							// NEW_TASK is needed because the receiver's context is not an
							// Activity.
							deleteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(deleteIntent);
						}

						break;
					case 10015:// 展示图片，视频，语音
						// A missing recordType reads as 0 and sends the picture broadcast. Any
						// value other than 0 or 1, such as 2 or -1, sends the video broadcast.
						if (recordType == 0) {
							context.sendBroadcast(new Intent("action_sharepicture"));
						} else if (1 == recordType) {
							context.sendBroadcast(new Intent("action_sharevoice"));
						} else {
							context.sendBroadcast(new Intent("action_sharevideo"));
						}
						break;

					default:
						break;
					}
				} catch (Exception e) {
				}
			}
			break;
		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");
			LogUtils.d("PushDemoReceiver: cid:" + cid);
			PreferenceHelper.write(context, "global_preference",
					KEY_CLIENT_ID, cid);
			break;

		default:
			break;
		}
	}

	// id有效且一致时打开主界面的相框页，否则跳到登录界面
	private void gotoNext(Context context, Intent intent, int intentID,
			int localID, int type) {
		Intent mIntent;
		// Same test as for type 10001: both ids must be non-zero and equal.
		if (localID != 0 && intentID != 0 && intentID == localID) {
			mIntent = new Intent(context, MainActivity.class);
			mIntent.putExtra(MainActivity.CURRENT_TAB_TAG,
					context.getResources().getString(R.string.function_bar_frame));
		} else {
			mIntent = new Intent(context, LoginActivity.class);
			mIntent.putExtra("key_to_login", 3);
		}
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(mIntent);
	}

}
