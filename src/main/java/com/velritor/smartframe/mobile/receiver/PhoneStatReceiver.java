/*
 * Tracks the phone call state. The state is read from TelephonyManager rather than from the
 * intent. On ringing, an active chat video or voice call is ended for a signed-in user. Idle sets
 * the global phone-call flag to false, and ringing sets it to true.
 */
package com.velritor.smartframe.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.easemob.chat.EMChatManager;

public class PhoneStatReceiver extends BroadcastReceiver {
	private static String incoming_number = null;
	private static final String TAG = "PhoneStatReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// 电话管理对象
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 判断通话状态
		switch (tm.getCallState()) {
		// 空闲没有任何状态
		case TelephonyManager.CALL_STATE_IDLE:
			GlobalConfig.getInstance().setPhoneCall(false);
			
			Log.i(TAG, "incoming IDLE");
			break;
		// 用来监听电话响时的状态
		case TelephonyManager.CALL_STATE_RINGING:
			// 已登录且正在视频或语音通话时挂断该通话
			if (GlobalConfig.getInstance().getUserModel() != null) {
				if (GlobalConfig.getInstance().isVideoCall()
						|| GlobalConfig.getInstance().isVoiceCall()) {
					EMChatManager.getInstance().endCall();
				}
			}
			// The flag is set whether or not a user is signed in or a call was ended.
			GlobalConfig.getInstance().setPhoneCall(true);
			break;
		// 接听状态时
		case TelephonyManager.CALL_STATE_OFFHOOK:
			Log.i(TAG, "incoming ACCEPT :" + incoming_number);
			break;
		}
	}

}
