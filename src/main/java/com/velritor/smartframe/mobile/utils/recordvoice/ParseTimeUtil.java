/*
 * Formats a millisecond duration as a two-digit minutes and seconds string, splitting it into
 * days, hours, minutes and seconds by taking repeated remainders.
 */
package com.velritor.smartframe.mobile.utils.recordvoice;

public class ParseTimeUtil {


	public static String format(long ms) {
		int ss = 1000;
		int mi = ss * 60;
		int hh = mi * 60;
		int dd = hh * 24;
		long day = ms / dd;
		long hour = (ms - day * dd) / hh;
		long minute = (ms - day * dd - hour * hh) / mi;
		long second = (ms - day * dd - hour * hh - minute * mi) / ss;
		long milliSecond = ms - day * dd - hour * hh - minute * mi - second
				* ss;
		String strDay = day < 10 ? "0" + day : "" + day;
		String strHour = hour < 10 ? "0" + hour : "" + hour;
		String strMinute = minute < 10 ? "0" + minute : "" + minute;
		String strSecond = second < 10 ? "0" + second : "" + second;
		String strMilliSecond = milliSecond < 10 ? "0" + milliSecond
				: "" + milliSecond;
		strMilliSecond = milliSecond < 100 ? "0" + strMilliSecond
				: "" + strMilliSecond;
		// Only minutes and seconds reach the result, so hours roll off: 65,000 ms gives "01:05",
		// and 3,725,000 ms (1 h 2 min 5 s) gives "02:05".
		return strMinute + ":" + strSecond;
	}
}
