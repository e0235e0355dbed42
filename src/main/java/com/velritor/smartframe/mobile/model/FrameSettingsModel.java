package com.velritor.smartframe.mobile.model;

/**
 * One remote setting of a frame, from Users/GetSettings.
 */
public class FrameSettingsModel {

    /** 1 sleep delay in ms, 2 no-disturb time "H:mm-H:mm" ("" when off) */
    private int setType;
    /**
     * Its format depends on setType, e.g. "22:00-7:30" for the no-disturb time.
     */
    private String setValue;

    public int getSetType() {
        return setType;
    }

    public String getSetValue() {
        return setValue;
    }
}
