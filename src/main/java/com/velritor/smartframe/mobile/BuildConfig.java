package com.velritor.smartframe.mobile;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
