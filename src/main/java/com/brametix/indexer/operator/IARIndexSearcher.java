/*
 * Read side of an index: lookups that return stored documents or timeline entities, plus direct
 * access to a reader and a searcher. close is narrowed to throw no checked exception, so
 * try-with-resources needs no catch.
 */
package com.brametix.indexer.operator;

import com.brametix.javacv.entity.TimelineEntity;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public interface IARIndexSearcher extends AutoCloseable {

	/**
	 * ARIndexSearcher treats this value as a mediaId.
	 */
	public List<TimelineEntity> search(String id);

	public List<Document> searchById(String id);

	public List<Document> searchTerm(String field, String queryString);
	
	public List<Document> searchByType(String type);
	
	public List<Document> searchBooleanQuery(List<Query> queries, int pageNo);

	public IndexSearcher getIndexSearcher() throws IOException;

	public IndexReader getIndexReader() throws IOException;

	public TimelineEntity getTimelineEntity(String docId);

	@Override
	public void close();

}
