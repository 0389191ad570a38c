package com.brametix.indexer;

import com.brametix.config.AppDirConfig;

import java.io.File;
import java.io.IOException;

/**
 * Where the indexes of this module live: <home>/index/<type>, or <home>/index/test/<type> in test
 * mode.
 */
public class Activator {

	public static String getIndexDir(IndexType type, boolean testMode) throws IOException {
		File base = new File(AppDirConfig.getInstance().getIndexBaseDir());
		if (testMode) {
			base = new File(base, "test");
		}
		return AppDirConfig.getInstance().getDir(new File(base, type.name())).getCanonicalPath();
	}
}
