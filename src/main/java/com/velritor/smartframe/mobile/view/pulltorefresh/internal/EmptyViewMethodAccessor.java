package com.velritor.smartframe.mobile.view.pulltorefresh.internal;

import android.view.View;

/**
 * Exposes both the public setEmptyView and an internal variant for the empty view.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls the same as setEmptyView() on AdapterView.
	 * 
	 * @param emptyView - Empty View to be used
	 */
	void setEmptyView(View emptyView);

	/**
	 * @param emptyView - Empty View to be used
	 */
	void setEmptyViewInternal(View emptyView);
}
