/*
 * Runs one video call screen, outgoing or incoming, on top of the chat SDK's call manager.
 * onCreate binds the injected views, hands the remote surface to the video call helper and
 * registers the call state listener. It then branches: an outgoing call plays a dial tone and is
 * placed once the remote surface first reports its size, while an incoming call rings, fetches the
 * caller's remark and photo over HTTP and waits for the answer or refuse button. Each state
 * callback does its UI work through runOnUiThread, and callStatus turns outcomes into codes 20151
 * to 20159 that switch status labels; the delayed close after a disconnect returns the last end
 * code as the "endCall" result extra. An unavailable peer is redialed 3 s after each failure until
 * a 60 s timer has fired, and the flags endCallTriggerByMe, isFirst, isInavailable, isOffline and
 * isEnd, shared by the click handlers, the timer thread and the listener, steer that retry and the
 * final label.
 */
package com.velritor.smartframe.mobile.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.model.AVModel;
import com.velritor.smartframe.mobile.model.UserModel;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.CameraHelper;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.NetWorkUtil;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.velritor.smartframe.mobile.view.HxChronometer;
import com.velritor.smartframe.mobile.view.RotateCircleImageView;
import com.velritor.smartframe.mobile.view.RotateTextView;
import com.easemob.EMCallBack;
import com.easemob.chat.EMCallStateChangeListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMVideoCallHelper;
import com.easemob.exceptions.EMServiceNotReadyException;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The ViewInject fields are looked up by id in the layout named here; onCreate uses them straight
 * after super.onCreate, so they must be bound by the time that call returns.
 */
