/*
 * Forwards the SD card check to FileUtils.checkSDcard.
 */
package com.velritor.smartframe.mobile.utils;

/**
 * 相册选择用工具
 */
public class Utility {

    public static boolean isSDcardOK() {
        return FileUtils.checkSDcard();
    }
}
