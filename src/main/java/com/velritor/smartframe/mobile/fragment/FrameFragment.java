/*
 * Builds a two-tab screen in which a ViewPager, linked to a TabPageIndicator, pages between two
 * child fragments, and adds a top-bar button that drops down a small menu. Each menu entry starts
 * FrameActionActivity with a different "frame_action_type" extra. The popupWindow field is shared
 * state: dismissing the popup or pausing the fragment sets it to null, and the button's click
 * handler builds a new one when it finds null. The inflated root view is kept across view
 * re-creation, so injection, tab setup and adapter creation happen only once for each fragment
 * instance.
 */
package com.velritor.smartframe.mobile.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.activity.FrameActionActivity;
import com.velritor.smartframe.mobile.activity.MainActivity;
import com.velritor.smartframe.mobile.utils.SystemBarTintManager;
import com.velritor.smartframe.mobile.view.vpi.IconPagerAdapter;
import com.velritor.smartframe.mobile.view.vpi.TabPageIndicator;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class FrameFragment extends BaseFragment implements View.OnClickListener,PopupWindow.OnDismissListener{

	@ViewInject(R.id.indicator)
	private TabPageIndicator indicator;
	
	@ViewInject(R.id.pager)
	private ViewPager pager;

	private View rootView;
	
	/**
	 * TITLE and ICONS are indexed by the same tab position, and getCount takes TITLE's length, so
	 * frameList and ICONS each need at least that many entries (two).
	 */
	private int[] TITLE = new int[] { 
			R.string.my_friends,R.string.my_jiabao} ;
	
	private int[] ICONS = new int[] { 
			R.drawable.selector_frame_framelist,R.drawable.selector_frame_bindlist} ;
	
	/**
	 * The order must match TITLE: index 0 is the friends list and index 1 is the bind list;
	 * initView fills this list once, on the first inflate.
	 */
	private List<Fragment> frameList = new ArrayList<Fragment>();
	
	private PopupWindow popupWindow;
	
	@Override
	public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
		((MainActivity)getActivity()).mTintManager.setStatusBarTintColor(getActivity().getResources().getColor(R.color.global_85be00));
		getActivity().findViewById(R.id.rootview).setFitsSystemWindows(true);
		// On SDK 19 and above the root is padded by the top and bottom insets the tint manager
		// reports, so content clears the system bars.
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			SystemBarTintManager.SystemBarConfig config = ((MainActivity)getActivity()).mTintManager.getConfig();
			getActivity().findViewById(R.id.rootview).setPadding(0, config.getPixelInsetTop(false), 0,
					config.getPixelInsetBottom());
		}
		// On later calls the cached view is detached from its old parent before it is returned
		// again; a view that still has a parent could not be added to the new container.
		if (rootView != null)
			removeSelfFromParent(rootView);
		else {
			rootView = inflate(R.layout.fragment_frame);
			ViewUtils.inject(this,rootView);
			initView();
		}
		return rootView;
	}

	

	private void initView() {
		setTitleContent(R.string.jiabao);
		topbarRightTv.setVisibility(View.VISIBLE);
		// The cast assumes the top-bar text view sits in a RelativeLayout; it is resized to a
		// square whose sides are topbar_height.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topbarRightTv.getLayoutParams();  
		layoutParams.height = (int)getResources().getDimension(R.dimen.topbar_height);
		layoutParams.width = (int)getResources().getDimension(R.dimen.topbar_height);
		topbarRightTv.setLayoutParams(layoutParams);
		topbarRightTv.setBackgroundResource(R.drawable.selector_btn_more);
		topbarRightTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// onDismiss and onPause set popupWindow to null, so the popup is rebuilt here when
				// needed; the isShowing check keeps a second tap from showing it again.
				if(popupWindow == null)
					initPopupWindow();
				if(popupWindow != null && !popupWindow.isShowing()){
					popupWindow.showAsDropDown(v, (int)getActivity().getResources().getDimension(R.dimen.popupWindow_xoff), 0);
				}
			}
		});
		frameList.add(new MyFriendFragment());
		frameList.add(new BindFrameFragment());
		// The child fragment manager is used because the paged fragments are nested inside this
		// fragment.
		FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(getChildFragmentManager());
		pager.setAdapter(adapter);
		indicator.setViewPager(pager);
		initPopupWindow();
	}

	
	/**
	 * Menu entries route their clicks to this fragment's onClick, and dismissal reaches onDismiss.
	 */
	private void initPopupWindow(){
		View layoutMp = LayoutInflater.from(getActivity()).inflate(R.layout.popup_frame_more, null);
		TextView tvAddFrame = (TextView) layoutMp.findViewById(R.id.tv_more_add_frame);
		TextView tvUnbind = (TextView) layoutMp.findViewById(R.id.tv_more_unbind);
		tvAddFrame.setOnClickListener(this);
		tvUnbind.setOnClickListener(this);
		popupWindow = new PopupWindow(getActivity());
		popupWindow.setBackgroundDrawable(new BitmapDrawable());// 设置该属性focusable可以失去焦点
		// Measuring with no constraints gives the content's natural size, which then sets the
		// window's width and height.
		layoutMp.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		popupWindow.setWidth(layoutMp.getMeasuredWidth());
		popupWindow.setHeight(layoutMp.getMeasuredHeight());
		popupWindow.setAnimationStyle(R.style.AnimationPopup);// 设置动画
		popupWindow.setFocusable(true);// 获取焦点
		// With focus and outside touches enabled, a tap outside the popup closes it, and onDismiss
		// then sets the field to null.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setClippingEnabled(true);
		popupWindow.setContentView(layoutMp);
		popupWindow.setOnDismissListener(this);
	}


	
	/**
	 * getItem hands back the fragments prebuilt in frameList rather than creating new ones; the
	 * title lookup wraps the position modulo TITLE's length, but the icon lookup does not.
	 */
	class TabPageIndicatorAdapter extends FragmentPagerAdapter implements IconPagerAdapter{

		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return frameList.get(position);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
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



	/**
	 * The intent is built before the switch, so an id not listed here still starts
	 * FrameActionActivity, without the extra.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getActivity(), FrameActionActivity.class);
		switch(v.getId()){
		case R.id.tv_more_add_frame:
				// Action type 1 adds a frame and 3 binds one, as read by FrameActionActivity
				// through "frame_action_type".
				intent.putExtra("frame_action_type", 1);
			break;
		case R.id.tv_more_unbind:
				intent.putExtra("frame_action_type", 3);
				break;
		}
		startActivity(intent);
		// Dismissing the popup calls onDismiss, which clears the field.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}



	@Override
	public void onPause() {
		// The popup is not kept past a pause, so the next tap on the top-bar button builds a fresh
		// one.
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		super.onPause();
	}



	@Override
	public void onDismiss() {
		// Setting the field to null after every dismissal means each showing uses a newly built
		// window.
		popupWindow = null;
	}
	
}
