/*
 * Answers two questions about the active network reported by the connectivity service: whether it
 * is connected, and whether it is Wi-Fi.
 */
package com.velritor.smartframe.mobile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
@SuppressWarnings("deprecation")
public class NetWorkUtil {

    private static NetworkInfo active(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = active(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = active(context);
        // Unlike isNetworkAvailable, this tests only the network type, not whether it is
        // connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
