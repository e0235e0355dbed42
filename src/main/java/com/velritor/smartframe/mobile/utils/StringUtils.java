/*
 * Static string helpers: a blank test, phone and e-mail pattern checks, an MD5 hex digest, and
 * splitting a date on hyphens.
 */
package com.velritor.smartframe.mobile.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public final class StringUtils {

    /**
     * A 1, then a second digit from 3 to 9, then nine more digits; matches() needs the whole
     * string, so "13812345678" passes and "12812345678" fails.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    private StringUtils() {
    }

    /** null, "" or only blanks */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** 11-digit mainland mobile number */
    public static boolean isPhone(String s) {
        return s != null && PHONE.matcher(s).matches();
    }

    public static boolean isEmail(String s) {
        return s != null && EMAIL.matcher(s).matches();
    }

    /** MD5 as 32 lower-case hex digits */
    public static String getMD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as "ff" and not as a
                // sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "2001-03-05T00:00" -> {"2001", "03", "05T00:00"} */
    public static String[] getYMD(String date) {
        return date.split("-");
    }
}
