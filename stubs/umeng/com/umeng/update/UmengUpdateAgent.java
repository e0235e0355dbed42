// Stand-in for the Umeng update SDK's com.umeng.update.UmengUpdateAgent: every check answers
// "no update" to the listener on the main looper, and no dialog is shown.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

    // the SDK's UpdateStatus.No
    private static final int NO_UPDATE = 1;

    private static UmengUpdateListener listener;

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateCheckConfig(boolean check) {
    }

    public static void update(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onUpdateReturned(NO_UPDATE, new UpdateResponse());
                }
            }
        });
    }

    public static void forceUpdate(Context context) {
        update(context);
    }
}
