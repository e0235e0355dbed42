// Stand-in for the Easemob 2.x SDK's com.easemob.chat.EMVideoCallHelper: there is no far side to
// stream video to or from, so the frames and surfaces it is given are not used.
package com.easemob.chat;

import android.view.SurfaceView;

public class EMVideoCallHelper {

    private static final EMVideoCallHelper instance = new EMVideoCallHelper();

    public static EMVideoCallHelper getInstance() {
        return instance;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
    }

    public void onWindowResize(int width, int height, int format) {
    }

    public void setResolution(int width, int height) {
    }

    public void processPreviewData(int height, int width, byte[] data) {
    }
}
