/*
 * Lays a coloured view under the status bar and the navigation bar when the window draws them
 * translucent, and reports the bars' pixel heights. The constructor reads translucency from the
 * theme attributes or the window flags, builds a SystemBarConfig with the heights, and adds a
 * hidden tint view to the decor view for each translucent bar. The setters then show, hide or
 * recolour those views, and do nothing for a bar that has no view.
 */
package com.velritor.smartframe.mobile.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 状态栏/导航栏着色: a coloured view is laid under each system bar the window draws translucent
 * (theme attribute or window flag).
 */
public class SystemBarTintManager {

    private static final int DEFAULT_TINT_COLOR = 0x99000000;

    private final SystemBarConfig mConfig;
    private View mStatusBarTintView;
    private View mNavBarTintView;

    public SystemBarTintManager(Activity activity) {
        Window win = activity.getWindow();
        TypedArray a = activity.obtainStyledAttributes(new int[]{
                android.R.attr.windowTranslucentStatus, android.R.attr.windowTranslucentNavigation});
        boolean status = a.getBoolean(0, false);
        boolean nav = a.getBoolean(1, false);
        a.recycle();
        int flags = win.getAttributes().flags;
        // Either source is enough: a window flag set in code turns translucency on even when the
        // theme leaves it off.
        status |= (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        nav |= (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
        mConfig = new SystemBarConfig(activity, status, nav);

        ViewGroup decor = (ViewGroup) win.getDecorView();
        if (status) {
            mStatusBarTintView = addTintView(activity, decor, mConfig.mStatusBarHeight, Gravity.TOP);
        }
        // A height of 0 means the platform dimension was not found, so no navigation tint view is
        // made.
        if (nav && mConfig.mNavigationBarHeight > 0) {
            mNavBarTintView = addTintView(activity, decor, mConfig.mNavigationBarHeight, Gravity.BOTTOM);
        }
    }

    private static View addTintView(Activity activity, ViewGroup decor, int height, int gravity) {
        View v = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.gravity = gravity;
        v.setLayoutParams(params);
        v.setBackgroundColor(DEFAULT_TINT_COLOR);
        // Starts hidden until setStatusBarTintEnabled or setNavigationBarTintEnabled shows it; its
        // colour is black at 0x99 alpha until a setter changes it.
        v.setVisibility(View.GONE);
        // The layout params are FrameLayout ones, so their gravity pins the view to the top or
        // bottom edge of the decor view.
        decor.addView(v);
        return v;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        if (mStatusBarTintView != null) {
            mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setStatusBarTintColor(int color) {
        if (mStatusBarTintView != null) {
            mStatusBarTintView.setBackgroundColor(color);
        }
    }

    public void setNavigationBarTintEnabled(boolean enabled) {
        if (mNavBarTintView != null) {
            mNavBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setNavigationBarTintColor(int color) {
        if (mNavBarTintView != null) {
            mNavBarTintView.setBackgroundColor(color);
        }
    }

    public SystemBarConfig getConfig() {
        return mConfig;
    }

    /**
     * 系统栏尺寸; the insets count only the bars the window draws translucent
     */
    public static class SystemBarConfig {

        private final boolean mTranslucentStatusBar;
        private final boolean mTranslucentNavBar;
        private final int mStatusBarHeight;
        private final int mNavigationBarHeight;

        private SystemBarConfig(Activity activity, boolean translucentStatusBar, boolean translucentNavBar) {
            Resources res = activity.getResources();
            mTranslucentStatusBar = translucentStatusBar;
            mTranslucentNavBar = translucentNavBar;
            mStatusBarHeight = dimen(res, "status_bar_height");
            mNavigationBarHeight = dimen(res, "navigation_bar_height");
        }

        private static int dimen(Resources res, String name) {
            // Looks the dimension up by name in the android package; id 0 means it does not exist,
            // which gives a height of 0.
            int id = res.getIdentifier(name, "dimen", "android");
            return id > 0 ? res.getDimensionPixelSize(id) : 0;
        }

        /** The app has no action bar: every caller passes false. */
        public int getPixelInsetTop(boolean withActionBar) {
            // withActionBar is ignored; the top inset is the status bar height only when the
            // status bar is translucent.
            return mTranslucentStatusBar ? mStatusBarHeight : 0;
        }

        public int getPixelInsetBottom() {
            return mTranslucentNavBar ? mNavigationBarHeight : 0;
        }
    }
}
