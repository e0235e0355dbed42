package com.velritor.smartframe.mobile.view.vpi;

/**
 * A pager adapter whose pages also have an icon, shown in their {@link TabPageIndicator} tab.
 */
public interface IconPagerAdapter {
    /** Drawable (usually a state_selected selector) for the page's tab. */
    int getIconResId(int index);

    /**
     * Same count as the pager adapter's; a tab is built for each index below it.
     */
    int getCount();
}
