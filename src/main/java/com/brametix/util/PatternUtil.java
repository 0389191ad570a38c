package com.brametix.util;

import java.util.regex.Pattern;

public class PatternUtil {
	private static final Pattern NUM = Pattern.compile("-?\\d+(\\.\\d+)?");

	/** An optional '-', digits and an optional decimal part; false for null. */
	public static boolean isNum(String str) {
		return str != null && NUM.matcher(str).matches();
	}
}
