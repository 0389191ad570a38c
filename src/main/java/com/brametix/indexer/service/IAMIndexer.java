/*
 * Declares the operations on one Lucene index of AMEntity documents. These are mapping entities to
 * documents, opening, checking and repairing the index, and handing out searchers. Documents are
 * updated or deleted by doc id, and the writer, searcher and directory each close separately.
 */
package com.brametix.indexer.service;

import com.brametix.entity.AMEntity;
import com.brametix.indexer.entity.IndexerType;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;

/**
 * One Lucene index of AMEntity documents, held by AMIndexerManager.
 */
public interface IAMIndexer {

	IndexerType getIndexerType();

	String getDocIDFieldName();

	Document toDoc(AMEntity entity);

	/** Rebuilds a broken index. */
	void repair();

	boolean isBroken();

	boolean isOpen();

	void openIndex();

	SearcherManager getSearcherManager() throws IOException;

	IndexSearcher acquireSearcher();

	long deleteIndex(String docId) throws IOException;

	long updateIndex(Document doc) throws IOException;

	long updateIndex(Document doc, boolean autoCommit) throws IOException;

	long updateIndex(String docId, Document doc) throws IOException;

	void clear() throws IOException;

	void commit() throws IOException;

	void closeWriter();

	void closeSearcher();

	void closeDirectory();

	void optimize();
}
