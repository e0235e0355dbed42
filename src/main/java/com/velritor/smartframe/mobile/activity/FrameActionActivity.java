/*
 * Lets the user enter a number and send one of three POST requests with it. The request is chosen
 * by the integer extra frame_action_type, read in onCreate: 1 and 2 add a frame, and 3 binds one.
 * onCreate sets the title and button text for that type and attaches a text watcher. showSubmitBtn
 * copies the typed text into canseeNum and toggles the button, and addFrame validates canseeNum
 * before dispatching on the same actionType. Each request method shows a waiting dialog and posts
 * with the Authorization header from CommonUtils; on success it hides the dialog, shows a toast
 * and finishes the activity.
 */
package com.velritor.smartframe.mobile.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.view.DeleteableEditText;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.activity_frame_action)
public class FrameActionActivity extends BaseActivity {

	private int actionType;
	private String frameNum;
	private String frameId;
	private String canseeNum;
	@ViewInject(R.id.edit_frame_action)
	private DeleteableEditText editText;
	@ViewInject(R.id.btn_action)
	private Button btnAction;
	@ViewInject(R.id.tv_frame_toast)
	private TextView tvToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to 1 when the extra is missing. A value outside 1 to 3 leaves the title and
		// button text unset here and makes addFrame send nothing.
		actionType = getIntent().getIntExtra("frame_action_type", 1);
		frameNum = getIntent().getStringExtra("frame_num");
		// 1: app adds frame, 2: frame adds frame, 3: app binds frame
		switch (actionType) {
		case 1:
		case 2:
			setTitleContent(R.string.add_jiabao);
			btnAction.setText(R.string.add_friend);
			break;
		case 3:
			setTitleContent(R.string.binding_jiabao);
			tvToast.setText(getText(R.string.toast_bind_frame));
			tvToast.setVisibility(View.VISIBLE);
			btnAction.setText(R.string.btn_binding);
			break;
		}
		// frame_id is read only when present, and frameAddFrameHttpRequest is the only request
		// that sends it.
		if (getIntent().hasExtra("frame_id")) {
			frameId = getIntent().getStringExtra("frame_id");
		}
		editText.setMyTextWatcher(new DeleteableEditText.MyTextWatcher() {

			@Override
			public void afterTextChanged() {
				showSubmitBtn();
			}

		});
	}

	private void showSubmitBtn() {
		// canseeNum is refreshed only here, so addFrame sees the text as of the last change. Until
		// the first change it stays null, and a click is rejected as empty.
		canseeNum = editText.getText();
		if (StringUtils.isEmpty(canseeNum)) {
			btnAction.setBackgroundResource(R.drawable.comm_bg_btn_gray);
			btnAction.setEnabled(false);
		} else {
			btnAction.setBackgroundResource(R.drawable.selector_comm_btn);
			btnAction.setEnabled(true);
		}
	}

	@OnClick(R.id.btn_action)
	public void addFrame(View view) {
		if (StringUtils.isEmpty(canseeNum)) {
			AlertToast.alert(R.string.toast_jiabaonum_is_null, editText);
			return;
		}

		// Rejects a number equal to the frame_num extra; e.g. frame_num "1001" with "1001" typed
		// shows the error toast and sends nothing.
		if (TextUtils.equals(frameNum, canseeNum)) {
			AlertToast.alert(R.string.error_jiabao);
			return;
		}

		switch (actionType) {
		case 1:
			appAddFrameHttpRequest();
			break;
		case 2:
			frameAddFrameHttpRequest();
			break;
		case 3:
			appBindFrameHttpRequest();
			break;
		}

	}

	private void frameAddFrameHttpRequest() {
		showWaitingDialog();
		// Type 2 sends the entered number with frameId, whereas types 1 and 3 send the logged-in
		// user's id instead.
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		params.addBodyParameter("canseeNum", canseeNum);
		params.addBodyParameter("frameId", frameId);
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.photoframe.example/api/Frames/FrameAddFrame", params,
				new HttpRequestCallBack<String>(this, String.class) {

					// Only the success callback is overridden here, and the dialog is hidden
					// inside it before the toast and finish.
					@Override
					public void updateSuccess(String result) {
						LogUtils.d("onSuccess");
						hideWaitingDialog();
						AlertToast
								.alert(R.string.toast_request_has_send);
						finish();
					}

				});
	}

	private void appAddFrameHttpRequest() {
		showWaitingDialog();
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		params.addBodyParameter("canseeNum", canseeNum);
		// The user id is turned into a string by concatenation, so GlobalConfig must already hold
		// a user model when this runs.
		params.addBodyParameter("userId", GlobalConfig.getInstance()
				.getUserModel().getId() + "");
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.photoframe.example/api/Frames/AddFrame", params,
				new HttpRequestCallBack<String>(this, String.class) {

					@Override
					public void updateSuccess(String result) {
						LogUtils.d("onSuccess");
						hideWaitingDialog();
						AlertToast
								.alert(R.string.toast_request_has_send);
						finish();
					}

				});
	}

	/**
	 * Same body as appAddFrameHttpRequest but with a different endpoint, and its success path
	 * skips the log line.
	 */
	private void appBindFrameHttpRequest() {
		showWaitingDialog();
		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		params.addBodyParameter("canseeNum", canseeNum);
		params.addBodyParameter("userId", GlobalConfig.getInstance()
				.getUserModel().getId() + "");
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.photoframe.example/api/Frames/LoginFrame", params,
				new HttpRequestCallBack<String>(this, String.class) {

					@Override
					public void updateSuccess(String result) {
						hideWaitingDialog();
						AlertToast
								.alert(R.string.toast_request_has_send);
						finish();
					}

				});
	}

}
