/*
 * Static helpers for the app version, stack-trace text, a foreground check and an HTTP Basic
 * authorization value. getAuthorization calls getAuthorizationPwd, so each header value embeds a
 * fresh timestamp hash. isAppOnForeground is the gate AlertToast uses before showing toasts.
 */
package com.velritor.smartframe.mobile.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.velritor.smartframe.mobile.FrameAplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class CommonUtils {
	
	public static String getVersionName(Context context) {
		// This stays the result only if the package lookup throws; otherwise pi.versionName is
		// returned as is.
		String version = "1.0.0";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			version = pi.versionName;
		} catch (Exception e) {
		}
		return version;
	}
	
	/**
	 * 获取堆栈信息
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		// The PrintWriter was made with auto-flush; the full trace text, including any causes,
		// collects in sw.
		t.printStackTrace(pw);
		pw.flush();
		sw.flush();
		return sw.toString();
	}
	
	/**
	 * 判断app是否在前台运行
	 */
	public static boolean isAppOnForeground() {
		@SuppressWarnings("deprecation")
		ActivityManager activityManager = (ActivityManager) FrameAplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = FrameAplication.getContext().getPackageName();
		// Asks for all recent tasks, including ones excluded from the recents list.
		List<ActivityManager.RecentTaskInfo> appTask = activityManager.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_WITH_EXCLUDED);
		if (appTask == null || appTask.isEmpty()) {
			return false;
		}
		// Looks only at the first, most recent task: true when its base intent's string form
		// contains this package name, so a task from another app on top gives false.
		return appTask.get(0).baseIntent.toString().contains(packageName);
	}
	
	/**
	 * 获取授权加密串
	 */
	public static String getAuthorizationPwd(){
		String auth_pwd = "";
		
		String time = String.valueOf(System.currentTimeMillis());
		// The hash input joins three parts with '&', the middle one being the current
		// milliseconds, so calls in different milliseconds give different hashes.
		String AUTH_MD5 = StringUtils.getMD5("SERVICE_KEY_PLACEHOLDER" + "&" + time + "&" + "APP_KEY_PLACEHOLDER");
		// The plain timestamp travels after ':' beside its hash.
		String AUTH_MD5_TIME =  AUTH_MD5+  ":" + time;
		auth_pwd = Base64.encodeToString(AUTH_MD5_TIME.getBytes(),Base64.DEFAULT);
		
		return auth_pwd;
 	}
	
	public static String getAuthorization(){
		String authorization = "Basic ";
		
		String auth = "smart.frame:" + CommonUtils.getAuthorizationPwd();
		String userpass = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT);
        userpass = userpass.trim();  
        // Base64.DEFAULT wraps long output and ends it with a newline. The trim and the CR/LF
        // removal leave a single-line value for a header.
        userpass = userpass.replaceAll("\r|\n", "");
        
        authorization += userpass;
        
        return authorization;
	}
}
