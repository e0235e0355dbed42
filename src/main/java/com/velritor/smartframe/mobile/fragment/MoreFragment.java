/*
 * Runs the app's settings screen. It shows the version and update state through the Umeng update
 * agent, the cache size with a clear action, and a switch stored in GlobalConfig. It also links to
 * password change, store rating, feedback and about screens, and handles logout. As in the other
 * tab fragments, the root view is cached, so injection and the update check run only on first
 * creation. Cache clearing runs on a worker thread and reports back through a Handler message.
 * Logout asks for confirmation, flags running uploads as cancelled, posts a server request, and
 * then clears local state whatever the outcome.
 */
package com.velritor.smartframe.mobile.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.activity.AboutusActivity;
import com.velritor.smartframe.mobile.activity.FeedBackActivity;
import com.velritor.smartframe.mobile.activity.FixLoginPwdActivity;
import com.velritor.smartframe.mobile.activity.GuideActivity;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.receiver.GettuiPushReceiver;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.FileUtils;
import com.velritor.smartframe.mobile.utils.PreferenceHelper;
import com.velritor.smartframe.mobile.utils.SystemBarTintManager;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileManager;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileTask;
import com.velritor.smartframe.mobile.view.SlideSwitch;
import com.easemob.chat.EMChatManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.List;

public class MoreFragment extends BaseFragment {

	@ViewInject(R.id.more_version_text)
	private TextView tvVersion;
	@ViewInject(R.id.more_wipecache_text)
	private TextView tvCache;
	@ViewInject(R.id.swit_wifi)
	private SlideSwitch switWifi;
	@ViewInject(R.id.layout_update_text)
	private RelativeLayout curVersionLayout;

	/**
	 * Preference key set to true when the server logout request fails or errors; it is public so
	 * other classes can read the flag.
	 */
	public static final String KEY_IS_LOGOUT = "is_logout";
	private View rootView;
	
