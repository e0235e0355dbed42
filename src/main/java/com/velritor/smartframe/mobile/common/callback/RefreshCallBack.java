package com.velritor.smartframe.mobile.common.callback;

/**
 * A list screen that reloads itself after a change made elsewhere (e.g. FrameDialog).
 */
public interface RefreshCallBack {
    /**
     * Called after the change is done. The screen reloads its own data.
     */
    void refresh();
}
