/*
 * Declares what an indexer offers: a version number, a broken flag and rebuild; entity-to-document
 * mapping under a named id field; searcher access; writes by id with or without commit; and
 * closing of the writer, searcher and directory.
 */
package com.brametix.indexer.service;

import com.brametix.entity.AMEntity;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;

public interface IAM2Indexer {

	int getIndexVersionNo();

	boolean isBroken();

	void rebuild() throws Exception;

	String getDocIDFieldName();
    Document toDoc(AMEntity entity);

	SearcherManager getSearcherManager() throws IOException;
	boolean isOpen();
	void openIndex();
	IndexSearcher acquireSearcher() throws IOException;
	long deleteIndex(String id) throws IOException;
	long updateIndex(Document doc) throws IOException;
	/**
	 * isCommit lets callers stage a write; AMDBIndexer passes false and commits on its schedule.
	 */
	long updateIndex(Document doc, boolean isCommit) throws IOException;
	long updateIndex(String docId, Document doc) throws IOException;

	void clear() throws IOException;

	void commit() throws IOException;

	void closeWriter();
	void closeSearcher();
	void closeDirectory();
	void optimize();
	int numDoc();

}
