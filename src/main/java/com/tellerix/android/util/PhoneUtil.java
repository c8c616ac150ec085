/*
 * Checks whether a string consists only of digits, and turns null into an empty string.
 */
package com.tellerix.android.util;

import java.util.regex.Pattern;

public class PhoneUtil {

	/**
	 * The pattern is anchored and needs at least one digit, so an empty string is rejected.
	 */
	private static final Pattern PHONE_NUM_PATTERN = Pattern.compile("^\\d+$");
	
	public static boolean isPhoneNum(String phoneStr) {
		return phoneStr != null && PHONE_NUM_PATTERN.matcher(phoneStr).matches();
	}
	
	public static String parsePhoneNum(String phoneStr) {
		return (phoneStr == null ? "" : phoneStr);
	}

}
