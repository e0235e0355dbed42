// Stand-in for the Umeng update SDK's com.umeng.update.UmengUpdateAgent: every check answers
// "no update" (or what a test put in status) to the listener on the main looper, and no dialog is shown.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

    // the SDK's UpdateStatus.No
    public static final int NO_UPDATE = 1;

    // what each check answers; a test sets 0 (the SDK's UpdateStatus.Yes) for a new version
    public static int status = NO_UPDATE;

    private static UmengUpdateListener listener;

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateCheckConfig(boolean check) {
    }

    /**
     * The context is ignored, while the SDK uses it to reach its server and to read the app's own
     * package and version.
     */
    public static void update(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onUpdateReturned(status, new UpdateResponse());
                }
            }
        });
    }

    public static void forceUpdate(Context context) {
        update(context);
    }
}
