/*
 * Turns off FFmpeg's native log output for the whole process through avutil.
 */
package com.brametix.javacv.util;

import org.bytedeco.ffmpeg.global.avutil;

public class JavaCVUtil {

	/** Silences FFmpeg's own log. */
	public static void setLogLevelQuiet() {
		avutil.av_log_set_level(avutil.AV_LOG_QUIET);
	}
}
