/*
 * Second registration step: shows the phone number from the arguments, collects the verification
 * code and hands it to RegisterActivity, with a 60-second countdown limiting resends. The
 * countdown starts when the view is first built. mCancelled is true while the timer is idle, so
 * startCountDown never restarts a running timer, and onFinish sets it back and re-enables the
 * resend button. onDestroy cancels the timer.
 */
package com.velritor.smartframe.mobile.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.activity.RegisterActivity;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.view.DeleteableEditText;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 注册输入验证码fragment
 * 
 */
public class Register2Fragment extends BaseFragment {

	private View rootView;

	@ViewInject(R.id.tv_register2_phone)
	private TextView tvPhone;

	@ViewInject(R.id.edit_verification_code)
	private DeleteableEditText editVcode;

	@ViewInject(R.id.btn_get_verification_code)
	private Button btnGetVCode;

	@ViewInject(R.id.btn_register2_action)
	private Button btnNext;

	private Bundle bundle;
	private String phoneNum;
	private String vCode;

	/**
	 * Starts true so the first startCountDown call runs the timer.
	 */
	private boolean mCancelled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs arguments holding a "phoneNum" string, which the header text below is built from.
		bundle = getArguments();
		phoneNum = bundle.getString("phoneNum");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (rootView != null) {
			removeSelfFromParent(rootView);
		} else {
			rootView = inflate(R.layout.fragment_register2);
			ViewUtils.inject(this, rootView);

			String str = getString(R.string.your_phone);
			// Prompt and number get separate colors; for a 5-character prompt and an 11-digit
			// number the spans are [0,5) and [5,16).
			SpannableStringBuilder spannable = new SpannableStringBuilder(str + phoneNum);
			// 为提示文字和手机号分别设置前景色
			spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_high)), //
					0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.global_85be00)), //
					str.length(), str.length() + phoneNum.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvPhone.setText(spannable);

			// 添加事件监听
			editVcode.setMyTextWatcher(new DeleteableEditText.MyTextWatcher() {
				@Override
				public void afterTextChanged() {
					vCode = editVcode.getText();
					// At least 4 characters enables Next, the same minimum that nextAction checks.
					if (!StringUtils.isEmpty(vCode) && vCode.length() >= 4) {
						btnNext.setBackgroundResource(R.drawable.selector_comm_btn);
						btnNext.setEnabled(true);
					} else {
						btnNext.setBackgroundResource(R.drawable.comm_bg_btn_gray);
						btnNext.setEnabled(false);
					}
				}
			});

			// Runs only when the view is first built, so a reused view does not restart the timer.
			startCountDown();
		}
		return rootView;
	}

	public void startCountDown() {
		// Ignored while a countdown is running.
		if (mCancelled) {
			countDownTimer.start();
			mCancelled = false;
		}
	}

	/**
	 * 60 000 ms in 1 000 ms ticks; integer division shows 59 500 ms left as "59" followed by the
	 * resend text.
	 */
	private CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			// Guarded because a tick can arrive when the button field has not been injected.
			if (btnGetVCode != null) {
				btnGetVCode.setEnabled(false);
				// Background 0 removes the drawable, so the disabled button shows only the
				// countdown text.
				btnGetVCode.setBackgroundResource(0);
				btnGetVCode.setTextColor(getResources().getColor(R.color.text_color_middle));
				String showStr = millisUntilFinished / 1000 + getText(R.string.resend_vcode).toString();
				btnGetVCode.setText(showStr);
				// Keeps the running state on every tick until onFinish sets it back to true.
				mCancelled = false;
			}
		}

		@Override
		public void onFinish() {
			if (btnGetVCode != null) {
				btnGetVCode.setEnabled(true);
				btnGetVCode.setBackgroundResource(R.drawable.selector_get_vcode);
				btnGetVCode.setTextColor(getResources().getColor(R.color.white));
				btnGetVCode.setText(R.string.get_vcode);
				mCancelled = true;
			}
		}
	};

	@Override
	public void onPause() {
		// The entered code is cleared whenever the fragment pauses.
		editVcode.setText("");
		super.onPause();
	}

	@OnClick(R.id.btn_get_verification_code)
	public void getVcode(View v) {
		// Resend for the same number; false marks it as coming from this step rather than the
		// first.
		if (getActivity() instanceof RegisterActivity) {
			((RegisterActivity) getActivity()).getVerificationCode(phoneNum, false);
		}
	}

	@OnClick(R.id.btn_register2_action)
	public void nextAction(View v) {
		// Re-validated on click: empty and too-short codes get separate toasts.
		vCode = editVcode.getText();
		if (StringUtils.isEmpty(vCode)) {
			AlertToast.alert(R.string.toast_vcode_is_null, editVcode);
		} else if (vCode.length() < 4) {
			AlertToast.alert(R.string.toast_vcode_failure, editVcode);
		} else {
			if (getActivity() instanceof RegisterActivity) {
				((RegisterActivity) getActivity()).submitVerificationCode(vCode);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Stops ticks from touching the views after the fragment is destroyed.
		countDownTimer.cancel();
		super.onDestroy();
	}

}
