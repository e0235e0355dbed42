/*
 * Runs phone registration as three fragment steps shown one at a time in a single container: the
 * number, the verification code and a final step. getVerificationCode and submitVerificationCode
 * start the two requests. The phone number and the first-request flag are kept in fields for the
 * async callbacks. On success a callback builds a Bundle with "targetFragment" and "phoneNum" and
 * passes it to showFragment to move forward. Each step is added to the back stack, and
 * onBackPressed pops steps until only the first remains, then finishes the activity.
 */
package com.velritor.smartframe.mobile.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.HttpRequestCallBack;
import com.velritor.smartframe.mobile.fragment.Register1Fragment;
import com.velritor.smartframe.mobile.fragment.Register2Fragment;
import com.velritor.smartframe.mobile.fragment.Register3Fragment;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.CommonUtils;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * @Description: 用户注册界面
 */
@ContentView(R.layout.activity_register)
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.fragment_register) private LinearLayout contentFragment;
	private FragmentManager fragmentManager;
	private Register1Fragment register1Fragment;
	private Register2Fragment register2Fragment;
	private Register3Fragment register3Fragment;
	private FragmentTransaction transaction;
	private String phoneNum;
	/**
	 * True for the first code request, which moves on to step 2. False for a resend, which only
	 * restarts step 2's countdown.
	 */
	private boolean isFirstGet = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleContent(R.string.register);
		topbarLeftImg.setOnClickListener(this);
		fragmentManager = getSupportFragmentManager();
		// The three step fragments are created once and reused, so arguments set later go to these
		// same instances.
		register1Fragment = new Register1Fragment();
		register2Fragment = new Register2Fragment();
		register3Fragment = new Register3Fragment();
		showFragment1();
	}

	/**
	 * 发http请求启动获取验证码
	 * @param phoneNum
	 * @param isFirstGet
	 */
	public void getVerificationCode(String phoneNum ,boolean isFirstGet) {
		// Stored because the async callback and the later code check read them. checkVCHttpRequest
		// sends the phoneNum saved here, so a code must have been requested first.
		this.phoneNum = phoneNum;
		this.isFirstGet = isFirstGet;
		showWaitingDialog();
		getVCHttpRequest();
	}
	
	/**
	 * 提交输入的验证码
	 * @param vCode
	 */
	public void submitVerificationCode(String vCode){
		showWaitingDialog();
		checkVCHttpRequest(vCode);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * 根据targetFragment切换到对应的注册步骤
	 */	
	public void showFragment(Bundle bundle) {
		// A missing key reads as 0 and, like 1, changes nothing. For 2 and 3 the whole bundle
		// becomes that step's arguments.
		int targetFragment = bundle.getInt("targetFragment");
		switch(targetFragment) {
		case 1:
			break;
		case 2:
			register2Fragment.setArguments(bundle);
			showFragment2();
			break;
		case 3:
			register3Fragment.setArguments(bundle);
			showFragment3();
			break;
		}
	}
	
	private void showFragment1(){
		transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.fragment_register, register1Fragment, "fragment_one");
		// Even the first step goes on the back stack, so a single entry means the first step is
		// showing.
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	private void showFragment2() {
		transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.fragment_register, register2Fragment, "fragment_two");
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	private void showFragment3() {
		transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.fragment_register, register3Fragment, "fragment_three");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topbar_left_img:
			onBackPressed();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// With one entry, popping would leave the container empty, so the activity finishes
		// instead. From step 3, with three entries, back returns to step 2.
		if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
			SystemTool.hideSysKeyBoard(this);
			finish();
		} else {
			getSupportFragmentManager().popBackStack();
		}
	}
	
	private void getVCHttpRequest(){
		HttpUtils mHttpUtils = new HttpUtils();
    	//设置请求参数
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		params.addQueryStringParameter("type", "1");
		params.addQueryStringParameter("tel",phoneNum);
		mHttpUtils.send(HttpRequest.HttpMethod.GET, "https://api.frameservice.example/api/Users/GetVerifyCode", params, new HttpRequestCallBack<String>(this, String.class) {
			@Override
			public void updateSuccess(String result) {//请求成功后会回调此方法
				hideWaitingDialog();
				AlertToast.alertOnUIThread(RegisterActivity.this, getText(R.string.toast_get_vcode_suc).toString() );
				Bundle bundle = new Bundle();
				bundle.putInt("targetFragment", 2);
				bundle.putString("phoneNum", phoneNum);
				// A resend stays on step 2 and restarts its countdown instead of replacing the
				// fragment.
				if (isFirstGet) {
					showFragment(bundle);
				} else {
					register2Fragment.startCountDown();
				}
			}
		});
	}
	
	private void checkVCHttpRequest(String vCode){
		HttpUtils mHttpUtils = new HttpUtils();
    	//设置请求参数
		RequestParams params = new RequestParams();
		params.addHeader("Authorization", CommonUtils.getAuthorization());
		params.addBodyParameter("tel", phoneNum);
		params.addBodyParameter("verifyCode", vCode);
		mHttpUtils.send(HttpRequest.HttpMethod.POST, "https://api.frameservice.example/api/Users/CheckVerifyCode", params, new HttpRequestCallBack<String>(this, String.class) {
			@Override
			public void updateSuccess(String result) {//请求成功后会回调此方法
				hideWaitingDialog();
				Bundle bundle = new Bundle();
				bundle.putString("phoneNum", phoneNum);
				// On success the step-3 fragment receives the phone number in its arguments.
				bundle.putInt("targetFragment", 3);
				showFragment(bundle);
			}
		});
	}
}
