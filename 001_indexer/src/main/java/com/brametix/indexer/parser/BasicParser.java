package com.brametix.indexer.parser;

import com.brametix.indexer.entity.DocEntity;

public abstract class BasicParser {
	/**
	 * 3,000,000 bytes in decimal; MSParser.parse skips files at or above this size.
	 */
	public static final long XLSX_SKIP_SIZE = 3 * 1000 * 1000;

	public abstract DocEntity parse();
}
