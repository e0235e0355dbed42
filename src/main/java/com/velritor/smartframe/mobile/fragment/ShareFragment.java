/*
 * Share tab screen. It tints the status bar, and on API 19+ pads the activity root by the system
 * bar insets. It hosts a tabbed pager of three child pages (picture, voice, video) and shows a
 * badge counting pending uploads. onStart reads the count from the user database (records whose
 * status is not 2) and starts a looping arrow animation when the count is above zero. Afterwards,
 * uploadFileHandler takes new counts from msg.arg1 of messages sent by the content observer
 * registered once in initView. Tapping the badge opens the upload list.
 */
package com.velritor.smartframe.mobile.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.activity.UploadListActivity;
import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.model.UploadListModel;
import com.velritor.smartframe.mobile.utils.SystemBarTintManager;
import com.velritor.smartframe.mobile.utils.uploadmanager.UploadFileObserver;
import com.velritor.smartframe.mobile.view.vpi.IconPagerAdapter;
import com.velritor.smartframe.mobile.view.vpi.TabPageIndicator;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

public class ShareFragment extends BaseFragment {

	@ViewInject(R.id.indicator)
	private TabPageIndicator indicator;
	@ViewInject(R.id.pager)
	private ViewPager pager;
	private View rootView;

	@ViewInject(R.id.upload_file_count)
	private TextView uploadFileCount;
	@ViewInject(R.id.upload_up_arrow)
	private ImageView uploadUpArrow;
	@ViewInject(R.id.fl_upload_count)
	private FrameLayout flUploadCount;

	private TranslateAnimation translateAnimation;

	private UploadFileObserver uploadFileObserver;
	
	private int uploadCount = 0;

	/**
	 * Updates the badge text from arg1 and hides the badge at zero; it never makes the badge
	 * visible, which happens only in onStart.
	 */
	private Handler uploadFileHandler = new Handler() {
		public void handleMessage(Message msg) {
			uploadCount = msg.arg1;
			uploadFileCount.setText(uploadCount + "");
			if(uploadCount == 0){
				flUploadCount.setVisibility(View.GONE);
			}
		};
	};

	/**
	 * Index i here matches TITLE[i] and ICONS[i]; getItem returns these same instances.
	 */
	private Fragment[] fragArray = { new SharePicFragment(), new ShareVoiceFragment(), new ShareVideoFragment() };
	/**
	 * Its length sets the page count, three.
	 */
	private static final int[] TITLE = { R.string.tab_picture, R.string.tab_voice, R.string.tab_video };
	private static final int[] ICONS = { R.drawable.selector_share_pic, R.drawable.selector_share_voice, R.drawable.selector_share_video };

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		((MainActivity)getActivity()).mTintManager.setStatusBarTintColor(getActivity().getResources().getColor(R.color.global_85be00));  
		getActivity().findViewById(R.id.rootview).setFitsSystemWindows(true);
		if (Build.VERSION.SDK_INT >= 19) {
			SystemBarTintManager.SystemBarConfig config = ((MainActivity)getActivity()).mTintManager.getConfig(); 
			// The top inset comes from the tint manager's config, and the bottom inset keeps
			// content clear of the navigation bar.
			getActivity().findViewById(R.id.rootview).setPadding(0, config.getPixelInsetTop(false), 0, config.getPixelInsetBottom());
		} 
		// initView, and with it the observer registration, runs only when the view is first
		// inflated.
		if (rootView != null) {
			removeSelfFromParent(rootView);
		} else {
			rootView = inflate(R.layout.fragment_tab_share);
			ViewUtils.inject(this, rootView);
			initView();
		}
		return rootView;
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		setTitleContent(R.string.share_record);

		// Uses the child fragment manager because the pages live inside this fragment.
		FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);

		// Moves the arrow vertically only, from 40 pixels below its position to 100 pixels above
		// it.
		translateAnimation = new TranslateAnimation(0, 0, 40.0f, -100.0f);
		// 注册监听文件上传的监听
		registerContentObservers();
	}

	class TabPageIndicatorAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragArray[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the title index inside TITLE.
			return getText(TITLE[position % TITLE.length]);
		}

		@Override
		public int getCount() {
			return TITLE.length;
		}

		@Override
		public int getIconResId(int index) {
			return ICONS[index];
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		List<UploadListModel> list = null;
		try {
			DbUtils dbUtils = DbUtils.create(GlobalConfig.getInstance().getUserDaoConfig());
			// If the query throws, list stays null and the count falls to 0 below.
			list = dbUtils.findAll(Selector.from(UploadListModel.class).where("status", "!=", 2));
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (list == null || list.isEmpty()) {
			uploadCount = 0;
		} else {
			uploadCount = list.size();
		}

		// Zero hides the badge; otherwise the badge shows the count and the arrow animation
		// starts.
		if (uploadCount == 0) {
			flUploadCount.setVisibility(View.GONE);
		} else {
			flUploadCount.setVisibility(View.VISIBLE);
			uploadFileCount.setText(uploadCount + "");
			startAnimation();
		}
	}
	
	@OnClick(R.id.fl_upload_count)
	public void goToUploadList(View v) {
		startActivity(new Intent(getActivity(), UploadListActivity.class));
	}

	/**
	 * 开始动画
	 */
	private void startAnimation() {
		// Each pass lasts 1200 ms, and onAnimationEnd restarts the same animation, so the arrow
		// loops while the fragment runs. Setting the listener replaces the earlier one, so
		// repeated onStart calls do not stack listeners.
		translateAnimation.setDuration(1200);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				uploadUpArrow.startAnimation(translateAnimation);
			}
		});
		uploadUpArrow.startAnimation(translateAnimation);
	}
	
	private void registerContentObservers() {
        // The observer gets the handler through which badge counts arrive.
        uploadFileObserver = new UploadFileObserver(uploadFileHandler);
        Uri uploadListUri = Uri.parse(UploadFileObserver.URI_UPLOAD_LIST);
        // notifyForDescendants is true, so changes under child URIs of the upload list also notify
        // the observer.
        getActivity().getContentResolver().registerContentObserver(uploadListUri, true, uploadFileObserver);
    }
}
