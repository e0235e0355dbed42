/*
 * Application entry point that keeps a static Context and loads the global configuration. Only in
 * the process whose name matches the app package, it also starts the chat SDK and registers a
 * receiver for the SDK's incoming-call broadcast action. The process name comes from getAppName,
 * which scans the running processes for the current pid. On termination it clears the first-start
 * flag in GlobalConfig.
 */
package com.velritor.smartframe.mobile;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.velritor.smartframe.mobile.common.GlobalConfig;
import com.velritor.smartframe.mobile.receiver.CallReceiver;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.lidroid.xutils.util.LogUtils;

import java.util.Iterator;
import java.util.List;

public class FrameAplication extends Application {

    /**
     * Set at the start of onCreate and returned by getContext; it stays null until onCreate has
     * run.
     */
    private static Context context;

    private CallReceiver callReceiver;

    @Override
    public void onCreate() {
        context = this;

        LogUtils.d("FrameAplication onCreate.");

        //初始化全局数据
        GlobalConfig.getInstance();

        // 获取当前进程 id
        int pid = android.os.Process.myPid();
        // 获取进程名
        String processAppName = getAppName(pid);

        // Android runs onCreate once for each process the app starts, so this name check limits
        // chat setup to the main process. A null name, meaning no match was found, also skips it.
        if (processAppName != null && processAppName.equalsIgnoreCase("com.velritor.smartframe.mobile")) {

            // 初始化环信
            initEMchat();

            super.onCreate();
        }
    }

    /**
     * 初始化环信
     */
    public void initEMchat() {

        // 注册初始化环信
        EMChat.getInstance().init(context);

        IntentFilter callFilter = new IntentFilter(EMChatManager.getInstance()
                .getIncomingCallBroadcastAction());
        // Created lazily and kept in the field, so repeated calls reuse one receiver instance.
        if (callReceiver == null) {
            callReceiver = new CallReceiver();
        }

        // 注册通话广播接收者
        context.registerReceiver(callReceiver, callFilter);
    }


    public static Context getContext() {
        return context;
    }

    @Override
    public void onTerminate() {
        LogUtils.d("FrameAplication onTerminate.");

        if(GlobalConfig.getInstance().isFirstStartApp()){
            GlobalConfig.getInstance().setFirstStartApp(false);
        }

        super.onTerminate();
    }

    /***
     * 根据pID获取当前app进程的名称，可以以此来区别是否为全局进程等
     */
    private String getAppName(int pID) {
        // Returns the matching entry's process name. It returns null when no running process has
        // this pid, or when the lookup for that entry throws, because exceptions are swallowed
        // entry by entry.
        String processName = null;
        ActivityManager am = (ActivityManager) this
                .getSystemService(ACTIVITY_SERVICE);
        List l = am.getRunningAppProcesses();
        Iterator i = l.iterator();
        PackageManager pm = this.getPackageManager();
        while (i.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i
                    .next());
            try {
                if (info.pid == pID) {
                    CharSequence c = pm.getApplicationLabel(pm
                            .getApplicationInfo(info.processName,
                                    PackageManager.GET_META_DATA));
                    processName = info.processName;
                    return processName;
                }
            } catch (Exception e) {
            }
        }
        return processName;
    }
}
