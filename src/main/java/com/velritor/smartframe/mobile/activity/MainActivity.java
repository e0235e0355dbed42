/*
 * Hosts the main screen: a bottom tab bar of fragments, an arc-shaped share menu, two one-time
 * guidance overlays, a double back-press exit, and a login to the chat service. onCreate builds
 * the tabs and registers this activity as the click listener for the menu views. currentTab holds
 * the tag of the selected tab: the tab listener, onNewIntent and onCreate set it, and onResume
 * applies it. showMenu and hideMenu move the arc items between the control button and their
 * laid-out spots. onActivityResult resets the menu after a share screen returns and shows a toast
 * for the outcome of a call.
 */
package com.velritor.smartframe.mobile.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.velritor.smartframe.mobile.FrameAplication;
import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.fragment.FrameFragment;
import com.velritor.smartframe.mobile.fragment.MoreFragment;
import com.velritor.smartframe.mobile.fragment.MyFragment;
import com.velritor.smartframe.mobile.fragment.ShareFragment;
import com.velritor.smartframe.mobile.model.UserModel;
import com.velritor.smartframe.mobile.utils.AlertToast;
import com.velritor.smartframe.mobile.utils.NetWorkUtil;
import com.velritor.smartframe.mobile.utils.StringUtils;
import com.velritor.smartframe.mobile.view.arclayout.AnimatorUtils;
import com.velritor.smartframe.mobile.view.arclayout.ArcLayout;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Description : 主界面，包括分享，相框，未开发内容和更多，我的
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Extra key read in onNewIntent. Its value must be a tab's title string, because each tab is
	 * tagged with its title.
	 */
	public static final String CURRENT_TAB_TAG = "current_tab_tag";
	private FragmentTabHost mFragmentTabHost;
	@ViewInject(R.id.control_layout)
	private ImageView ivControl;
	@ViewInject(R.id.iv_menu)
	private ImageView ivMenu;
	@ViewInject(R.id.arc_layout)
	private ArcLayout arcLayout;
	@ViewInject(R.id.menu_layout)
	private RelativeLayout menuLayout;
	@ViewInject(R.id.guidance_main_img)
	private ImageView guidance_main_img;
	@ViewInject(R.id.guidance_main)
	private RelativeLayout guidanceMain;
	@ViewInject(R.id.guidance_frame_img)
	private ImageView guidance_frame_img;
	@ViewInject(R.id.guidance_frame)
	private RelativeLayout guidanceFrame;
	private String currentTab;

	/**
	 * fragmentArray, titleArray and iconArray are parallel, so index i gives tab i its fragment,
	 * title and icon. The third slot has no fragment class and a plain icon. showMenu and hideMenu
	 * check the tab at index 3.
	 */
	private Class<?> fragmentArray[] = new Class[] { ShareFragment.class, FrameFragment.class, null, MyFragment.class,
			MoreFragment.class };

	public int titleArray[] = new int[] { R.string.function_bar_share, R.string.function_bar_frame,
			R.string.function_bar_null, R.string.function_bar_my, R.string.function_bar_more };

	private int iconArray[] = new int[] { R.drawable.selector_functionbar_share, R.drawable.selector_functionbar_frame,
			R.drawable.share_nor, R.drawable.selector_functionbar_my, R.drawable.selector_functionbar_more };

	/**
	 * Static, so it is shared by every instance. The first back press sets it, and mHandler clears
	 * it 2 seconds later.
	 */
	private static boolean isExit = false;
	/**
	 * True while the arc menu is closed. onKeyDown uses it to choose between exiting and closing
	 * the menu.
	 */
	private boolean isArcMenu = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 强制更新APK **/
		UmengUpdateAgent.forceUpdate(this);
		UmengUpdateAgent.setUpdateCheckConfig(false);
		loginHx();
		// Gives currentTab the first tab's tag before any tab exists, so onResume has a tag to
		// select even when no intent supplied one.
		currentTab = getString(titleArray[0]);
		initTabView();
		menuLayout.setOnClickListener(this);
		ivMenu.setOnClickListener(this);
		ivControl.setOnClickListener(this);
		// Routes every arc child to onClick, which handles the iv_voice, iv_video and iv_pic ids.
		int size = arcLayout.getChildCount();
		for (int i = 0; i < size; i++) {
			arcLayout.getChildAt(i).setOnClickListener(this);
		}
		ivMenu.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
	}

	/**
	 * Description: 初始化底部导航
	 */
	private void initTabView() {
		mFragmentTabHost = (FragmentTabHost) this.findViewById(android.R.id.tabhost);
		// setup has to run before addTab. The tab fragments are placed in realtabcontent.
		mFragmentTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		for (int i = 0; i < fragmentArray.length; i++) {
			// The tag is the localized title string, so currentTab, the CURRENT_TAB_TAG extra and
			// setCurrentTabByTag all work with title strings.
			TabHost.TabSpec tabSpec = mFragmentTabHost.newTabSpec(getResources().getString(titleArray[i]))
					.setIndicator(getTabItemView(i));
			mFragmentTabHost.addTab(tabSpec, fragmentArray[i], null);
		}
		mFragmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Keeps currentTab in step with the user's choice, so onResume selects the same
				// tab again and showMenu can tell which tab is showing.
				currentTab = tabId;
			}
		});
	}

	/**
	 * Description:设置显示那个选项
	 */
	public void setCurrentTabByTag(String tab) {
		mFragmentTabHost.setCurrentTabByTag(tab);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The extra may be missing, which leaves currentTab null. onNewIntent runs before
		// onResume, and onResume then falls back to the first tab.
		currentTab = intent.getStringExtra(CURRENT_TAB_TAG);
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		if (TextUtils.isEmpty(currentTab)) {
			setCurrentTabByTag(getString(titleArray[0]));
		} else {
			setCurrentTabByTag(currentTab);
		}
		// A null user model means no user is held in GlobalConfig, and that case leads to
		// showConflictDialog.
		if (GlobalConfig.getInstance().getUserModel() == null) {
			showConflictDialog(MainActivity.this);
		}
		super.onResume();
	}

	private View getTabItemView(int index) {
		// Builds one tab indicator from the icon and title at the same index in iconArray and
		// titleArray.
		View view = LayoutInflater.from(this).inflate(R.layout.item_bottom_btn, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.home_buttom_item_iv);
		TextView textView = (TextView) view.findViewById(R.id.home_buttom_item_tv);
		imageView.setImageResource(iconArray[index]);
		textView.setText(titleArray[index]);
		return view;
	}

	/**
	 * Description : 如果主界面引导尚未显示过，延时显示GuidanceMain
	 */
	public void checkGuidanceMain() {
		// hideGuidanceMain sets this flag, so the overlay shows at most until the user dismisses
		// it. The new Handler binds to the calling thread's Looper, so this must be called on a
		// thread that has one, such as the main thread.
		if (!GlobalConfig.getInstance().isGuidanceMain()) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					guidanceMain.setVisibility(View.VISIBLE);
					mTintManager.setStatusBarTintColor(getResources().getColor(
							R.color.main_status_bar_transparent2));
				}
			}, 300);
		}
	}

	/**
	 * Description : 如果相框引导尚未显示过，延时显示GuidanceFrame
	 */
	public void checkGuidanceFrame() {
		if (!GlobalConfig.getInstance().isGuidanceFrame()) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					guidanceFrame.setVisibility(View.VISIBLE);
					mTintManager.setStatusBarTintColor(getResources().getColor(
							R.color.main_status_bar_transparent2));
				}
			}, 300);
		}
	}

	/**
	 * Description : 在GuidanceMain出现的时候，点击屏幕指定区域，执行此方法，进行隐藏，并设置数据
	 */
	@OnClick({ R.id.guidance_main_img, R.id.guidance_main })
	public void hideGuidanceMain(View v) {
		// Records the dismissal so checkGuidanceMain will not show the overlay again. Disabling
		// both views keeps later taps from reaching this method.
		GlobalConfig.getInstance().setGuidanceMain(true);
		guidanceMain.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
		mTintManager.setStatusBarTintColor(getResources().getColor(R.color.global_85be00));
		guidanceMain.setVisibility(View.GONE);
		guidanceMain.setEnabled(false);
		guidance_main_img.setEnabled(false);
	}

	/**
	 * Description : 在GuidanceFrame出现的时候，点击屏幕指定区域，执行此方法，进行隐藏，并设置数据
	 */
	@OnClick({ R.id.guidance_frame_img, R.id.guidance_frame })
	public void hideGuidanceFrame(View v) {
		// Records the dismissal so checkGuidanceFrame skips the overlay from then on. Disabling
		// both views stops repeated clicks.
		GlobalConfig.getInstance().setGuidanceFrame(true);
		guidanceFrame.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top));
		mTintManager.setStatusBarTintColor(getResources().getColor(R.color.global_85be00));
		guidanceFrame.setVisibility(View.GONE);
		guidanceFrame.setEnabled(false);
		guidance_frame_img.setEnabled(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both branches consume the back key by returning true, so the default back action never
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isArcMenu) {
				View focus = getCurrentFocus();
				if (focus != null) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							focus.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// Exiting takes two back presses within 2 seconds.
				exit();
			} else {// 如果是点开了自定义菜单状态，则返回键关闭菜单
				isArcMenu = true;
				hideMenu();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Any message clears isExit, which ends the double-press window.
			isExit = false;
		}
	};

	private void exit() {
		if (!isExit) {
			isExit = true;
			AlertToast.alert(R.string.toast_double_back_logout);
			// Example: a press at 0 s shows the toast, and a press at 1.5 s exits. If the second
			// press comes at 2.5 s, the handler has already cleared isExit, so the toast is shown
			// again.
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			// On the second press, the 3G status flag is set, the activity finishes, the analytics
			// library is told the process is ending, and System.exit stops the process.
			GlobalConfig.getInstance().setNet3GStatus(true);
			finish();
			MobclickAgent.onKillProcess(this);
			System.exit(0);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A share screen closed from outside (e.g. a push reopening this singleTask screen) gives
		// RESULT_CANCELED, and the menu still has to be reset.
		if (RESULT_OK == resultCode || requestCode == 0) {
			// Request codes 0 to 2 reset the arc menu. clearAnimation removes the kept fade from
			// createItemDisapperAnimation so the items are visible again, and the menu layer is
			// hidden.
			switch (requestCode) {
			case 0:
			case 1:
			case 2:
				isArcMenu = true;
				int size = arcLayout.getChildCount();
				for (int i = 0; i < size; i++) {
					arcLayout.getChildAt(i).clearAnimation();
				}
				menuLayout.setVisibility(View.INVISIBLE);
				break;
			// Reached only with RESULT_OK, because the request code is not 0. A missing "endCall"
			// extra defaults to 20155, which shows the hang-up toast. A type outside 20151 to
			// 20156 shows no toast.
			case 20160:
				if (data != null) {
					int type = data.getIntExtra("endCall", 20155);
					switch (type) {
					case 20151:
						AlertToast.alert(getResources().getString(R.string.call_3g_remind));
						break;
					case 20152:
						AlertToast.alert(getResources().getString(R.string.Connection_failure));
						break;
					case 20153:
						AlertToast.alert(getResources().getString(R.string.The_other_is_on_the_phone_please));
						break;
					case 20154:
						AlertToast.alert(getResources().getString(R.string.The_other_party_did_not_answer_new));
						break;
					case 20155:
						AlertToast.alert(getResources().getString(R.string.hang_up));
						break;
					case 20156:
						AlertToast.alert(getResources().getString(R.string.did_not_answer));
						break;
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_menu:
			// Marks the menu as open, so the back key closes it instead of starting the exit.
			isArcMenu = false;
			showMenu();
			break;
		case R.id.control_layout:
		case R.id.menu_layout:
			hideMenu();
			break;
		case R.id.iv_voice: {
			// The tapped item grows and fades out, and only when that animation ends is its share
			// screen started. It uses request code 0, which onActivityResult uses to reset the
			// menu.
			Animation animation = createItemDisapperAnimation();
			v.setAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Intent intent = new Intent(MainActivity.this, ShareVoiceActivity.class);
					startActivityForResult(intent, 0);
				}
			});
			v.startAnimation(animation);
			break;
		}
		case R.id.iv_video: {
			Animation animation = createItemDisapperAnimation();
			v.setAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Intent intent = new Intent(MainActivity.this, ShareVideoActivity.class);
					startActivityForResult(intent, 0);
				}
			});
			v.startAnimation(animation);
			break;
		}
		case R.id.iv_pic: {
			Animation animation = createItemDisapperAnimation();
			v.setAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Intent intent = new Intent(MainActivity.this, SharePictureActivity.class);
					startActivityForResult(intent, 0);
				}
			});
			v.startAnimation(animation);
			break;
		}
		default:
			break;
		}
	}

	private void showMenu() {
		// The status bar tint changes unless the selected tab is the one titled titleArray[3].
		// hideMenu applies the same check when it restores the tint.
		if (!TextUtils.equals(currentTab, getString(titleArray[3]))) {
			mTintManager.setStatusBarTintColor(getResources().getColor(R.color.main_status_bar_transparent));
		}
		menuLayout.setVisibility(View.VISIBLE);

		List<Animator> animList = new ArrayList<Animator>();

		// All items animate together over 400 ms. The overshoot interpolator carries them slightly
		// past their spots before they settle.
		int len = arcLayout.getChildCount();
		for (int i = 0; i < len; i++) {
			animList.add(createShowItemAnimator(arcLayout.getChildAt(i)));
		}

		AnimatorSet animSet = new AnimatorSet();
		animSet.setDuration(400);
		animSet.setInterpolator(new OvershootInterpolator());
		animSet.playTogether(animList);
		animSet.start();
	}

	private void hideMenu() {
		List<Animator> animList = new ArrayList<Animator>();

		// The list is built last child first. Because playTogether starts every animator at once,
		// this order does not affect timing.
		for (int i = arcLayout.getChildCount() - 1; i >= 0; i--) {
			animList.add(createHideItemAnimator(arcLayout.getChildAt(i)));
		}

		AnimatorSet animSet = new AnimatorSet();
		animSet.setDuration(400);
		animSet.setInterpolator(new AnticipateInterpolator());
		animSet.playTogether(animList);
		animSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// Hides the menu layer only after the whole set ends, so the items stay visible
				// while they fly back.
				menuLayout.setVisibility(View.INVISIBLE);
				if (!TextUtils.equals(currentTab, getString(titleArray[3]))) {
					mTintManager.setStatusBarTintColor(getResources().getColor(
							R.color.global_85be00));
				}
			}
		});
		animSet.start();

	}

	private Animator createShowItemAnimator(View item) {

		// The offset from the item's spot to ivControl. Example: with ivControl at x=500 and the
		// item at x=300, dx=200, so the item starts 200 px to the right, on top of the control,
		// and slides back to translation 0.
		float dx = ivControl.getX() - item.getX();
		float dy = ivControl.getY() - item.getY();

		// Places the item on the control before the animator runs, so its first frame starts
		// there.
		item.setRotation(0f);
		item.setTranslationX(dx);
		item.setTranslationY(dy);

		Animator anim = ObjectAnimator.ofPropertyValuesHolder(item, AnimatorUtils.rotation(0f, 720f),
				AnimatorUtils.translationX(dx, 0f), AnimatorUtils.translationY(dy, 0f));

		return anim;
	}

	private Animator createHideItemAnimator(final View item) {
		float dx = ivControl.getX() - item.getX();
		float dy = ivControl.getY() - item.getY();

		// The reverse of the show motion: the item unspins from 720 to 0 degrees while moving from
		// its spot to the control.
		Animator anim = ObjectAnimator.ofPropertyValuesHolder(item, AnimatorUtils.rotation(720f, 0f),
				AnimatorUtils.translationX(0f, dx), AnimatorUtils.translationY(0f, dy));

		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// Clears the translation so getX again gives the laid-out position. The next
				// createShowItemAnimator then measures its offset from the right place.
				item.setTranslationX(0f);
				item.setTranslationY(0f);
			}
		});

		return anim;
	}

	private Animation createItemDisapperAnimation() {
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(new ScaleAnimation(
				1.0f,
				2.0f,
				1.0f,
				2.0f,
				Animation.RELATIVE_TO_SELF,
				.5f,
				Animation.RELATIVE_TO_SELF,
				.5f));
		animationSet.addAnimation(new AlphaAnimation(1.0f, 0f));
		animationSet.setDuration(400);
		animationSet.setInterpolator(new DecelerateInterpolator());
		// fillAfter keeps the item scaled up and fully transparent after the animation, until
		// onActivityResult clears the animation.
		animationSet.setFillAfter(true);

		return animationSet;
	}

	/**
	 * 登录环信
	 */
	private void loginHx() {
		UserModel userModel = GlobalConfig.getInstance().getUserModel();
		// The login is tried only when a network is available, a user model exists and its
		// password is not empty.
		if (NetWorkUtil.isNetworkAvailable(this) && userModel != null
				&& !StringUtils.isEmpty(userModel.getPassword())) {
			try {
				// The chat account name is the user id with "a" in front of it.
				EMChatManager.getInstance().login("a" + userModel.getId(), userModel.getPassword(),
						new EMCallBack() {

							@Override
							public void onSuccess() {
								// Group and conversation loading is posted to the UI thread
								// through runOnUiThread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// 更新群组和会话列表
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
								Log.e(TAG, code + message);
							}
						});
			} catch (Exception e) {
				((FrameAplication) FrameAplication.getContext()).initEMchat();
				// When login throws, the chat setup is run again through
				// FrameAplication.initEMchat and the login is retried from the start, so the
				// network and user checks are made again.
				loginHx();
			}
		}
	}

}