	/**
	 * The no-argument Handler is bound to the looper of the thread that creates the fragment, so
	 * the clearing thread's result is handled there. A message with what 1 resets the size label;
	 * any other value, such as the -1 sent on an exception, shows the failure toast.
	 */
	final Handler clearCacheHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				AlertToast.alert(R.string.empty_cache_success_label);
				tvCache.setText(R.string.cache_num);
			}else{
				AlertToast.alert(R.string.empty_cache_success_fail);
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
		((MainActivity)getActivity()).mTintManager.setStatusBarTintColor(getActivity().getResources().getColor(R.color.global_85be00));
		getActivity().findViewById(R.id.rootview).setFitsSystemWindows(true);
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			SystemBarTintManager.SystemBarConfig config = ((MainActivity)getActivity()).mTintManager.getConfig();
			getActivity().findViewById(R.id.rootview).setPadding(0, config.getPixelInsetTop(false), 0,
					config.getPixelInsetBottom());
		}
		// The root view is reused as in FrameFragment, so the update listener and the switch
		// listener are each registered once per instance.
		if (rootView != null)
			removeSelfFromParent(rootView);
		else {
			rootView = inflate(R.layout.fragment_more);
			ViewUtils.inject(this,rootView);
			setTitleContent(R.string.function_bar_more);
			
			// Auto popup is turned off before the first check, so a plain screen visit only
			// reports the status to the listener and shows no dialog.
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
					@Override
					public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
						switch (updateStatus) {
						// Status 0 turns auto popup back on and enables the version row, so
						// tapping it can offer the update; the colour comes from the view, as the
						// callback can arrive after the fragment is detached.
						case 0: 
							UmengUpdateAgent.setUpdateAutoPopup(true);
							tvVersion.setText(R.string.has_new_version);
							tvVersion.setTextColor(tvVersion.getResources().getColor(R.color.global_85be00));
							curVersionLayout.setEnabled(true);
							break;
						// Status 1 restores the version text and disables the row. The isAdded
						// guard is there because getString and getActivity need an attached
						// fragment. Any other status leaves the row unchanged.
						case 1: 
							UmengUpdateAgent.setUpdateAutoPopup(false);
							if (isAdded())
								tvVersion.setText(getString(R.string.current_version) + SystemTool.getAppVersion(getActivity()));
							curVersionLayout.setEnabled(false);
							break;
						}
					}
			});
			UmengUpdateAgent.update(getActivity());

			tvCache.setText(FileUtils.getAllcacheFolderSize());
			tvVersion.setText(getString(R.string.current_version) + SystemTool.getAppVersion(getActivity()));
			// The switch starts from the stored value. Opening it saves true at once, while
			// closing it saves nothing until the confirmation dialog is answered.
			switWifi.setState(GlobalConfig.getInstance().isSwitchWifi());
			switWifi.setSlideListener(new SlideSwitch.SlideListener() {
				@Override
				public void open() {
					
					GlobalConfig.getInstance().setSwitchWifi(true);
				}

				@Override
				public void close() {
					showNetDialog();
				}
			});
		}
		return rootView;
	}
	
	@OnClick(R.id.more_fix_loginpassword_layout)
	public void fixLoginPwd(View v) {
		Intent intent = new Intent(getActivity(), FixLoginPwdActivity.class);
		startActivity(intent);
	}

	@OnClick(R.id.more_score_layout)
	public void rate(View v) {
		try {
			Intent launchIntent  = getActivity().getPackageManager().getLaunchIntentForPackage("com.android.vending");
			if (launchIntent == null) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
			} else {
				ComponentName comp = new ComponentName("com.android.vending",
						"com.google.android.finsky.activities.LaunchUrlHandlerActivity");
				launchIntent.setComponent(comp);
				launchIntent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
				startActivity(launchIntent);
			}
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
		}
	}

	@OnClick(R.id.layout_clear_cache)
	public void clearCache(View v) {
		// Cache files are deleted off the main thread, and the result goes through the handler
		// because the label can only be changed on the thread that owns it.
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					FileUtils.deleteAllCacheFiles();
					msg.what = 1;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what  = -1;
				}
				clearCacheHandler.sendMessage(msg);
			};
		}.start();
	}
	
	@OnClick(R.id.layout_feedback)
	public void feedback(View v) {
		startActivity(new Intent(getActivity(), FeedBackActivity.class));
	}
	
	@OnClick(R.id.layout_update)
	public void update(View v) {
		// Auto popup is switched on first so that the result of this user-requested check can show
		// the update prompt.
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.forceUpdate(getActivity());
	}
	
	@OnClick(R.id.layout_aboutus)
	public void aboutus(View v) {
		startActivity(new Intent(getActivity(), AboutusActivity.class));
	}
	
	@OnClick(R.id.layout_login_out)
	public void loginOut(View v) {
		showLogoutDialog();
	}
	
	private void showLogoutDialog() {
		View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
		// On SDK 16 and below the dialog content gets 15dp of horizontal padding on each side,
		// converted to pixels by dp2px.
		if (Build.VERSION.SDK_INT <= 16)
			mView.setPadding(SystemTool.dp2px(getActivity(), 15), 0, SystemTool.dp2px(getActivity(), 15), 0);
		TextView title = (TextView) mView.findViewById(R.id.dialog_title_tv);
		TextView content = (TextView) mView.findViewById(R.id.dialog_title_content);
		Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
		Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_sure);
		// Long message text can scroll inside the fixed-size content view.
		content.setMovementMethod(ScrollingMovementMethod.getInstance());
		title.setText(R.string.toast);
		content.setText(R.string.toast_logout);
		btnCancel.setText(R.string.cancel);
		btnSure.setText(R.string.exit);
		 final Dialog dialog = new Dialog(getActivity(),R.style.Base_Dialog);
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
				//中断所有上传任务
				List<UploadFileTask>  uploadFileTasks = UploadFileManager.getInstance().getCurrentLists();
				// A null or empty list is skipped; each task is only flagged as cancelled and
				// stays in the manager's list.
				if(uploadFileTasks != null && !uploadFileTasks.isEmpty()){
					for(int i = 0; i < uploadFileTasks.size(); i++){
						uploadFileTasks.get(i).setIsCancelled(true);
					}
				}
				dialog.dismiss();
				doLogout();
			}
		});
		dialog.show();
	}

	private void showNetDialog() {
		View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_common, null);
		if (Build.VERSION.SDK_INT <= 16)
			mView.setPadding(SystemTool.dp2px(getActivity(), 15), 0, SystemTool.dp2px(getActivity(), 15), 0);
		TextView title = (TextView) mView.findViewById(R.id.dialog_title_tv);
		TextView content = (TextView) mView.findViewById(R.id.dialog_title_content);
		Button btnCancel = (Button) mView.findViewById(R.id.dialog_btn_cancel);
		Button btnSure = (Button) mView.findViewById(R.id.dialog_btn_sure);
		content.setMovementMethod(ScrollingMovementMethod.getInstance());
		title.setText(R.string.toast);
		content.setText(R.string.toast_net_upload);
		btnCancel.setText(R.string.cancel);
		btnSure.setText(R.string.sure);
		 final Dialog netDialog = new Dialog(getActivity(),R.style.Base_Dialog);
		 netDialog.setContentView(mView);
		 // Outside touches cannot close this dialog and the back key acts as Cancel, so the switch
		 // only changes through one of the two buttons.
		 netDialog.setCanceledOnTouchOutside(false);
		 // The back key cancels the dialog; because the switch has already slid to off, it is set
		 // back on here, as it is by the Cancel button.
		 netDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			 @Override
			public void onCancel(DialogInterface dialog) {
				 switWifi.setState(true);
			}
		});
		 btnCancel.setOnClickListener(new View.OnClickListener() {
			 @Override
			public void onClick(View v) {
				 netDialog.dismiss();
				 switWifi.setState(true);
			}
		});
		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				netDialog.dismiss();
				// Only the confirm button stores false.
				GlobalConfig.getInstance().setSwitchWifi(false);
			}
		});
		netDialog.show();
	}
	
	
	/**
	 * 退出当前帐号
	 */
	private void doLogout(){
		// Shows a waiting dialog and posts the logout with the authorization header, the user id
		// and the push client id. Each of the three callbacks hides the dialog and calls logout(),
		// so local logout always follows the response. Only the failure and HTTP-error paths store
		// KEY_IS_LOGOUT as true.
		showWaitingDialog();
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		params.addBodyParameter("userId", GlobalConfig.getInstance().getUserModel().getId() + "");
		// logout() removes "id"; a deferred logout (NetReceiver) names the user by this one
		PreferenceHelper.write(getActivity(), "global_preference", "logout_id", GlobalConfig.getInstance().getUserModel().getId());
		// The client id is read from preferences under the key defined by GettuiPushReceiver.
		params.addBodyParameter("clientId", PreferenceHelper.readString(getActivity(),"global_preference", GettuiPushReceiver.KEY_CLIENT_ID));
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.photoframe.example/api/Users/Logout", params, new HttpRequestCallBack<String>(this,String.class) {

			@Override
			public void updateSuccess(String result) {
				hideWaitingDialog();
				logout();
			}
			
			@Override
			public void updateFaild(String status, String msg) {
				hideWaitingDialog();
				PreferenceHelper.write(getActivity(), "global_preference", KEY_IS_LOGOUT, true);
				logout();
			}
			
			@Override
			public void updateHttpError(String msg) {
				hideWaitingDialog();
				PreferenceHelper.write(getActivity(), "global_preference", KEY_IS_LOGOUT, true);
				logout();
			}
		});
	}
	
	
	/**
	 * The phone number is read into the intent before removeUserData runs, because that call
	 * clears the user data it comes from. The method then starts GuideActivity, logs out of the
	 * chat service, clears the stored user data and finishes the host activity.
	 */
	private void logout() {
		Intent intent = new Intent(getActivity(), GuideActivity.class);
		intent.putExtra("phoneNum", GlobalConfig.getInstance().getUserModel().getTel());
		startActivity(intent);
		EMChatManager.getInstance().logout();
		GlobalConfig.getInstance().removeUserData(getActivity());
		getActivity().finish();
	}

}
