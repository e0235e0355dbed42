package com.velritor.smartframe.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velritor.smartframe.mobile.activity.VideoWaitActivity;
import com.velritor.smartframe.mobile.activity.VoiceCallActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;

/**
 * Receives the chat service's incoming-call broadcast and opens the matching call screen.
 */
public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 未登录时不处理来电
        if (GlobalConfig.getInstance().getUserModel() == null) {
            return;
        }
        // The caller's chat name keeps its one-letter prefix; the call screens strip it.
        String from = intent.getStringExtra("from");
        // Any other or missing type is treated as a voice call.
        boolean isVideo = "video".equals(intent.getStringExtra("type"));
        // Marked in a call at once, as the outgoing path does, so a ringing phone ends it.
        if (isVideo) {
            GlobalConfig.getInstance().setVideoCall(true);
        } else {
            GlobalConfig.getInstance().setVoiceCall(true);
        }
        Intent callIntent = new Intent(context, isVideo ? VideoWaitActivity.class : VoiceCallActivity.class);
        // Tells the call screen to answer rather than dial.
        callIntent.putExtra("isComingCall", true);
        // The same key is used for voice and video calls.
        callIntent.putExtra("VIDEOID", from);
        // Required because a receiver's context is not an activity.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(callIntent);
    }
}
