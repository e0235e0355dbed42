/*
 * Shows a swipeable full-screen pager of pictures whose paths come from the piclist extra,
 * starting at selectposition. The adapter's item-change listener keeps path, position and the
 * "n/total" title in step with the visible page. A tap on the pager toggles the top bar and the
 * full-screen flags. The right top-bar text is shown only when isShowDel is true, and tapping it
 * returns the current path and position to the caller as a RESULT_OK result.
 */
package com.velritor.smartframe.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.view.GalleryWidget.BasePagerAdapter;
import com.velritor.smartframe.mobile.view.GalleryWidget.FilePagerAdapter;
import com.velritor.smartframe.mobile.view.GalleryWidget.GalleryViewPager;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.List;

@ContentView(R.layout.activity_gallery_picture)
public class GalleryPictureActivity extends BaseActivity {
	@ViewInject(R.id.viewer)
	private GalleryViewPager mViewPager;
	@ViewInject(R.id.layout_gallery_picture)
	private FrameLayout layoutGalleryPicture;
	@ViewInject(R.id.layout_topbar)
	private RelativeLayout layoutTopbar;
	@ViewInject(R.id.topbar_right_tv)
	private TextView ivGalleryPictureDel;
	@ViewInject(R.id.topbar_title_tv)
	private TextView topbarTitleTv;

	private String path;
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutGalleryPicture
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		List<String> items = getIntent().getStringArrayListExtra("piclist");
		final FilePagerAdapter pagerAdapter = new FilePagerAdapter(this, items);
		mViewPager.setAdapter(pagerAdapter);
		mViewPager
				.setCurrentItem(getIntent().getIntExtra("selectposition", 0));

		if (getIntent().getBooleanExtra("isShowDel", false)) {
			ivGalleryPictureDel.setVisibility(View.VISIBLE);
		}
		pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {

			@Override
			public void onItemChange(int currentPosition) {
				// Updates the fields that deletePicture returns; e.g. index 2 of five items sets
				// the title to "3/5".
				path = items.get(currentPosition);
				position = currentPosition;
				topbarTitleTv.setText(currentPosition + 1 + "/" + items.size());
			}
		});
		// Keeps one page on each side of the current one alive.
		mViewPager.setOffscreenPageLimit(1);
		mViewPager
				.setOnItemClickListener(new GalleryViewPager.OnItemClickListener() {

					@Override
					public void onItemClicked(View view, int position) {
						// Hiding the bar also switches to SYSTEM_UI_FLAG_FULLSCREEN and turns the
						// status bar tint off. Showing it reverses both, so each tap flips between
						// the two states.
						if (layoutTopbar.isShown()) {
							layoutTopbar.setVisibility(View.GONE);
							layoutGalleryPicture.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
							mTintManager.setStatusBarTintEnabled(false);
						} else {
							layoutTopbar.setVisibility(View.VISIBLE);
							mTintManager.setStatusBarTintEnabled(true);
							layoutGalleryPicture
									.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
						}
					}
				});
	}

	@OnClick(R.id.topbar_right_tv)
	public void deletePicture(View view) {
		// The result intent carries the values set by the last onItemChange call.
		Intent intent = new Intent(this, SharePictureActivity.class);
		intent.putExtra("path", path);
		intent.putExtra("position", position);
		setResult(RESULT_OK, intent);
		finish();
	}
}
