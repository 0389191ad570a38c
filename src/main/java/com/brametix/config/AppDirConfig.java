package com.brametix.config;

import java.io.File;

/**
 * Folders of the application: one home folder (system property am.home, default ~/.am) holding
 * the indexes, the database, the models and the settings.
 */
public class AppDirConfig {
	private static final AppDirConfig INSTANCE = new AppDirConfig();

	public static AppDirConfig getInstance() {
		return INSTANCE;
	}

	public File getHomeDir() {
		return getDir(new File(System.getProperty("am.home", System.getProperty("user.home") + File.separator + ".am")));
	}

	public String getIndexBaseDir() {
		return getDir(new File(getHomeDir(), "index")).getAbsolutePath();
	}

	public File getDir(File dir) {
		dir.mkdirs();
		return dir.getAbsoluteFile();
	}
}
