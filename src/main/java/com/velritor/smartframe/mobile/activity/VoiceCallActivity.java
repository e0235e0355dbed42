/*
 * Runs a one-to-one voice call screen over the Easemob chat SDK, either placing an outgoing call
 * or ringing for an incoming one, as chosen by the launching intent. onCreate sets up the views
 * and starts dialling or ringing. addCallStateListener then drives the UI from the SDK's call
 * states, while onClick handles the mute, speaker, hang-up, refuse and answer buttons. Shared
 * flags such as endCallTriggerByMe, isAnswered, isOffline and isEnd carry what the buttons did
 * into the disconnect handler. That handler picks an end code, retries unreachable outgoing calls
 * for up to 60 seconds, and finally saves the call record and returns the code to the caller.
 */
package com.velritor.smartframe.mobile.activity;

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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.Chronometer;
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
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.NetWorkUtil;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.velritor.smartframe.mobile.view.CircleImageView;
import com.easemob.EMCallBack;
import com.easemob.chat.EMCallStateChangeListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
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
 * 单聊语音电话界面
 * 
 */
@ContentView(R.layout.activity_voice_call)
public class VoiceCallActivity extends CallActivity implements View.OnClickListener {

	private static final String TAG = VoiceCallActivity.class.getSimpleName();
	@ViewInject(R.id.chronometer)
	private Chronometer chronometer;
	@ViewInject(R.id.tv_call_state)
	private TextView callStateTextView;
	@ViewInject(R.id.tv_remark)
	private TextView tvRemark;
	@ViewInject(R.id.iv_user_head)
	private CircleImageView ivUserHead;
	@ViewInject(R.id.tv_net)
	private TextView tvNet;
	@ViewInject(R.id.ll_voice_send)
	private LinearLayout llBottomSend;
	@ViewInject(R.id.qav_voice_send_mute)
	private Button sendMute;
	@ViewInject(R.id.qav_voice_send_handfree)
	private Button sendHandfree;
	@ViewInject(R.id.qav_voice_send_hangup)
	private Button sendHangup;

	@ViewInject(R.id.rl_voice_receive)
	private RelativeLayout rlBottomReceive;
	@ViewInject(R.id.qav_voice_receive_hangon)
	private ImageView receiveHangon;
	@ViewInject(R.id.qav_voice_receive_refuse)
	private ImageView receiveRefuse;
	private BitmapUtils bitmapUtils;

	/**
	 * Connecting text, set only on the outgoing path; the CONNECTING state shows it again.
	 */
	String st1;
	private boolean endCallTriggerByMe = false;
	private Handler handler = new Handler();
	private boolean isAnswered = false;
	private boolean isMuteState;
	private boolean isHandsfreeState;
	/**
	 * Outcome code put into the result intent under "endCall" when the screen closes; each
	 * disconnect branch assigns its own value.
	 */
	private int endCallType;

