/*
 * Base for parsers that build a DocEntity in parse(); setFileInfo fills path, name, size and
 * modified time from the file on disk.
 */
package com.brametix.indexer.parser;

import com.brametix.indexer.entity.DocEntity;
import com.brametix.indexer.util.IndexUtil;

import java.io.File;
import java.util.Date;

public abstract class BasicParser {
	/**
	 * MSParser skips summary and contents at 3,000,000 bytes or more.
	 */
	public static final long XLSX_SKIP_SIZE = 3 * 1000 * 1000;

	public abstract DocEntity parse();

	/** path, fileName, fileSize and modified of a file on disk */
	protected static void setFileInfo(DocEntity entity, String path) {
		File file = new File(path);
		entity.setPath(path);
		entity.setFileName(file.getName());
		entity.setFileSize(file.length());
		entity.setModified(IndexUtil.timeToString(new Date(file.lastModified())));
	}
}
