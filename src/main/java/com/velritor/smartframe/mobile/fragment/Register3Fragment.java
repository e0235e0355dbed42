/*
 * Final registration step: the user types a password twice, and the submit button is enabled only
 * while both entries are 6 to 16 characters long. On click, the entries are checked again and must
 * match. The phone number from the fragment arguments and an MD5 hash of the password are then
 * posted. On success the phone number is handed back to the host activity as its result, and the
 * activity finishes.
 */
package com.velritor.smartframe.mobile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.view.DeleteableEditText;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 注册第三步
 */
public class Register3Fragment extends BaseFragment {

	/**
	 * These three views are null until ViewUtils.inject runs in onCreateView.
	 */
	@ViewInject(R.id.edit_register3_pwd1)
	private DeleteableEditText editPwd1;
	@ViewInject(R.id.edit_register3_pwd2)
	private DeleteableEditText editPwd2;
	@ViewInject(R.id.btn_register3_action)
	private Button btnSure;

	/**
	 * Cached so the layout is inflated, injected and wired only once, however many times
	 * onCreateView runs.
	 */
	private View rootView;
	/**
	 * Refreshed from the inputs by showSubmitBtn and nextAction; registerHttpRequst reads
	 * secondPwd as nextAction just left it.
	 */
	private String firstPwd;
	private String secondPwd;

	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must carry "phoneNum", which registerHttpRequst sends and returns on
		// success.
		bundle = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (rootView != null) {
			// Reused view: detach it from its previous parent before returning it again.
			removeSelfFromParent(rootView);
		} else {
			rootView = inflate(R.layout.fragment_register3);
			ViewUtils.inject(this, rootView);
			// Every edit to either field recomputes the button state.
			editPwd1.setMyTextWatcher(new DeleteableEditText.MyTextWatcher() {
				@Override
				public void afterTextChanged() {
					showSubmitBtn();
				}
			});
			editPwd2.setMyTextWatcher(new DeleteableEditText.MyTextWatcher() {
				@Override
				public void afterTextChanged() {
					showSubmitBtn();
				}
			});
		}
		return rootView;
	}

	private void showSubmitBtn() {
		firstPwd = editPwd1.getText();
		secondPwd = editPwd2.getText();
		// Lengths are inclusive: 5 characters disables the button, 6 or 16 enables it, 17 disables
		// it. Equality is not checked here; nextAction catches a mismatch.
		if (!StringUtils.isEmpty(firstPwd) && !StringUtils.isEmpty(secondPwd) && firstPwd.length() >= 6 && firstPwd.length() <= 16 && secondPwd.length() >= 6 && secondPwd.length() <= 16) {
			btnSure.setBackgroundResource(R.drawable.selector_comm_btn);
			btnSure.setEnabled(true);
		} else {
			btnSure.setBackgroundResource(R.drawable.comm_bg_btn_gray);
			btnSure.setEnabled(false);
		}
	}

	@Override
	public void onPause() {
		// Clearing both fields fires the watchers, so the button is disabled again and the typed
		// passwords are not kept once the fragment pauses.
		editPwd1.setText("");
		editPwd2.setText("");
		super.onPause();
	}

	/**
	 * 下一步操作操作
	 */
	@OnClick(R.id.btn_register3_action)
	public void nextAction(View v) {
		firstPwd = editPwd1.getText();
		secondPwd = editPwd2.getText();
		// Checks run in order (empty, length of each, equality), and only the first failure is
		// shown.
		if (StringUtils.isEmpty(firstPwd)) {
			AlertToast.alert(R.string.user_login_validate_pwd_is_null);
		} else if (StringUtils.isEmpty(secondPwd)) {
			AlertToast.alert(R.string.user_login_validate_pwd_is_null);
		} else if (firstPwd.length() < 6 || firstPwd.length() > 16) {
			AlertToast.alert(getString(R.string.user_login_pwd_validate_length, 6, 16), editPwd1);
		} else if (secondPwd.length() < 6 || secondPwd.length() > 16) {
			AlertToast.alert(getString(R.string.user_login_pwd_validate_length, 6, 16), editPwd2);
		} else if (!TextUtils.equals(firstPwd, secondPwd)) {
			// 确认密码不一致提示
			AlertToast.alert(R.string.toast_confirm_identity_pwd);
		} else {
			// Reached only when both entries are non-empty, 6 to 16 long and equal.
			registerHttpRequst();
		}
	}

	/**
	 * 注册请求
	 */
	private void registerHttpRequst() {
		showWaitingDialog();

		HttpUtils mHttpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		// Final so the success callback can put the same number into the result intent.
		final String phoneNum = bundle.getString("phoneNum");
		params.addBodyParameter("tel", phoneNum);
		// Only the hash is sent; secondPwd equals firstPwd at this point.
		params.addBodyParameter("pwd", StringUtils.getMD5(secondPwd));
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.photoframe.example/api/Users/Register", params, new HttpRequestCallBack<String>(this, String.class) {
			@Override
			public void updateSuccess(String result) {
				LogUtils.d("onSuccess");
				hideWaitingDialog();
				AlertToast.alert(R.string.toast_register_success);
				Intent intent = new Intent();
				intent.putExtra("phoneNum", phoneNum);
				// The caller receives RESULT_OK with the phone number under "phoneNum".
				getActivity().setResult(FragmentActivity.RESULT_OK, intent);
				getActivity().finish();
			}
		});
	}
}
