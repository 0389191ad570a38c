package com.brametix.javacv.type;

/**
 * How timeline frames are picked: TIME takes one frame every given number of seconds.
 */
public enum TimelineGenerateType {
	TIME
}
