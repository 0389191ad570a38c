/*
 * Reads am.properties from the home folder afresh on every lookup, so edits take effect on the
 * next call; a missing or unreadable file yields empty properties.
 */
package com.brametix.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Typed access to the settings file am.properties in the home folder, read on each call.
 */
public class AMPropService {
	private static final AMPropService INSTANCE = new AMPropService();

	public static AMPropService getInstance() {
		return INSTANCE;
	}

	public boolean getBoolean(PropType type) {
		// The key is the enum constant's name. An absent key gives null, which parseBoolean turns
		// into false, and so does any text other than "true" in any case.
		return Boolean.parseBoolean(load().getProperty(type.name()));
	}

	private Properties load() {
		Properties properties = new Properties();
		File file = new File(AppDirConfig.getInstance().getHomeDir(), "am.properties");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return properties;
	}
}
