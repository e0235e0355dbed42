/*
 * First screen, with a swipe-through guide pager, a circle indicator, and login and register
 * buttons. onCreate hides the system bars, makes the tints transparent, lifts the button bar above
 * the navigation bar and starts SmartFrameService. Login runs as request 1 and register as request
 * 2. A successful registration is turned into a login launch under request 1, and a successful
 * login opens MainActivity and closes this screen.
 */
package com.velritor.smartframe.mobile.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.adapter.GuideFragmentAdapter;
import com.velritor.smartframe.mobile.common.SmartFrameService;
import com.velritor.smartframe.mobile.view.vpi.CirclePageIndicator;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.activity_guide)
public class GuideActivity extends BaseActivity {
	@ViewInject(R.id.pager)
	private ViewPager mPager;
	@ViewInject(R.id.indicator)
	private CirclePageIndicator mIndicator;

	private GuideFragmentAdapter mAdapter;
	@ViewInject(R.id.layout_login_reg)
	private LinearLayout llLoginRegBtn;

	@ViewInject(R.id.btn_login)
	private Button btnLogin;
	@ViewInject(R.id.btn_register)
	private Button btnRegister;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * 全屏设置，隐藏窗口所有装饰
		 */
		toggleHideyBar();
		// Runs after toggleHideyBar, so the transparent tints apply to the bars it has just
		// changed.
		mTintManager
				.setStatusBarTintColor(getResources().getColor(R.color.transparent));
		// 仅为了获取navigation bar 大小，模拟全屏
		mTintManager.setNavigationBarTintEnabled(true);
		mTintManager.setNavigationBarTintColor(getResources().getColor(
				R.color.transparent));
		// 调整布局 highlight 登录、注册按钮距离底部部分
		if (Build.VERSION.SDK_INT >= 19) {
			// Adds the navigation bar inset to the existing bottom margin, so the buttons sit
			// above the bar; e.g. a 24px margin and a 96px inset give 120px.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llLoginRegBtn.getLayoutParams();
			params.setMargins(params.leftMargin, params.topMargin, params.rightMargin,
					params.bottomMargin + mTintManager.getConfig().getPixelInsetBottom());
			llLoginRegBtn.setLayoutParams(params);
		}

		mAdapter = new GuideFragmentAdapter(getSupportFragmentManager());

		mPager.setAdapter(mAdapter);

		mIndicator.setViewPager(mPager);
		Intent intent = new Intent(this, SmartFrameService.class);
		// The service is started with flag 0 each time this screen is created.
		intent.putExtra("start_service_flag", 0);
		startService(intent);
	}

	// This snippet toggles the system bars.
	public void toggleHideyBar() {
		// The UI options currently enabled are represented by a bitfield.
		// getSystemUiVisibility() gives us that bitfield.
		int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
		// Each XOR flips its flag, so on a given API level a second call restores the flags the
		// first call changed.
		int newUiOptions = uiOptions;
		if (Build.VERSION.SDK_INT >= 14) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}

		if (Build.VERSION.SDK_INT >= 16) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		if (Build.VERSION.SDK_INT >= 18) {
			newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		// Set the new desired UI flags.
		getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Transparent status and navigation bars
			if (Build.VERSION.SDK_INT >= 21) {
				// From API 21, the visibility is replaced with layout-only flags, so the hide and
				// immersive bits toggled above no longer apply there. The bars are instead drawn
				// transparent over the content.
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
								| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(Color.TRANSPARENT);
				getWindow().setNavigationBarColor(Color.TRANSPARENT);
			}
		}
	}

	@OnClick(R.id.btn_login)
	public void jumpLogin(View view) {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("key_to_login", 1);
		// Passes on the phoneNum extra this screen was started with, so LoginActivity can prefill
		// it.
		intent.putExtra("phoneNum", getIntent().getStringExtra("phoneNum"));
		startActivityForResult(intent, 1);
	}

	@OnClick(R.id.btn_register)
	public void jumpRegister(View view) {
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (1 == requestCode && RESULT_OK == resultCode) {
			//Here, no need to start service again
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		} else if (2 == requestCode && RESULT_OK == resultCode) {
			// Reuses the registration result intent, with its extras, as the login intent with
			// key_to_login 2. A RESULT_OK from that login then lands in the first branch.
			data.setClass(this, LoginActivity.class);
			data.putExtra("key_to_login", 2);
			startActivityForResult(data, 1);
		}
	}

}
