package com.brametix.javacv.type;

/**
 * Auto: frames generated from the video; User: frames the user keeps.
 */
public enum TimelineType {
	Auto, User;

	public String getName() {
		return name();
	}
}