	/**
	 * Bounds the redial loop for unreachable peers: the task is scheduled once for 60000 ms. When
	 * it fires it sets isInavailable and cancels the timer, so it can run only once.
	 */
	private final Timer timer = new Timer();
	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isInavailable = true;
			timer.cancel();
		}
	};
	/**
	 * Cleared on the first unreachable disconnect so the 60 second task is scheduled only once.
	 */
	private boolean isFirst = true;
	private boolean isInavailable = false;
	/**
	 * Set while a redial is pending after an unreachable disconnect; the delayed close sees it,
	 * clears it and skips closing the screen.
	 */
	private boolean isOffline = false;
	/**
	 * Set when the user ends a call that was never answered; a later unreachable disconnect is
	 * then ignored and starts no redial.
	 */
	private boolean isEnd = false;

	// 正在播放的id
	private int streamID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null saved state means the system re-created the activity, and the old call is not
		// resumed, so the screen just closes.
		if (savedInstanceState != null) {
			finish();
		} else {

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mTintManager.setStatusBarTintColor(getResources().getColor(R.color.main_status_bar_transparent));

			wave1 = (ImageView) findViewById(R.id.wave1);
			wave2 = (ImageView) findViewById(R.id.wave2);
			wave3 = (ImageView) findViewById(R.id.wave3);

			sendHangup.setOnClickListener(this);

			receiveRefuse.setOnClickListener(this);
			receiveHangon.setOnClickListener(this);
			sendMute.setOnClickListener(this);
			sendHandfree.setOnClickListener(this);

			addCallStateListener();
			// 生成唯一Id
			msgid = UUID.randomUUID().toString();

			isInComingCall = getIntent().getBooleanExtra("isComingCall", false);
			String framePhoto = getIntent().getStringExtra("FRAMEPHOTO");
			username = getIntent().getStringExtra("VIDEOID");
			String remark = getIntent().getStringExtra("REMARK");
			String canseeNum = getIntent().getStringExtra("CANSEENUM");

			bitmapUtils = new BitmapUtils(this);
			bitmapUtils.configMemoryCacheEnabled(true);
			bitmapUtils.configDiskCacheEnabled(true);
			bitmapUtils.configDefaultLoadingImage(R.drawable.icon_av_defult);
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_av_defult);

			// The speaker starts on, and the toggle state starts true to match the button.
			sendHandfree.setSelected(true);
			isHandsfreeState = true;
			// 正在呼叫波纹动画
			showWaveAnimation();

			// 拨打电话
			if (!isInComingCall) {
				// The photo is loaded only for http or https URLs; otherwise the default image set
				// above stays.
				if (URLUtil.isNetworkUrl(framePhoto)) {
					bitmapUtils.display(ivUserHead, framePhoto);
				}
				if (!StringUtils.isEmpty(remark)) {
					tvRemark.setText(remark);
				} else {
					tvRemark.setText(canseeNum);
				}
				// 拨打
				soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
				outgoing = soundPool.load(this, R.raw.outgoing, 1);
				rlBottomReceive.setVisibility(View.INVISIBLE);
				llBottomSend.setVisibility(View.VISIBLE);
				st1 = getResources().getString(R.string.Are_connected_to_each_other);
				callStateTextView.setText(st1);
				// 让其等待300ms再播放铃声
				handler.postDelayed(new Runnable() {
					public void run() {
						streamID = playMakeCallSounds();
					}
				}, 300);
				GlobalConfig.getInstance().setVoiceCall(true);
				try {
					// Callee ids get an "f" prefix; the same prefix is used by each redial. If the
					// SDK service is not ready, a re-login is started and the screen closes
					// without a call.
					EMChatManager.getInstance().makeVoiceCall("f" + username);
				} catch (EMServiceNotReadyException e1) {
					hxReLogin();
					finish();
				}
			}
			// 呼入电话
			else {
				// Incoming calls get the caller's name and photo from the server, while the
				// device's default ringtone plays on the speaker.
				getVideoUserRequest();
				rlBottomReceive.setVisibility(View.VISIBLE);
				llBottomSend.setVisibility(View.INVISIBLE);
				// 声音播放器
				Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				audioManager.setMode(AudioManager.MODE_RINGTONE);
				audioManager.setSpeakerphoneOn(true);
				ringtone = RingtoneManager.getRingtone(this, ringUri);
				ringtone.play();
			}
		}
	}

	void addCallStateListener() {

		callStateListener = new EMCallStateChangeListener() {
			@Override
			public void onCallStateChanged(CallState callState, final CallError error) {

				switch (callState) {

				case CONNECTING:
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							callStateTextView.setText(st1);
						}
					});
					break;
				case CONNECTED:
					runOnUiThread(new Runnable() {

						public void run() {
							String st3 = getResources().getString(R.string.have_connected_with);
							callStateTextView.setText(st3);
						}
					});
					break;
				case ACCEPTED:
					runOnUiThread(new Runnable() {
						@SuppressWarnings("deprecation")
						public void run() {
							try {
								// Stops the outgoing ring using the stream id saved by the delayed
								// play in onCreate.
								if (soundPool != null) {
									soundPool.stop(streamID);
								}
							} catch (Exception e) {
							}
							openSpeakerOn();
							cancalWaveAnimation();
							wave1.setVisibility(View.GONE);
							wave2.setVisibility(View.GONE);
							wave3.setVisibility(View.GONE);
							chronometer.setVisibility(View.VISIBLE);
							// 算时间
							chronometer.setBase(SystemClock.elapsedRealtime());
							chronometer.start();
							String str4 = getResources().getString(R.string.In_the_call);
							callStateTextView.setText(str4);
							callingState = CallingState.NORMAL;
						}
					});
					break;
				case DISCONNNECTED:

					// Copied to a final local so the UI-thread runnable can read it.
					final CallError fError = error;
					runOnUiThread(new Runnable() {
						// 1秒后保存通话记录并关闭界面（离线重拨中则跳过）
						private void postDelayedCloseMsg() {

							// The close waits 1000 ms so the final state text stays visible, then
							// fades the root layout over 800 ms. If isOffline is set, the run only
							// clears that flag and leaves the screen open for the redial.
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									if (!isOffline) {
										GlobalConfig.getInstance().setVoiceCall(false);
										saveCallRecord(0);

										Animation animation = new AlphaAnimation(1.0f, 0.0f);
										animation.setDuration(800);
										findViewById(R.id.root_layout).startAnimation(animation);
										Intent intent = new Intent();
										intent.putExtra("endCall", endCallType);
										setResult(RESULT_OK, intent);
										finish();
									} else {
										isOffline = false;
									}

								}
							}, 1000L);
						}

						@Override
						public void run() {
							chronometer.stop();
							// Read before the branches below so the saved record gets the talk
							// time shown when the call ended.
							callDruationText = chronometer.getText().toString();

							String s1 = getResources().getString(R.string.The_other_party_refused_to_accept);
							String s2 = getResources().getString(R.string.Connection_failure);
							String s3 = getResources().getString(R.string.The_other_is_on_the_phone_please);
							String s4 = getResources().getString(R.string.The_other_party_did_not_answer_new);
							String s5 = getResources().getString(R.string.hang_up);
							String s6 = getResources().getString(R.string.did_not_answer);
							if (fError == CallError.REJECTED) {
								callingState = CallingState.BEREFUESD;
								callStateTextView.setText(s1);
								endCallType = 20151;
							} else if (fError == CallError.ERROR_TRANSPORT) {
								callStateTextView.setText(s2);
								endCallType = 20152;
							} else if (fError == CallError.ERROR_INAVAILABLE) {
								// Unreachable peer. Each such disconnect sets isOffline, so the
								// close posted at the end of this method is skipped. A redial
								// follows 3000 ms later. Once the 60 s task has fired, the call is
								// marked unanswered and closed instead. That path queues two
								// closes; the first only clears isOffline and the second finishes.
								if (isEnd) {
									return;
								}
								isOffline = true;

								if (isInavailable) {
									callingState = CallingState.CANCED;
									callStateTextView.setText(s6);
									endCallType = 20156;
									postDelayedCloseMsg();
								} else if (!isInavailable && isFirst) {
									isFirst = false;
									// Starts the 60 second window on the first unreachable
									// disconnect only; later ones take the else branch and just
									// redial.
									timer.schedule(task, 60000);

									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											// 本端已挂断或离开则不再重拨
											if (endCallTriggerByMe || isFinishing()) {
												return;
											}
											try {
												EMChatManager.getInstance().makeVoiceCall("f" + username);
											} catch (EMServiceNotReadyException e) {
												e.printStackTrace();
											}

										}
									}, 3000);

								} else {
									new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
											if (endCallTriggerByMe || isFinishing()) {
												return;
											}
											try {
												EMChatManager.getInstance().makeVoiceCall("f" + username);
											} catch (EMServiceNotReadyException e) {
												e.printStackTrace();
											}

										}
									}, 3000);
								}
							} else if (!isInComingCall && "error_noresponse".equals(fError.toString())) {
								callingState = CallingState.CANCED;
								callStateTextView.setText(s6);
								endCallType = 20156;
							} else if (fError == CallError.ERROR_BUSY) {
								callingState = CallingState.BUSY;
								callStateTextView.setText(s3);
								endCallType = 20153;
							} else if (fError == CallError.ERROR_NORESPONSE) {
								callingState = CallingState.NORESPONSE;
								callStateTextView.setText(s4);
								endCallType = 20154;
							} else {

								// Any other error: the choice depends on whether the call was
								// answered here, whether it was incoming and whether the local
								// user ended it. For example, an outgoing call cancelled by the
								// user before pickup gets CANCED, the hang-up text and 20155.
								if (isAnswered) {
									callingState = CallingState.NORMAL;
									if (endCallTriggerByMe) {
										callStateTextView.setText(s5);
										endCallType = 20155;
									} else {
										callStateTextView.setText(s1);
										endCallType = 20151;
									}
								} else {
									if (isInComingCall) {
										callingState = CallingState.UNANSWERED;
										if (endCallTriggerByMe) {
											isEnd = true;
											callStateTextView.setText(s5);
											endCallType = 20155;
										} else {
											callStateTextView.setText(s1);
											endCallType = 20151;
										}
									} else {
										callingState = CallingState.CANCED;
										if (endCallTriggerByMe) {
											isEnd = true;
											callStateTextView.setText(s5);
											endCallType = 20155;
										} else {
											callStateTextView.setText(s1);
											endCallType = 20151;
										}
									}
								}

							}
							// Reached by every branch except the early return for isEnd, so the
							// unreachable-on-timeout path queues a second close.
							postDelayedCloseMsg();
						}

					});

					break;

				default:
					break;
				}

			}
		};

		// The listener must be registered before makeVoiceCall in onCreate so that no state change
		// is missed.
		EMChatManager.getInstance().addCallStateChangeListener(callStateListener);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qav_voice_send_handfree:
			// Toggles the speaker and keeps isHandsfreeState and the button's selected look in
			// step.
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
		case R.id.qav_voice_send_hangup: // hang up button
			// 按钮置灰
			sendHangup.setEnabled(false);
			if (soundPool != null) {
				soundPool.stop(streamID);
			}
			chronometer.stop();
			// Set before endCall so the disconnect handler can tell a local hang-up from a remote
			// one. If endCall throws, the record is saved and the screen closes here instead of
			// through the disconnect path.
			endCallTriggerByMe = true;
			callStateTextView.setText(getResources().getString(R.string.hanging_up));
			try {
				EMChatManager.getInstance().endCall();
			} catch (Exception e) {
				saveCallRecord(0);
				finish();
			}
			break;
		case R.id.qav_voice_send_mute:
			// Mute state lives only in this flag and the button; the microphone is switched
			// through the AudioManager.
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

		case R.id.qav_voice_receive_refuse: // refuse to be called
			// 按钮置灰
			receiveRefuse.setEnabled(false);
			if (ringtone != null)
				ringtone.stop();
			// Marks the end as local before rejecting. callingState is set to REFUESD even when
			// rejectCall threw and finish was called.
			endCallTriggerByMe = true;
			try {
				EMChatManager.getInstance().rejectCall();
			} catch (Exception e) {
				saveCallRecord(0);
				finish();
			}
			callingState = CallingState.REFUESD;
			break;
		case R.id.qav_voice_receive_hangon: // Answer button
			// On mobile data while the wifi-only setting is on, the user confirms in a dialog
			// first; otherwise the call is answered at once.
			if (NetWorkUtil.isNetworkAvailable(this) && !NetWorkUtil.isWifi(this)
					&& GlobalConfig.getInstance().isSwitchWifi()) {
				showNetDialog();
			} else {
				// 按钮置灰
				receiveHangon.setEnabled(false);
				if (ringtone != null)
					ringtone.stop();
				if (isInComingCall) {
					try {
						callStateTextView.setText("正在接听...");
						EMChatManager.getInstance().answerCall();
						// Set only after answerCall returns, so a failed answer leaves the
						// disconnect handler on its unanswered branches.
						isAnswered = true;
					} catch (Exception e) {
						saveCallRecord(0);
						hxReLogin();
						finish();
						return;
					}
				}
				rlBottomReceive.setVisibility(View.INVISIBLE);
				llBottomSend.setVisibility(View.VISIBLE);
				// The speaker is switched off after answering; the ACCEPTED state later calls
				// openSpeakerOn.
				closeSpeakerOn();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 获取来电用户信息请求
	 */
	private void getVideoUserRequest() {
		// The server id is the username without its first character; for example "k42" sends "42".
		// An empty or null username sends an empty id.
		String id = "";
		if (!StringUtils.isEmpty(username)) {
			id = username.substring(1, username.length());
		}
		HttpUtils mHttpUtils = new HttpUtils();
		// Caches responses for 5000 ms.
		mHttpUtils.configDefaultHttpCacheExpiry(5000);
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		params.addQueryStringParameter("id", id);
		params.addQueryStringParameter("type", "1");
		params.addQueryStringParameter("receiveId", GlobalConfig.getInstance().getUserModel().getId() + "");
		mHttpUtils.send(HttpRequest.HttpMethod.GET, "https://api.photoframe.example/api/Videos/GetVideoUser", params,
				new HttpRequestCallBack<AVModel>(this, AVModel.class) {
					@Override
					public void updateSuccess(AVModel mData) {
						if (!StringUtils.isEmpty(mData.getRemarkToFrame())) {
							tvRemark.setText(mData.getRemarkToFrame());
						} else {
							// With no remark the numeric CANSEENUM value is shown, the same
							// fallback onCreate uses for outgoing calls.
							tvRemark.setText(mData.getCanseeNum() + "");
						}
						if (URLUtil.isNetworkUrl(mData.getFramePhoto())) {
							bitmapUtils.display(ivUserHead, mData.getFramePhoto());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						super.onFailure(error, msg);
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Cancels the 60 second task if it is still pending, so it cannot run after the screen is
		// gone.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key shows the back dialog, and the event is still passed to the default
		// handling afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showBackDialog();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 连接服务器登录
	 */
	private void hxReLogin() {
		UserModel userModel = GlobalConfig.getInstance().getUserModel();
		if (NetWorkUtil.isNetworkAvailable(this)) {
			// Logs in again with an "a" prefix on the user id. With no stored user or password, it
			// opens the login screen with the phone number and key_to_login 3.
			if (userModel != null && !StringUtils.isEmpty(userModel.getPassword())) {
				EMChatManager.getInstance().login("a" + userModel.getId(), userModel.getPassword(), new EMCallBack() {
					@Override
					public void onSuccess() {
						// Groups and conversations are reloaded on the UI thread once login
						// succeeds.
						runOnUiThread(new Runnable() {
							public void run() {
								// 加载群组
								EMGroupManager.getInstance().loadAllGroups();
								// 加载会话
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
						AlertToast.alertOnUIThread(VoiceCallActivity.this,
								getString(R.string.Is_not_yet_connected_to_the_server));
						Log.e(TAG, code + message);
					}
				});
			} else {
				AlertToast.alert(R.string.Is_not_login);
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("phoneNum", userModel != null ? userModel.getTel() : null);
				intent.putExtra("key_to_login", 3);
				startActivity(intent);
			}
		} else {
			AlertToast.alert(R.string.Is_not_net);
		}
	}

	/**
	 * 提示对话框 关闭对话框
	 */
	private void showNetDialog() {
		View mView = LayoutInflater.from(this).inflate(R.layout.dialog_common, null);
		// On SDK 16 and below the dialog content gets 15 dp of horizontal padding.
		if (Build.VERSION.SDK_INT <= 16) {
			mView.setPadding(SystemTool.dp2px(this, 15), 0, SystemTool.dp2px(this, 15), 0);
		}
		final TextView title = (TextView) mView.findViewById(R.id.dialog_title_tv);
		TextView content = (TextView) mView.findViewById(R.id.dialog_title_content);
		final Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
		Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_sure);
		// 设置滚动
		content.setMovementMethod(ScrollingMovementMethod.getInstance());
		title.setText(R.string.toast);
		content.setText(R.string.toast_net_upload);
		btnCancel.setText(R.string.cancel);
		btnSure.setText(R.string.sure);

		final Dialog netDialog = new Dialog(this, R.style.Base_Dialog);
		netDialog.setContentView(mView);
		// 取消按钮事件
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				netDialog.dismiss();
			}
		});
		// 确定按钮事件
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming repeats the answer steps from onClick: disable the button, stop the
				// ringtone, answer, then switch the bottom bar.
				netDialog.dismiss();
				receiveHangon.setEnabled(false);
				if (ringtone != null)
					ringtone.stop();
				if (isInComingCall) {
					try {
						callStateTextView.setText("正在接听...");
						EMChatManager.getInstance().answerCall();
						isAnswered = true;
					} catch (Exception e) {
						saveCallRecord(0);
						hxReLogin();
						finish();
						return;
					}
				}
				rlBottomReceive.setVisibility(View.INVISIBLE);
				llBottomSend.setVisibility(View.VISIBLE);
				closeSpeakerOn();
			}
		});
		netDialog.show();
	}
}
