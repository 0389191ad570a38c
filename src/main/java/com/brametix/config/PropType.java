package com.brametix.config;

/**
 * Keys of am.properties.
 */
public enum PropType {
	Freezing_Mode
}
