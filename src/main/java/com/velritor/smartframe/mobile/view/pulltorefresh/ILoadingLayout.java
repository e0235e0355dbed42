package com.velritor.smartframe.mobile.view.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Text and image settings of a pull-to-refresh loading view: pull, release and refreshing labels,
 * the last-update label, the icon and the typeface.
 */
public interface ILoadingLayout {

	/**
	 * 设置最后一次刷新的时间
	 * @param label
	 */
	public void setLastUpdatedLabel(CharSequence label);

	/**
	 * 设置loading的drawable图片
	 * @param imageDrawable
	 */
	public void setLoadingDrawable(Drawable imageDrawable);

	/**
	 * 设置拉动的label
	 * @param pullLabel
	 */
	public void setPullLabel(CharSequence pullLabel);

	/**
	 * 设置刷新的label
	 * @param refreshingLabel
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);

	/**
	 * 设置释放之后要刷新的label
	 * @param releaseLabel
	 */
	public void setReleaseLabel(CharSequence releaseLabel);

	/**
	 * 设置Label的字体
	 * @param tf
	 */
	public void setTextTypeface(Typeface tf);
	
}
