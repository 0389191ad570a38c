/*
 * Write side of an index: replace, delete, clear and commit, with isOpen telling whether the
 * writer can still be used. close throws no checked exception, so try-with-resources needs no
 * catch.
 */
package com.brametix.indexer.operator;

import com.brametix.javacv.entity.TimelineEntity;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;

public interface IARIndexWriter extends AutoCloseable {

	public boolean isOpen();

	/**
	 * The value is matched as a document id.
	 */
	public long deleteIndex(String docId) throws IOException;

	public long updateIndex(Document document) throws IOException;

	/**
	 * With autoCommit false, the change is not durable until commit is called.
	 */
	public long updateIndex(Document document, boolean autoCommit) throws IOException;

	public long updateIndex(String docId, Document document) throws IOException;

	public void updateIndex(List<TimelineEntity> thumbList) throws IOException;

	public void updateIndex(TimelineEntity entity) throws IOException;

	public void clear() throws IOException;

	public void commit() throws IOException;

	@Override
	public void close();

}
