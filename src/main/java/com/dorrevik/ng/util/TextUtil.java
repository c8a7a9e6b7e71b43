/*
 * String and UI text helpers: HTML tag removal, clipboard copy, trimmed EditText input, MD5 hex
 * digests, readable file sizes and relative times, and a rapid-click guard. isRapidClick shares
 * one static timestamp across every caller.
 */
package com.dorrevik.ng.util;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.format.DateUtils;
import android.widget.EditText;

import com.dorrevik.ng.DLApp;
import com.dorrevik.ng.R;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 * 
 */
public final class TextUtil {
	/** 上一次点击时刻，防止快速点击 */
	private static long lastClickTime;

	/**
	 * 去掉html标签
	 * @param content 需要处理的字符串
	 * @return 处理后的字符串
	 */
	public static String stripHtml(String content) {
		// 去掉其它的<>之间的东西
		String result = "";

		// Script and style blocks are removed with their contents before the generic tag pass,
		// which would otherwise leave their inner text behind. The last pattern drops an unclosed
		// tag, so "<p>Hi</p><b" becomes "Hi". A null content throws inside the try and yields the
		// empty string.
		try {
			Pattern p_script = Pattern
					.compile(
							"<[\\s]*?script[^>]*?>[\\s\\S]*?<[\\s]*?/[\\s]*?script[\\s]*?>",
							Pattern.CASE_INSENSITIVE);
			Matcher m_script = p_script.matcher(content);
			result = m_script.replaceAll("");

			Pattern p_style = Pattern
					.compile(
							"<[\\s]*?style[^>]*?>[\\s\\S]*?<[\\s]*?/[\\s]*?style[\\s]*?>",
							Pattern.CASE_INSENSITIVE);
			Matcher m_style = p_style.matcher(result);
			result = m_style.replaceAll("");

			Pattern p_html = Pattern.compile("<[^>]+>",
					Pattern.CASE_INSENSITIVE);
			Matcher m_html = p_html.matcher(result);
			result = m_html.replaceAll("");

			Pattern p_html1 = Pattern.compile("<[^>]+",
					Pattern.CASE_INSENSITIVE);
			Matcher m_html1 = p_html1.matcher(result);
			result = m_html1.replaceAll("");
		} catch (Exception e) {

		}

		return result;
	}

	public static void copyToClipboard(String text) {
		// Uses the application instance, so no activity context is needed.
		ClipboardManager cmb = (ClipboardManager) DLApp.instance.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(text);
	}

	/**
	 * 得到EditText中去掉首尾空格的字符串
	 * @param editText
	 * @return
	 */
	public static String getTrimmedText(EditText editText) {
		return editText.getText().toString().trim();
	}

	// MD5摘要，返回小写十六进制字符串
	public static String md5(String src) {
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// Each char is cast to byte, keeping only its low 8 bits, so 'é' (U+00E9) contributes 0xE9
		// and characters above U+00FF lose their high bits.
		char[] charArray = src.toCharArray();
		byte[] byteArray = new byte[charArray.length];
		for (int i = 0; i < charArray.length; i++)
			byteArray[i] = (byte) charArray[i];

		byte[] md5Bytes = messageDigest.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			// Masking maps the signed byte to 0–255, and values below 16 get a leading zero (0x0a
			// → "0a"), so a digest is 32 hex characters.
			int val = (md5Bytes[i]) & 0xff;
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

	/**
	 * Megabytes keep up to two decimals, e.g. 1,572,864 → "1.5M"; kilobytes are truncated, e.g.
	 * 1,536 → "1K"; smaller or negative values print as bytes. The decimal separator follows the
	 * default locale.
	 */
	public static String formatFileSize(long size) {
		String result;
		if (size / (1024 * 1024) > 0) {
			String remain_str = String.valueOf(new DecimalFormat("#.##")
					.format(new Float((float) size / (1024 * 1024))));
			result = remain_str + "M";
		} else if (size / (1024) > 0) {
			result = String.valueOf((size / 1024)) + "K";
		} else {
			result = String.valueOf(size) + "B";
		}
		return result;
	}

	/** A size given as a decimal string, formatted; the unknown text when it is empty or no number. */
	public static String formatFileSize(String size, String unknown) {
		try {
			// parseLong also throws NumberFormatException for null, so a null size returns unknown
			// too.
			return formatFileSize(Long.parseLong(size));
		} catch (NumberFormatException e) {
			return unknown;
		}
	}

	/**
	 * 上次更新时间
	 * @param key
	 * @return
	 */
	public static String formatLastTime(Context context, String key) {
		// The current time is passed as the fallback for a missing key, which gives the just-now
		// text.
		return context.getString(
				R.string.xlistview_header_last_time,
				formatTimeAgo(context,
						CacheTimeUtil.getTime(key, System.currentTimeMillis())));
	}

	/**
	 * 格式化为距今多久的描述
	 * @param time
	 * @return
	 */
	public static String formatTimeAgo(Context context, long time) {
		long timeAgo = System.currentTimeMillis() - time;
		// A time in the future gives a negative difference and also counts as just now.
		if (timeAgo < DateUtils.MINUTE_IN_MILLIS) { // 1分钟以内
			return context.getString(R.string.xlistview_just_now);
		}
		if (timeAgo < DateUtils.HOUR_IN_MILLIS) { // 1小时以内
			return context.getString(R.string.xlistview_minutes_ago,
					timeAgo / DateUtils.MINUTE_IN_MILLIS);
		}
		if (timeAgo < DateUtils.DAY_IN_MILLIS) { // 1天以内
			return context.getString(R.string.xlistview_hours_ago,
					timeAgo / DateUtils.HOUR_IN_MILLIS);
		}
		// A month is taken as 30 days (2,592,000,000 ms) and a year as 12 such months
		// (31,104,000,000 ms); counts are truncated, so 59 days shows as 1 month.
		if (timeAgo < 2592000000L) { // 1个月以内
			return context.getString(R.string.xlistview_days_ago,
					timeAgo / DateUtils.DAY_IN_MILLIS);
		}
		if (timeAgo < 31104000000L) { // 1年以内
			return context.getString(R.string.xlistview_months_ago,
					timeAgo / 2592000000L);
		}

		return context.getString(R.string.xlistview_years_ago,
				timeAgo / 31104000000L);
	}

	/**
	 * 判断是否为快速点击(距上次点击不足500ms)
	 * 
	 * @return true：间隔很短;false：间隔足够长
	 */
	public static boolean isRapidClick() {
		long currentTime = System.currentTimeMillis();
		long intervalTime = currentTime - lastClickTime;
		// lastClickTime moves only on accepted clicks, so the 500 ms window runs from the last
		// accepted click; a zero or negative interval is accepted.
		if (0 < intervalTime && intervalTime < 500) {
			return true;
		}
		lastClickTime = currentTime;
		return false;
	}
}
