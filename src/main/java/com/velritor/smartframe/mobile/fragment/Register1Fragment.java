/*
 * First registration step: takes a phone number, enables the button only while the number passes
 * StringUtils.isPhone, and on click asks RegisterActivity to send a verification code.
 */
package com.velritor.smartframe.mobile.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.activity.RegisterActivity;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.view.DeleteableEditText;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 注册输入手机号fragment
 * 
 */
public class Register1Fragment extends BaseFragment {

	private View rootView;

	@ViewInject(R.id.edit_register_phone)
	private DeleteableEditText editPhone;

	@ViewInject(R.id.btn_register1_action)
	private Button btnGetVCode;

	private String phoneNum;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// A reused view is detached from its old parent; the watcher is attached only once.
		if (rootView != null) {
			removeSelfFromParent(rootView);
		} else {
			rootView = inflate(R.layout.fragment_register1);
			ViewUtils.inject(this, rootView);

			// 添加事件监听
			editPhone.setMyTextWatcher(new DeleteableEditText.MyTextWatcher() {

				@Override
				public void afterTextChanged() {
					// Runs after every edit, so the button state always follows the current text.
					phoneNum = editPhone.getText();
					if (!StringUtils.isEmpty(phoneNum) && StringUtils.isPhone(phoneNum)) {
						// Enabled style and clickable only for a non-empty number that passes
						// isPhone; otherwise gray and disabled.
						btnGetVCode.setBackgroundResource(R.drawable.selector_comm_btn);
						btnGetVCode.setEnabled(true);
					} else {
						btnGetVCode.setBackgroundResource(R.drawable.comm_bg_btn_gray);
						btnGetVCode.setEnabled(false);
					}
				}

			});

		}
		return rootView;
	}

	/**
	 * 获取验证码
	 */
	@OnClick(R.id.btn_register1_action)
	public void getVCode(View v) {
		// Checked again on click with separate toasts for an empty and a malformed number, so the
		// button state is not relied on alone.
		phoneNum = editPhone.getText();
		if (StringUtils.isEmpty(phoneNum)) {
			AlertToast.alert(R.string.user_login_validate_phone_is_null, editPhone);
		} else if (!StringUtils.isPhone(phoneNum)) {
			AlertToast.alert(R.string.user_login_validate_phone_is_error, editPhone);
		} else {
			// Only a RegisterActivity host is asked for the code; this step passes true, while the
			// resend in Register2Fragment passes false.
			if (getActivity() instanceof RegisterActivity) {
				((RegisterActivity) getActivity()).getVerificationCode(phoneNum, true);
			}
		}
	}

}
