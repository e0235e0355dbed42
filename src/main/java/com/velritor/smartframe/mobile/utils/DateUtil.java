/*
 * Formats the current time and converts or compares date strings using SimpleDateFormat patterns.
 * The shared FORMAT_DATE (yyyyMMdd) backs getCurrentTime(), getFileName and getDifferTime. The
 * other methods build a new formatter per call from a pattern string, such as the FORMAT_DATE_
 * constants. Parse failures in getDifferTime and getFormatDate are caught and yield 0 or an empty
 * string instead of throwing.
 */
package com.velritor.smartframe.mobile.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式转换工具类
 *
 */

@SuppressLint("SimpleDateFormat")
public final class DateUtil {
    private DateUtil() {

    }

    public static final String FORMAT_DATE_YYYYMMDD_T_HHMM = "yyyy-MM-dd HH:mm";
    public static final String FORMAT_DATE_YYYYMMDD_T_HHMMSS = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_DATE_YYYY_MM_DD = "yyyy-MM-dd";
    public static final String FORMAT_DATE_YYYYMMDD_T_HHMMSSSSS = "yyyy-MM-ddHH:mm:ss.SSS";
    /**
     * A single shared instance, reused for both formatting and parsing in this class.
     */
    public static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("yyyyMMdd");

    /**
     * 86,400,000 ms, which still fits in an int. It is the divisor that turns a millisecond gap
     * into whole days.
     */
    private static final int ONE_DAY_TIME = 24 * 1000 * 60 * 60;

    public static String getCurrentTime() {
        return FORMAT_DATE.format(new Date());
    }

    /**
     * Description:获取当前时间
     *
     * @param timeFormat
     */
    public static String getCurrentTime(String timeFormat) {
        // A new formatter per call in the default locale. An invalid pattern throws
        // IllegalArgumentException.
        SimpleDateFormat df = new SimpleDateFormat(timeFormat);
        return df.format(new Date());
    }

    /**
     * Description:判断beginDateStr和endDateStr相差的天数
     *
     * @param beginDateStr 日期1
     * @param endDateStr   日期2(相比较此日期)
     */
    public static long getDifferTime(String beginDateStr, String endDateStr) {
        long betweenDays = 0;
        try {
            Date beginDate = FORMAT_DATE.parse(beginDateStr);
            Date endDate = FORMAT_DATE.parse(endDateStr);
            // Both strings must be yyyyMMdd. Integer division truncates toward zero, so dates two
            // days apart give 2, and an end before the begin gives a negative count. Unparseable
            // input leaves 0.
            betweenDays = (endDate.getTime() - beginDate.getTime()) / (ONE_DAY_TIME);
        } catch (ParseException e) {

        }
        return betweenDays;
    }

    /**
     * Description:格式化时间
     *
     * @param templateStr    模板
     * @param date           日期
     * @param newTemplateStr 新模板
     */
    public static String getFormatDate(String templateStr, String date, String newTemplateStr) {
        String strNewDate = "";
        if (TextUtils.isEmpty(date)) {
            return strNewDate;
        }

        // Turns an ISO-style T separator into a space so a template such as
        // FORMAT_DATE_YYYYMMDD_T_HHMMSS can parse it. Every T in the string is replaced.
        if (date.contains("T")) {
            date = date.replace("T", " ");
        }

        SimpleDateFormat sdf1 = new SimpleDateFormat(templateStr);
        SimpleDateFormat sdf2 = new SimpleDateFormat(newTemplateStr);
        Date d;
        try {
            // Parsing starts at the beginning of date and may stop before its end. A string that
            // does not match templateStr returns the empty string.
            d = sdf1.parse(date);
        } catch (Exception e) {
            return strNewDate;
        }
        strNewDate = sdf2.format(d);
        return strNewDate;
    }

    /**
     * Gives the same text as getCurrentTime(): the current day as yyyyMMdd.
     */
    public static String getFileName() {
        Date date = new Date(System.currentTimeMillis());
        String strDate = FORMAT_DATE.format(date);
        return strDate;
    }

    public static String getDateEN() {
        // Yields yyyy-MM-dd run straight into HH:mm:ss.SSS with no separator, to millisecond
        // precision.
        SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATE_YYYYMMDD_T_HHMMSSSSS, Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());
        String strDate = format.format(date);
        return strDate;
    }
}
