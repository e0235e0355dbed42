// Stand-in for xUtils 2 com.lidroid.xutils.util.LogUtils: android.util.Log with the caller as the tag.
package com.lidroid.xutils.util;

import android.text.TextUtils;
import android.util.Log;

public class LogUtils {

    public static String customTagPrefix = "";
    public static boolean allowI = true;

    private LogUtils() {
    }

    // "prefix:Class.method(L:line)" of the method that called LogUtils.
    private static String tag() {
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String className = caller.getClassName();
        String tag = String.format("%s.%s(L:%d)", className.substring(className.lastIndexOf('.') + 1),
                caller.getMethodName(), caller.getLineNumber());
        return TextUtils.isEmpty(customTagPrefix) ? tag : customTagPrefix + ":" + tag;
    }

    /**
     * This stub logs even when allowD or allowE is false; xUtils skips d() and e() when that flag
     * is off.
     */
    public static void d(String content) {
        Log.d(tag(), String.valueOf(content));
    }

    public static void e(String content) {
        Log.e(tag(), String.valueOf(content));
    }

    public static void e(String content, Throwable tr) {
        Log.e(tag(), String.valueOf(content), tr);
    }

    public static void i(String content) {
        if (allowI) {
            Log.i(tag(), String.valueOf(content));
        }
    }
}
