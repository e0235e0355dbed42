/*
 * Reads and writes single int, boolean and String values in a named private SharedPreferences
 * file, opening the file by name on every call. Writes and removals go through commit, so a stored
 * value is visible to the next read.
 */
package com.velritor.smartframe.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写; file is the preferences file name
 */
public class PreferenceHelper {

    private static SharedPreferences sp(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static void write(Context context, String file, String key, int value) {
        // commit returns after the change is stored; its success flag is not passed back to the
        // caller.
        sp(context, file).edit().putInt(key, value).commit();
    }

    public static void write(Context context, String file, String key, boolean value) {
        sp(context, file).edit().putBoolean(key, value).commit();
    }

    public static void write(Context context, String file, String key, String value) {
        sp(context, file).edit().putString(key, value).commit();
    }

    public static int readInt(Context context, String file, String key) {
        // A missing key reads as 0, which cannot be told apart from a stored 0.
        return readInt(context, file, key, 0);
    }

    public static int readInt(Context context, String file, String key, int defValue) {
        return sp(context, file).getInt(key, defValue);
    }

    public static boolean readBoolean(Context context, String file, String key) {
        return readBoolean(context, file, key, false);
    }

    public static boolean readBoolean(Context context, String file, String key, boolean defValue) {
        return sp(context, file).getBoolean(key, defValue);
    }

    public static String readString(Context context, String file, String key) {
        // A missing key gives null, unlike the int and boolean reads, which default to 0 and
        // false.
        return sp(context, file).getString(key, null);
    }

    public static void remove(Context context, String file, String key) {
        sp(context, file).edit().remove(key).commit();
    }
}
