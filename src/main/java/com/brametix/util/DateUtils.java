/*
 * Formats the current moment as "yyyy-MM-dd HH:mm:ss" in the JVM's default time zone.
 */
package com.brametix.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static String getCurrentDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
