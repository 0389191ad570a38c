package com.brametix.indexer;

/**
 * Chooses which index directory Activator.getIndexDir opens for a crawler.
 */
public enum IndexType {
	DBFile,	//DB파일 색인
	Web,
	DOC,
	AutoComplete
}
