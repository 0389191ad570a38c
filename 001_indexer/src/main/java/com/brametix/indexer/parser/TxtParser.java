package com.brametix.indexer.parser;

import com.brametix.indexer.entity.DocEntity;

/**
 * ParserFactory returns this parser for TXT_EXT extensions.
 */
public class TxtParser extends BasicParser {
	
	@Override
	public DocEntity parse() {
		return null;
	}

	public TxtParser(String path) {
	}
}
