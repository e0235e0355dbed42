/*
 * Holds the screen width and height in pixels and the application context, all taken from an
 * Activity. initScreen must run first; before it, the sizes read 0 and dp2px gets a null context.
 */
package com.velritor.smartframe.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸, cached by initScreen
 */
public class ScreenUtils {

    private static Context context;
    private static int screenW;
    private static int screenH;

    public static void initScreen(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenW = dm.widthPixels;
        screenH = dm.heightPixels;
        // The application context is kept, not the activity, so the static field does not hold on
        // to the activity.
        context = activity.getApplicationContext();
    }

    public static int getScreenW() {
        return screenW;
    }

    public static int getScreenH() {
        return screenH;
    }

    public static int dp2px(int dp) {
        return SystemTool.dp2px(context, dp);
    }
}
