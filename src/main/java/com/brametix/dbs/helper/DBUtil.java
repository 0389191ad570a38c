package com.brametix.dbs.helper;

public class DBUtil {

	/** Closes each in turn, skipping nulls and ignoring errors. */
	public static void close(AutoCloseable... resources) {
		for (AutoCloseable resource : resources) {
			if (resource != null) {
				try {
					resource.close();
				} catch (Exception e) {
					// already closed
				}
			}
		}
	}
}
