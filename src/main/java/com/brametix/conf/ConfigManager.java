package com.brametix.conf;

import com.brametix.config.AMPropService;
import com.brametix.config.PropType;

/**
 * Application configuration, read from the same settings as AMPropService.
 */
public class ConfigManager {
	private static final ConfigManager INSTANCE = new ConfigManager();

	public static ConfigManager instance() {
		return INSTANCE;
	}

	public AppConfig appConfig() {
		AppConfig config = new AppConfig();
		config.freezingMode = AMPropService.getInstance().getBoolean(PropType.Freezing_Mode);
		return config;
	}

	public static class AppConfig {
		/** true: files missing from disk stay in the DB and timelines are not upgraded */
		public boolean freezingMode;
	}
}