@ContentView(R.layout.activity_portrait_video_call)
public class VideoWaitActivity extends CallActivity implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = VideoWaitActivity.class.getSimpleName();
    
    /**
     * Local camera preview; onCreate draws it above the remote video with setZOrderMediaOverlay
     * and setZOrderOnTop, and on an incoming call it stays invisible until the answer is taken.
     */
    @ViewInject(R.id.local_surface) private SurfaceView localSurface; //本地
    /**
     * Remote video; onCreate gives it to callHelper, and the first size change of its holder is
     * what places an outgoing call. onDestroy sets it back to null.
     */
    @ViewInject(R.id.opposite_surface) private static SurfaceView oppositeSurface; //对方

    @ViewInject(R.id.root_layout) private FrameLayout rootContainer; //界面背景

    @ViewInject(R.id.iv_bg) private ImageView ivBg; //背景图片
    
    private SurfaceHolder localSurfaceHolder;
    /**
     * Gets the oppositeCallback, which forwards every size change to callHelper.onWindowResize.
     */
    private SurfaceHolder oppositeSurfaceHolder;

    @ViewInject(R.id.tv_call_state) private TextView callStateTextView;//通话状态
    /**
     * Shows the peer's remark, or the CANSEENUM extra (the seen count from the server for incoming
     * calls) when the remark is empty; it is hidden and its animation cleared once the call is
     * accepted.
     */
    @ViewInject(R.id.tv_remark) private RotateTextView tvRemark; //备注
    /**
     * This label and the ones below it through tvConnected are switched only by callStatus, which
     * shows one of them per state code.
     */
    @ViewInject(R.id.tv_call_state_refused) private RotateTextView tvRefused; //拒绝
    @ViewInject(R.id.tv_call_state_failure) private RotateTextView tvFailure; //失败
    @ViewInject(R.id.tv_call_state_hang_up) private RotateTextView tvHangUp; //挂断
    @ViewInject(R.id.tv_call_state_no_answer) private RotateTextView tvNoAnswer; //无人接听
    @ViewInject(R.id.tv_call_state_please) private RotateTextView tvPlease; //对方正忙，请稍后
    @ViewInject(R.id.tv_call_state_other_no_answer) private RotateTextView tvOtherNoAnswer; //对方暂时无法接听
    @ViewInject(R.id.tv_call_state_connecting) private RotateTextView tvConnecting; //正在连接
    @ViewInject(R.id.tv_call_state_connected) private RotateTextView tvConnected; //已连接
    
    @ViewInject(R.id.fl_user_head) private FrameLayout flHead; //通话中用户信息
    @ViewInject(R.id.iv_user_head) private RotateCircleImageView ivUserHead; //通话中用户头像
    
    @ViewInject(R.id.rl_top_container) private RelativeLayout topContainer; //通话中顶部信息
    
    /**
     * Its base is reset when the call is accepted, and its text is copied into callDruationText on
     * disconnect and on back press so the saved record carries the shown duration.
     */
    @ViewInject(R.id.chronometer) private HxChronometer chronometer; // 通话时间
    /**
     * Toggled together with topContainer by tapping the root layout, but only while the calling
     * state is NORMAL.
     */
    @ViewInject(R.id.fl_bottom_container) private FrameLayout bottomContainer; //通话中底部操作区域
    /**
     * Answer and refuse row, shown only for an incoming call until it is answered; llBottomSend
     * holds mute, hands-free and hang-up and replaces it afterwards.
     */
    @ViewInject(R.id.ll_bottom_receive) private LinearLayout llBottomReceive; //通话底部操作区
    @ViewInject(R.id.ll_bottom_send) private LinearLayout llBottomSend; //通话底部操作区
    /*发起端*/
    @ViewInject(R.id.qav_send_mute) private ImageView sendMute; //发起端静音
    @ViewInject(R.id.qav_send_handfree) private ImageView sendHandfree; //发起端免提
    @ViewInject(R.id.qav_send_hangup) private ImageView sendHangup; //挂断电话
    /*接收端*/
    @ViewInject(R.id.qav_receive_hangon) private ImageView receiveHangon; //接听
    @ViewInject(R.id.qav_receive_refuse) private ImageView receiveRefuse; //拒绝
    
    /**
     * The SDK's singleton video helper; it receives the remote surface and its resize events, and
     * is detached from the surface in onDestroy.
     */
    EMVideoCallHelper callHelper;

    /**
     * Set by the hang-up and refuse buttons before the SDK is told; the disconnect handler reads
     * it to choose between the hang-up and refused labels, and the delayed redials read it to stop
     * dialing.
     */
    private boolean endCallTriggerByMe = false; //挂断是否由本端发起
    /**
     * Filled 300 ms after onCreate by playMakeCallSounds and stopped when the call is accepted or
     * hung up; until that post runs it holds 0.
     */
    private int streamID; // 拨打电话播放的铃声id
    /**
     * Created with the activity on the main thread, so the posted dial tone start and delayed
     * close both run there.
     */
    private Handler handler = new Handler();
    /**
     * Used only for the single 60 s retry deadline. The task cancels this timer when it fires, so
     * no further task can be scheduled on it; onDestroy cancels it too.
     */
    private final Timer timer = new Timer();
    // 60s后仍无法接通则标记为无人接听
    private TimerTask task = new TimerTask() {
        // Runs once on the Timer's own thread 60 s after the first unavailable error; it only sets
        // isInavailable, so the timeout takes effect at the next unavailable error rather than at
        // once.
        @Override
        public void run() {
            isInavailable = true;
            timer.cancel();
        }
    };
    /**
     * Cleared at the first unavailable error; a TimerTask can be scheduled only once (a second
     * schedule throws IllegalStateException), and this flag keeps the 60 s schedule to a single
     * call.
     */
    private boolean isFirst = true; // 是否第一次呼叫失败
    private boolean isInavailable = false; // 重新呼叫是否已超时
    /**
     * Set on each unavailable error that is not ignored; postDelayedCloseMsg consumes it by
     * resetting it instead of closing, which is how a redial keeps the screen open.
     */
    private boolean isOffline = false; // 对方不在线，正在重新呼叫
    /**
     * Set when this side hangs up a never-answered call in the generic disconnect branch; after
     * that an unavailable error returns early and posts neither a redial nor a close.
     */
    private boolean isEnd = false; // 本端已挂断
    /**
     * Raw screen coordinates of the previous touch event, so each move in onTouch shifts the view
     * by the distance since the last event, not since the press.
     */
    private int lastX;
    private int lastY;
    
    private BitmapUtils bitmapUtils;
    
    /**
     * Pixel size read once from display metrics in onCreate; onTouch uses it as the drag bounds.
     */
    private int screenWidth; //屏幕的宽度
    private int screenHeight; //屏幕的高度
    /**
     * Starts true in onCreate with the button shown selected, flips with the hands-free button and
     * is forced true on answer.
     */
    private boolean isHandsfreeState; // 当前声音状态
    private boolean isMuteState; //是否禁音
    
    /**
     * Set only after answerCall succeeds; decides whether the generic disconnect branch treats the
     * call as an answered one.
     */
    private boolean isAnswered;
    /**
     * Code of the last end state, set by callStatus for 20151 to 20156 or directly to 20156 on the
     * retry timeout; it becomes the "endCall" result extra and stays 0 if no end state was
     * reached.
     */
    private int endCallType; //界面结束状态
    
    /**
     * Builds the screen for one call; the outgoing and incoming branches differ in sound, bottom
     * row and whether the local preview is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance closes at once instead of resuming; none of the surfaces, listener
        // or sounds below are set up on that path.
        if (savedInstanceState != null) {//恢复状态时直接关闭
            finish();
            return;
        } else {
			// 常亮
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
			//计算全屏标志
			toggleHideyBar();
            wave1 = ((ImageView) findViewById(R.id.wave1));
            wave2 = ((ImageView) findViewById(R.id.wave2));
            wave3 = ((ImageView) findViewById(R.id.wave3));
            sendHangup.setOnClickListener(this);
            receiveHangon.setOnClickListener(this);
            receiveRefuse.setOnClickListener(this);
            sendMute.setOnClickListener(this);
            sendHandfree.setOnClickListener(this);
            rootContainer.setOnClickListener(this);
            msgid = UUID.randomUUID().toString();
            // Chooses between the outgoing branch (false, also the default when the extra is
            // absent) and the incoming branch below.
            isInComingCall = getIntent().getBooleanExtra("isComingCall", false);
            
            //对方提供的参数
            String framePhoto = getIntent().getStringExtra("FRAMEPHOTO");
            // Peer id: an outgoing dial prefixes it with "f", and getVideoUserRequest drops its
            // first character.
            username = getIntent().getStringExtra("VIDEOID");
            String remark = getIntent().getStringExtra("REMARK");
            String canseeNum = getIntent().getStringExtra("CANSEENUM");
            
            DisplayMetrics dm = getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
            
            // The loading and failure placeholders are the same default drawable, so a missing or
            // bad photo URL still leaves an image in the head view.
            bitmapUtils = new BitmapUtils(this);
            bitmapUtils.configMemoryCacheEnabled(true);
            bitmapUtils.configDiskCacheEnabled(true);
            bitmapUtils.configDefaultLoadingImage(R.drawable.icon_av_defult);
            bitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_av_defult);

            // Keeps the small local preview drawn over the full-size remote surface.
            localSurface.setZOrderMediaOverlay(true);
            localSurface.setZOrderOnTop(true);
            localSurfaceHolder = localSurface.getHolder();
            
            callHelper = EMVideoCallHelper.getInstance();
            
            // Capture is started from localCallback.surfaceChanged, so the helper must exist
            // before the local holder's callback is added below.
            cameraHelper = new CameraHelper(callHelper, localSurfaceHolder);
            cameraHelper.setContext(this);
            
            oppositeSurfaceHolder = oppositeSurface.getHolder();
            // 设置通话视频参数
            callHelper.setSurfaceView(oppositeSurface);
            localSurfaceHolder.addCallback(new localCallback());
            oppositeSurfaceHolder.addCallback(new oppositeCallback());
            // Registered before an outgoing dial can happen, since that dial only occurs later in
            // the remote surface callback.
            addCallStateListener();
            
            ivBg.setVisibility(View.VISIBLE);
            
            sendHandfree.setSelected(true);
            isHandsfreeState = true;
            showWaveAnimation(); //动画
            if (!isInComingCall) { // 发起通话
            	//设置头像
            	bitmapUtils.display(ivUserHead, framePhoto);
            	//设置备注
            	if (!StringUtils.isEmpty(remark)) {
            		tvRemark.setText(remark);
				} else {
					tvRemark.setText(canseeNum);
				}
            	
            	// One-stream pool on the ring stream; load returns before the sound is ready,
            	// playback starts 300 ms later on the handler, and the returned stream id is kept
            	// for stop().
            	soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
				outgoing = soundPool.load(this, R.raw.outgoing, 1);
        		llBottomReceive.setVisibility(View.GONE);
        		llBottomSend.setVisibility(View.VISIBLE);
                // Initial status text; the CONNECTING callback sets the same string again.
                String st = getResources().getString(R.string.Are_connected_to_each_other);
                callStateTextView.setText(st);

                handler.postDelayed(new Runnable() {
					public void run() {
						streamID = playMakeCallSounds();
					}
				}, 300);
            } else { // 有电话进来
                // Incoming: the device's default ringtone plays with ringtone mode and
                // speakerphone on, the caller details are fetched, and the local preview stays
                // hidden until the answer is taken.
                Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            	audioManager.setMode(AudioManager.MODE_RINGTONE);
            	audioManager.setSpeakerphoneOn(true);
            	ringtone = RingtoneManager.getRingtone(this, ringUri);
            	ringtone.play();
            	getVideoUserRequest();
            	llBottomSend.setVisibility(View.GONE);
                llBottomReceive.setVisibility(View.VISIBLE);
                localSurface.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * 初始化大小
     */
    private void initLocSurfaceParams() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        float widthWindow = metric.widthPixels;
        float heightWindow = metric.heightPixels;
        
        ViewGroup.LayoutParams locLayoutParams = localSurface.getLayoutParams();
        locLayoutParams.width = (int) getResources().getDimension(R.dimen.video_location_width);
        
        float proportion = heightWindow / widthWindow;
        float locHeight = locLayoutParams.width * proportion;
        
        locLayoutParams.height = (int) locHeight;
        localSurface.setLayoutParams(locLayoutParams);
    }

    /**
     * set call state listener
     */
    void addCallStateListener() {
        callStateListener = new EMCallStateChangeListener() {
            @Override
            public void onCallStateChanged(CallState callState, final CallError error) {
                switch (callState) {
                case CONNECTING:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            callStatus(20157);
                            callStateTextView.setText(R.string.Are_connected_to_each_other);
                        }
                    });
                    break;
                case CONNECTED:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            callStatus(20158);
                            callStateTextView.setText(R.string.have_connected_with);
                        }
                    });
                    break;
                case ACCEPTED:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // soundPool is created only for outgoing calls, so an incoming
                                // call skips this stop; an exception from stop is ignored so the
                                // remaining accept steps still run.
                                if (soundPool != null) {
                                    soundPool.stop(streamID);
                                }
                            } catch (Exception e) {
                            }
                            
                            openSpeakerOn();
                            ivBg.setVisibility(View.GONE);
                            callStatus(20159);
                            // Basing the chronometer on the current elapsed time makes it count
                            // from zero at the moment of acceptance.
                            chronometer.setBase(SystemClock.elapsedRealtime());
                            // duration start
                            chronometer.start();
                            
                            tvRemark.setVisibility(View.INVISIBLE);
                            tvRemark.clearAnimation();
                            flHead.setVisibility(View.INVISIBLE);
                            cancalWaveAnimation();
                            
                            callStateTextView.setText(R.string.In_the_call);
                            // NORMAL is the state onClick checks before letting a tap on the root
                            // toggle the top and bottom bars.
                            callingState = CallingState.NORMAL;
                        }
                    });
                    break;
                case DISCONNNECTED:
                    final CallError fError = error;
                    runOnUiThread(new Runnable() {
                        // Waits 1 s, then re-enables the hang-up button; unless isOffline is set,
                        // it clears the global video-call flag, saves the call record, starts an
                        // 800 ms fade on the root, returns endCallType as the "endCall" extra with
                        // RESULT_OK and finishes. With isOffline set it only resets isOffline and
                        // leaves the screen open.
                        private void postDelayedCloseMsg() {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendHangup.setEnabled(true);
                                    if (!isOffline) {
                                        GlobalConfig.getInstance().setVideoCall(false);
                                    	saveCallRecord(1); // 保存通话记录
                                    	Animation animation = new AlphaAnimation(1.0F, 0.0F);
                                    	animation.setDuration(800L);
                                    	rootContainer.startAnimation(animation);

                                        cancalWaveAnimation();
                                        Intent intent = new Intent();
                                        intent.putExtra("endCall", endCallType);
                                        VideoWaitActivity.this.setResult(RESULT_OK, intent);
                                        finish();
									} else {
										isOffline = false;
									}
                                }
                            }, 1000L);
                        }

                        @Override
                        public void run() {
                            // Stopped and read here so that callDruationText holds the final
                            // displayed duration before saveCallRecord runs in the delayed close.
                            chronometer.stop();
                            callDruationText = chronometer.getText().toString();
                            String refused = getResources().getString(R.string.The_other_party_refused_to_accept);
                            String connectionFailure = getResources().getString(R.string.Connection_failure);
                            String please = getResources().getString(R.string.The_other_is_on_the_phone_please);
                            String otherNoAnswer = getResources().getString(R.string.The_other_party_did_not_answer_new);
                            String hangUp = getResources().getString(R.string.hang_up);
                            String noAnswer = getResources().getString(R.string.did_not_answer);

                            if (fError == CallError.REJECTED) {
                                callingState = CallingState.BEREFUESD;
                                callStatus(20151);
                                callStateTextView.setText(refused);
                            } else if (fError == CallError.ERROR_TRANSPORT) {
                                callStatus(20152);
                                callStateTextView.setText(connectionFailure);
                            } else if (fError == CallError.ERROR_INAVAILABLE) {
                                // 根据不同的状态显示不同的界面
                            	if (isEnd) { // 一键视频第二次呼叫本身没接通时（对方已挂断）
                            		return;
                            	}
                            	isOffline = true;
                            	
                            	// Timed out: a close is posted here and the post after the chain
                            	// adds a second one; the first to run finds isOffline true and
                            	// only resets it, so the second closes the screen with end code
                            	// 20156.
                            	if (isInavailable) { // 一键视频第二次呼叫本身没接通时（对方“无人接听”）
                            		callingState = CallingState.CANCED;
                                    callStateTextView.setText(noAnswer);
                                    endCallType = 20156;
                                    postDelayedCloseMsg();
								} else if (!isInavailable && isFirst) { // 一键视频第一次呼叫失败
									isFirst = false;
									timer.schedule(task, 60*1000); // 开始计算60s
									new Handler().postDelayed(new Runnable() {
										
										@Override
										public void run() {
											// No redial once this side has hung up or left.
											if (endCallTriggerByMe || isFinishing()) {
												return;
											}
											try {
												EMChatManager.getInstance().makeVideoCall("f"+username);
											} catch (EMServiceNotReadyException e) {
												e.printStackTrace();
											}
										}
									}, 3000);
								} else { // 一键视频第二次呼叫
									new Handler().postDelayed(new Runnable() {
										
										@Override
										public void run() {
											if (endCallTriggerByMe || isFinishing()) {
												return;
											}
											try {
												EMChatManager.getInstance().makeVideoCall("f"+username);
											} catch (EMServiceNotReadyException e) {
												e.printStackTrace();
											}
										}
									}, 3000);
								}
                            } else if (!isInComingCall && "error_noresponse".equals(fError.toString())) {
                                callStatus(20156);
                                callingState = CallingState.CANCED;
                                callStateTextView.setText(noAnswer);
                            } else if (fError == CallError.ERROR_BUSY) {
                                callStatus(20153);
                                callingState = CallingState.BUSY;
                                callStateTextView.setText(please);
                            } else if (fError == CallError.ERROR_NORESPONSE) {
                                callStatus(20154);
                                callingState = CallingState.NORESPONSE;
                                callStateTextView.setText(otherNoAnswer);
                            } else {
                            	if (isAnswered) { //别人给我打电话了，我接了，后来我挂斷了，就显示正常挂斷
                            		callingState = CallingState.NORMAL;
                                	if (endCallTriggerByMe) {
                                		callStatus(20155);
                                        callStateTextView.setText(hangUp);
									} else {
										callStatus(20151);
                                        callStateTextView.setText(refused);
									}
                        		} else if (isInComingCall) {
                        			callingState = CallingState.UNANSWERED;
                                    if (endCallTriggerByMe) {
                                    	isEnd = true;
                                    	callStatus(20155);
                                        callStateTextView.setText(hangUp);
									} else {
										callStatus(20151);
                                        callStateTextView.setText(refused);
									}
                                } else {
                                	callingState = CallingState.CANCED;
                                	if (endCallTriggerByMe) {
                                		isEnd = true;
                                		callStatus(20155);
                                        callStateTextView.setText(hangUp);
									} else {
										callStatus(20151);
                                        callStateTextView.setText(refused);
									}
                                }
                            }
                            // Posted for every disconnect except the isEnd early return; after an
                            // unavailable error that has not timed out, isOffline makes this post
                            // keep the screen open.
                            postDelayedCloseMsg();
                        }
                    });

                    break;

                default:
                    break;
                }
            }
        };

        EMChatManager.getInstance().addVoiceCallStateChangeListener(callStateListener);
    }

    /**
     * Handles the root tap and all call buttons; each button that ends or answers a call falls
     * back to saving the record and finishing at once when the SDK call throws.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.root_layout:
            if (callingState == CallingState.NORMAL) { //隐藏和展示底部操作栏
                if (bottomContainer.getVisibility() == View.VISIBLE) {
                    bottomContainer.setVisibility(View.GONE);
                    topContainer.setVisibility(View.GONE);
                } else {
                    bottomContainer.setVisibility(View.VISIBLE);
                    topContainer.setVisibility(View.VISIBLE);
                }
            }
            break;
        // Toggles speakerphone through openSpeakerOn and closeSpeakerOn, keeping the button's
        // selected state and isHandsfreeState in step.
        case R.id.qav_send_handfree: //免提
            if (isHandsfreeState) {
                sendHandfree.setSelected(false);
                closeSpeakerOn();
                isHandsfreeState = false;
            } else {
                sendHandfree.setSelected(true);
                openSpeakerOn();
                isHandsfreeState = true;
            }
            break;
        // The button is enabled again by postDelayedCloseMsg 1 s after the disconnect.
        // endCallTriggerByMe is set before endCall so the disconnect handler and any pending
        // redial already see it; if endCall throws, no disconnect callback is waited for and the
        // record is saved and the screen closed right here.
        case R.id.qav_send_hangup: //挂断
        	// 停止旋屏监听
        	cameraHelper.stopOrientationChangeListener();
        	// 避免重复提交
            sendHangup.setEnabled(false);
            if (soundPool != null) {
            	soundPool.stop(this.streamID);
            }
            chronometer.stop();
            endCallTriggerByMe = true;
            callStateTextView.setText(getResources().getString(R.string.hanging_up));
            if (isInComingCall) {
                try {
                    EMChatManager.getInstance().endCall();
                } catch (Exception e) {
                    saveCallRecord(1);
                    // 停止旋屏监听
                    cameraHelper.stopOrientationChangeListener();
                    finish();
                }
            } else {
                try {
                    EMChatManager.getInstance().endCall();
    			}catch (Exception e) {
    				saveCallRecord(1);
    				// 停止旋屏监听
    				cameraHelper.stopOrientationChangeListener();
    				finish();
    			}
			}
            break;
        // Flips the system microphone mute and keeps the button's selected state and isMuteState
        // in step.
        case R.id.qav_send_mute:
        	if (isMuteState) {
                sendMute.setSelected(false);
                audioManager.setMicrophoneMute(false);
                isMuteState = false;
            } else {
                sendMute.setSelected(true);
                audioManager.setMicrophoneMute(true);
                isMuteState = true;
            }
            break;
        // Refusing an incoming call stops the ringtone and calls rejectCall; callingState becomes
        // REFUESD afterwards even when rejectCall threw and finish was already requested.
        case R.id.qav_receive_refuse: // 挂断
        	// 停止旋屏监听
        	cameraHelper.stopOrientationChangeListener();
            receiveRefuse.setEnabled(false);
            if (ringtone != null) {
                ringtone.stop();
            }
            endCallTriggerByMe = true;
            try {
				EMChatManager.getInstance().rejectCall();
			}catch (Exception e) {
				saveCallRecord(1);
				// 停止旋屏监听
				cameraHelper.stopOrientationChangeListener();
				finish();
			}
            callingState = CallingState.REFUESD;
            break;
        // On an available network that is not Wi-Fi, with the Wi-Fi switch setting enabled,
        // answering first asks through showNetDialog, whose confirm button repeats the steps
        // below; otherwise the call is answered at once.
        case R.id.qav_receive_hangon: // 接听
        	if (NetWorkUtil.isNetworkAvailable(this) && !NetWorkUtil.isWifi(this) 
        			&& GlobalConfig.getInstance().isSwitchWifi()) {
        		showNetDialog();
			} else {
				receiveHangon.setEnabled(false);
				if (ringtone != null) {
		            ringtone.stop();
		        }
				if (isInComingCall) {
					try {
						callStateTextView.setText("正在接听...");
						EMChatManager.getInstance().answerCall();
						cameraHelper.setStartFlag(true);
						openSpeakerOn();
						sendHandfree.setSelected(true);
						isHandsfreeState = true;
						isAnswered = true;
					} catch (Exception e) {
						saveCallRecord(1);
						// 停止旋屏监听
						cameraHelper.stopOrientationChangeListener();
						// A failed answer logs into the chat service again and closes; the return
						// skips the layout switch below.
						hxReLogin();
						finish();
						return;
					}
				} 
				// After a successful answer the receive row gives way to the send row and the
				// local preview appears over the call.
				llBottomReceive.setVisibility(View.GONE);
				llBottomSend.setVisibility(View.VISIBLE);
				localSurface.setVisibility(View.VISIBLE);
				ivBg.setVisibility(View.GONE);
			}
            break;
        default:
            break;
        }
    }

    /**
     * SurfaceView for local preview屏幕所在的view
     *
     */
    class localCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			cameraHelper.startCapture();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }

    }

    /**
     * SurfaceView for opposite user's video
     */
    class oppositeCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // SURFACE_TYPE_PUSH_BUFFERS is deprecated since API 11, where the system sets the type
            // itself, so this call only has an effect below that level.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            callHelper.onWindowResize(width, height, format);
            // An outgoing call is placed from here, once the remote surface has a size; the
            // condition tests the helper's start flag that a successful dial sets, and incoming
            // calls never dial from here.
            if (!cameraHelper.isStarted() && !isInComingCall){
            	// The global video-call flag is set before dialing and cleared again in
            	// postDelayedCloseMsg.
            	GlobalConfig.getInstance().setVideoCall(true);
            	try {
            		EMChatManager.getInstance().makeVideoCall("f"+username);
            		cameraHelper.setStartFlag(true);
            	} catch (EMServiceNotReadyException e) {
            		cameraHelper.stopOrientationChangeListener();
            		hxReLogin();
            		finish();
            	}
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }

    }

    /**
     * Cancelling the timer keeps the 60 s task from running after the screen is gone; Timer.cancel
     * has no effect when called again. Exceptions from the teardown are dropped, which also covers
     * onCreate returning early before this class created its camera helper.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        try {
        	cameraHelper.stopOrientationChangeListener();
            callHelper.setSurfaceView(null);
            cameraHelper.stopCapture();
            oppositeSurface = null;
            cameraHelper = null;
		} catch (Exception e) {
		}
    }

    /**
     * Ends the call and closes at once, saving the record with the duration shown so far, without
     * waiting for the disconnect callback or setting a result.
     */
    @Override
    public void onBackPressed() {
        // 停止旋屏监听
    	cameraHelper.stopOrientationChangeListener();
        EMChatManager.getInstance().endCall();
        callDruationText = chronometer.getText().toString();
        saveCallRecord(1); // 保存通话记录
        finish();
    }
    
    /**
     * 计算全屏所需的系统界面标志（未应用到界面）
     */
    @SuppressLint("NewApi") 
    public void toggleHideyBar() {
		 
		 int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
		 int newUiOptions = uiOptions;
		 if (android.os.Build.VERSION.SDK_INT >= 14) {
		     newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		 }
		 if (android.os.Build.VERSION.SDK_INT >= 16) {
		     newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		 }
		 if (android.os.Build.VERSION.SDK_INT >= 18) {
		     newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		 }
		}
    
    /**
     * 查询请求
     */
    private void getVideoUserRequest() {
    	String identifier = "";
    	if (!StringUtils.isEmpty(username)) {
    		identifier = username.substring(1, username.length()); 
		}
		HttpUtils mHttpUtils = new HttpUtils();
		// GET responses are served from the xUtils cache for 5000 ms after fetching, so a repeat
		// request within that window does not reach the server.
		mHttpUtils.configDefaultHttpCacheExpiry(5000); // 5s刷新一次

		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		params.addQueryStringParameter("id", identifier);
		params.addQueryStringParameter("type", "1");
		params.addQueryStringParameter("receiveId", GlobalConfig.getInstance().getUserModel().getId() + "");
		
		mHttpUtils.send(HttpRequest.HttpMethod.GET, "https://api.photoframe.example/api/Videos/GetVideoUser", params,
				new HttpRequestCallBack<AVModel>(this, AVModel.class) {
					@Override
					public void updateSuccess(AVModel model) {
						if (!StringUtils.isEmpty(model.getRemarkToFrame())) {
		            		tvRemark.setText(model.getRemarkToFrame());
						} else {
							tvRemark.setText(model.getCanseeNum() + "");
						}
		            	bitmapUtils.display(ivUserHead, model.getFramePhoto());
					}

					@Override
					public void onFailure(HttpException e, String message) {
						super.onFailure(e, message);
					}
				});
	}
    
    /**
     * showBackDialog runs on each back key down, and the event still goes on to the default
     * handling afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		showBackDialog();
    	}
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * 如果重新登录失败，再次登录一次
     */
    private void hxReLogin() {
    	UserModel model = GlobalConfig.getInstance().getUserModel();
		if (NetWorkUtil.isNetworkAvailable(this)) { //检测是否有网络
		    if (model == null || StringUtils.isEmpty(model.getPassword())) {
		    	AlertToast.alert(R.string.Is_not_login);
		        Intent intent = new Intent(this, LoginActivity.class);
		        intent.putExtra("phoneNum", model != null ? model.getTel() : null);
		        intent.putExtra("key_to_login", 3);
		        startActivity(intent);
		    } else { //重连
		    	EMChatManager.getInstance().login("a"+model.getId(), model.getPassword(), new EMCallBack() {//回调
			           @Override
			           public void onSuccess() {
			            runOnUiThread(new Runnable() {
			             public void run() {
			              EMGroupManager.getInstance().loadAllGroups();
			              EMChatManager.getInstance().loadAllConversations();
			             }
			            });
			           }
			           @Override
			           public void onProgress(int progress, String status) {
			        	   Log.e(TAG, status);
			           }
			           @Override
			           public void onError(int code, String message) {
			        	   AlertToast.alertOnUIThread(VideoWaitActivity.this, VideoWaitActivity.this.getString(R.string.Is_not_yet_connected_to_the_server));
			        	   Log.e(TAG, code+message);
			           }
				});
		    }
		} else {
			AlertToast.alert(R.string.Is_not_net); //没有网络就提示
		}
    }
    
    /**
     * 通话状态
     */
    private void callStatus(int type) {
    	switch (type) {
		case 20151: // 拒绝
			tvConnecting.setVisibility(View.GONE);
       		tvConnected.setVisibility(View.GONE);
			tvRefused.setVisibility(View.VISIBLE);
			chronometer.setVisibility(View.GONE);
			endCallType = type;
			break;
		case 20152: // 失败
			tvConnecting.setVisibility(View.GONE);
       		tvConnected.setVisibility(View.GONE);
			tvFailure.setVisibility(View.VISIBLE);
			chronometer.setVisibility(View.GONE);
			endCallType = type;
			break;
		case 20153: // 对方正忙，请稍后
			tvConnecting.setVisibility(View.GONE);
       		tvConnected.setVisibility(View.GONE);
			tvPlease.setVisibility(View.VISIBLE);
			chronometer.setVisibility(View.GONE);
			endCallType = type;
			break;
		case 20154: // 对方暂时无法接听
			tvConnecting.setVisibility(View.GONE);
       		tvConnected.setVisibility(View.GONE);
			tvOtherNoAnswer.setVisibility(View.VISIBLE);
			chronometer.setVisibility(View.GONE);
			endCallType = type;
			break;
		case 20155: // 我的挂断
			tvConnecting.setVisibility(View.GONE);
       		tvConnected.setVisibility(View.GONE);
			tvHangUp.setVisibility(View.VISIBLE);
			chronometer.setVisibility(View.GONE);
			endCallType = type;
			break;
		case 20156: // 对方没人接
			tvConnecting.setVisibility(View.GONE);
       		tvConnected.setVisibility(View.GONE);
			tvNoAnswer.setVisibility(View.VISIBLE);
			chronometer.setVisibility(View.GONE);
			endCallType = type;
			break;
		case 20157: // 正在连接
			tvConnecting.setVisibility(View.VISIBLE);
			chronometer.setVisibility(View.GONE);
			break;
		case 20158: // 连接成功
			tvConnecting.setVisibility(View.GONE);
			tvConnected.setVisibility(View.VISIBLE);
			break;
		case 20159: // 接通了
			tvConnected.setVisibility(View.GONE);
			chronometer.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
    }
    
    /**
     * 显示网络切换对话框
     */
    private void showNetDialog() {
    	View mView = LayoutInflater.from(this).inflate(R.layout.dialog_common, null);
    	// JELLY_BEAN is API 16, so the 15 dp side padding is added on API 16 and below.
    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) { 
	        mView.setPadding(SystemTool.dp2px(this, 15), 0, SystemTool.dp2px(this, 15), 0);
	    }
    	
    	TextView title = (TextView) mView.findViewById(R.id.dialog_title_tv);
    	TextView content = (TextView) mView.findViewById(R.id.dialog_title_content);
    	Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
    	Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_sure);
    	
    	content.setMovementMethod(ScrollingMovementMethod.getInstance()); // 滚动
    	title.setText(R.string.toast);
    	content.setText(R.string.toast_net_upload);
    	btnCancel.setText(R.string.cancel);
    	btnSure.setText(R.string.sure);
    	
    	// Local dialog; both button listeners capture it as final so they can dismiss it.
    	final Dialog netDialog = new Dialog(this, R.style.Base_Dialog);
    	netDialog.setContentView(mView);
    	
    	btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	netDialog.dismiss();
            }
        });
    	btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	netDialog.dismiss();
            	receiveHangon.setEnabled(false);
    			if (ringtone != null) {
    	            ringtone.stop();
    	        }
    			if (isInComingCall) {
    				try {
    					callStateTextView.setText("正在接听...");
    					EMChatManager.getInstance().answerCall();
    					cameraHelper.setStartFlag(true);
    					openSpeakerOn();
    					sendHandfree.setSelected(true);
    					isHandsfreeState = true;
    					isAnswered = true;
    				} catch (Exception e) {
    					saveCallRecord(1);
    					// 停止旋屏监听
    					cameraHelper.stopOrientationChangeListener();
    					hxReLogin();
    					finish();
    					return;
    				}
    			} 
    				llBottomReceive.setVisibility(View.GONE);
    				llBottomSend.setVisibility(View.VISIBLE);
    				localSurface.setVisibility(View.VISIBLE);
    				ivBg.setVisibility(View.GONE);
            }
        });
    	
    	netDialog.show();
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = (int) event.getRawX();
			lastY = (int) event.getRawY();
			break;

		case MotionEvent.ACTION_MOVE:
			int dx = (int) event.getRawX() - lastX;   // 偏移量
			int dy = (int) event.getRawY() - lastY;
			
			int left = v.getLeft() + dx;
			int top = v.getTop() + dy;
			int right = v.getRight() + dx;
			int bottom = v.getBottom() + dy;
			
			if (left < 0) { // 检测边界，左上角
				left = 0;
				right = left + v.getWidth();
			}
			if (right > screenWidth) { // 右下角
				right = screenWidth;
				left = right - v.getWidth();
			}
			if (top < 0) {
				top = 0;
				bottom = top + v.getHeight();
			}
			if (bottom > screenHeight) {
				bottom = screenHeight;
				top = bottom - v.getHeight();
			}
			
			// The stored position is updated after each move so the next delta is measured from
			// this event.
			lastX = (int) event.getRawX();
			lastY = (int) event.getRawY();
			v.layout(left, top, right, bottom); // 更新界面
			break;

		default:
			break;
		}
		return true;
	}
}
