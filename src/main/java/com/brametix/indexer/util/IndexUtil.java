package com.brametix.indexer.util;

import java.util.Date;

import org.apache.lucene.document.DateTools;

public class IndexUtil {

	/** "yyyyMMddHHmmss" in UTC; null for null */
	public static String timeToString(Date date) {
		return date == null ? null : DateTools.dateToString(date, DateTools.Resolution.SECOND);
	}
}
