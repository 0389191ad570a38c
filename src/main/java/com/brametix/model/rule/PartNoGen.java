package com.brametix.model.rule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Product codes in titles.
 */
public class PartNoGen {
	private static final Pattern PART_NO = Pattern.compile("(?<![A-Za-z])([A-Za-z]{2,10})-(\\d{2,6})(?!\\d)");

	/** e.g. "[Studio] sora-071 (2015-07-07)" gives "SORA-071"; "" when the title has none */
	public static String extractAdultPartNo(String title) {
		if (title == null) {
			return "";
		}
		Matcher matcher = PART_NO.matcher(title);
		return matcher.find() ? (matcher.group(1) + "-" + matcher.group(2)).toUpperCase() : "";
	}
}
