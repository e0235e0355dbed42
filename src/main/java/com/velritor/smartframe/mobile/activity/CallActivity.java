/*
 * Shared base for the voice and video call screens: it supplies audio routing, a looping dial
 * tone, a three-ring ripple animation, a hang-up confirmation dialog and a logged call record.
 * onCreate fetches the AudioManager, and every helper here uses it, so none of them may run before
 * onCreate. The protected fields other than audioManager and callingState are not assigned here
 * and must be set before the helpers that read them run. showBackDialog ends the call through the
 * chat manager, logs the record using callingState and callDruationText as they stand, then
 * finishes; onDestroy releases audio resources, restores normal audio and unregisters the call
 * listener.
 */
package com.velritor.smartframe.mobile.activity;

import android.app.Dialog;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.utils.CameraHelper;
import com.easemob.chat.EMCallStateChangeListener;
import com.easemob.chat.EMChatManager;
import com.lidroid.xutils.util.LogUtils;

/**
 * 音视频通话界面的基类：拨号音、扬声器、波纹动画、返回确认框、通话记录
 */
public class CallActivity extends BaseActivity {

    /**
     * True when this device received the call; saveCallRecord reads it to log "from" rather than
     * "to".
     */
    protected boolean isInComingCall;
    protected String username;
    protected String msgid;
    protected String callDruationText;
    /**
     * Defaults to CANCED, so a call that is logged before anything changes this field is logged as
     * CANCED.
     */
    protected CallingState callingState = CallingState.CANCED;
    protected AudioManager audioManager;
    protected SoundPool soundPool;
    /**
     * Sound id inside soundPool that playMakeCallSounds plays as the dial tone.
     */
    protected int outgoing;
    protected Ringtone ringtone;
    protected EMCallStateChangeListener callStateListener;
    protected ImageView wave1, wave2, wave3;
    protected CameraHelper cameraHelper;

    /** 通话结束时的状态 */
    enum CallingState {
        CANCED, NORMAL, REFUESD, BEREFUESD, UNANSWERED, NORESPONSE, BUSY
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    /**
     * 播放拨号音
     *
     * @return 播放的streamId
     */
    protected int playMakeCallSounds() {
        try {
            // The speakerphone is switched off before the tone starts, so the dial tone does not
            // come out of the loudspeaker.
            audioManager.setMode(AudioManager.MODE_RINGTONE);
            audioManager.setSpeakerphoneOn(false);
            // Plays at 0.3 volume on both channels with priority 1, loop -1 (repeat until stopped)
            // and rate 1; the returned stream id is what a caller needs to stop the tone.
            return soundPool.play(outgoing, 0.3f, 0.3f, 1, -1, 1);
        } catch (Exception e) {
            // Any failure, including soundPool still being null, yields -1 instead of a stream id.
            return -1;
        }
    }

    /** 打开扬声器 */
    protected void openSpeakerOn() {
        // The speaker is toggled only when its state differs, but communication mode is applied
        // every time so call audio follows the new route.
        if (!audioManager.isSpeakerphoneOn())
            audioManager.setSpeakerphoneOn(true);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /** 关闭扬声器 */
    protected void closeSpeakerOn() {
        if (audioManager.isSpeakerphoneOn())
            audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * 保存通话记录（应用没有聊天界面，只记入日志）
     *
     * @param callType 0：语音，1：视频
     */
    protected void saveCallRecord(int callType) {
        // Only a NORMAL call logs its duration; every other end state logs an empty string.
        String duration = callingState == CallingState.NORMAL ? callDruationText : "";
        // For example, an incoming video call (callType 1) that ended NORMAL logs "call record
        // <msgid> video from <username> NORMAL <duration>".
        LogUtils.i("call record " + msgid + (callType == 0 ? " voice " : " video ")
                + (isInComingCall ? "from " : "to ") + username + " " + callingState + " " + duration);
    }

    /** 正在呼叫的波纹动画 */
    protected void showWaveAnimation() {
        ImageView[] waves = {wave1, wave2, wave3};
        for (int i = 0; i < waves.length; i++) {
            AnimationSet set = new AnimationSet(true);
            // Each ring grows to double size around its own centre while fading from opaque to
            // transparent.
            set.addAnimation(new ScaleAnimation(1f, 2f, 1f, 2f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f));
            set.addAnimation(new AlphaAnimation(1f, 0f));
            // Repeat is set on each child animation so that every ring loops forever.
            for (Animation a : set.getAnimations()) {
                a.setRepeatCount(Animation.INFINITE);
            }
            set.setDuration(3000);
            // Offsets of 0, 1000 and 2000 ms place the three 3000 ms rings a third of a cycle
            // apart, which gives a continuous ripple.
            set.setStartOffset(i * 1000);
            waves[i].startAnimation(set);
        }
    }

    /**
     * Stops the ripple on all three rings by clearing each view's animation.
     */
    protected void cancalWaveAnimation() {
        wave1.clearAnimation();
        wave2.clearAnimation();
        wave3.clearAnimation();
    }

    /** 返回键：确认是否挂断 */
    protected void showBackDialog() {
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_common, null);
        TextView title = (TextView) mView.findViewById(R.id.dialog_title_tv);
        TextView content = (TextView) mView.findViewById(R.id.dialog_title_content);
        Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
        Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_sure);
        title.setText(R.string.toast);
        content.setText(R.string.toast_end_call);
        btnCancel.setText(R.string.cancel);
        btnSure.setText(R.string.sure);

        final Dialog dialog = new Dialog(this, R.style.Base_Dialog);
        dialog.setContentView(mView);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The call is ended before the record is written and before the screen closes.
                EMChatManager.getInstance().endCall();
                // A VideoWaitActivity logs the call as video (1); every other subclass logs it as
                // voice (0).
                saveCallRecord(CallActivity.this instanceof VideoWaitActivity ? 1 : 0);
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Releases or stops each audio resource only if it was created.
        if (soundPool != null)
            soundPool.release();
        if (ringtone != null && ringtone.isPlaying())
            ringtone.stop();
        // Restores normal audio mode and unmutes the microphone, so the device does not stay in
        // call routing after the screen is gone.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMicrophoneMute(false);
        // Unregistering the listener stops the chat manager from calling back into a destroyed
        // activity.
        if (callStateListener != null)
            EMChatManager.getInstance().removeCallStateChangeListener(callStateListener);
        super.onDestroy();
    }
}
