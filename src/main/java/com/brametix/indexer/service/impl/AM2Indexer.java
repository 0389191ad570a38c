/*
 * Wraps one Lucene index, chosen by an IndexerType, behind a single IndexWriter that is opened
 * lazily on a directory from AMIndexHelper and a SearcherManager built from that writer, so
 * searches see the writer's changes without reopening the directory. Write methods go through the
 * writer and mostly end in commit, which also refreshes the searcher manager. Read methods take a
 * searcher from acquireSearcher and hand it back through release in a finally block. Updates and
 * deletes find documents by an exact term on the field named by getDocIDFieldName. close shuts the
 * searcher manager, then the writer, then the directory.
 */
package com.brametix.indexer.service.impl;

import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.service.IAM2Indexer;
import com.brametix.indexer.type.IndexEntityType;
import com.brametix.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AM2Indexer implements IAM2Indexer {
	private final static Logger logger = LoggerFactory.getLogger(AM2Indexer.class);

	protected IndexWriter indexWriter;
	protected SearcherManager searcherManager;

	protected Directory indexDirectory = null;
	protected Analyzer analyzer = new StandardAnalyzer();

	/**
	 * Set only after the writer has been created and committed; closeWriter clears it.
	 */
	private boolean isOpen = false;
	/**
	 * Guards the lazy creation of searcherManager only; openIndex, commit and closeWriter lock on
	 * the instance itself instead.
	 */
	private final Object lock = new Object();
	/**
	 * Set when opening hits a CorruptIndexException and never cleared here, so callers can tell a
	 * damaged index from other I/O errors.
	 */
	protected boolean isBroken = false;
	/**
	 * Default page size, static and not final, so a change applies to every subclass.
	 */
	protected static int GENERAL_HITS_PER_PAGE = 500;
	IndexerType indexType;

	public AM2Indexer(IndexerType indexType) {
		this.indexType = indexType;
	}

	@Override
	public boolean isOpen() {
		return isOpen;
	}

	@Override
	public boolean isBroken() {
		return isBroken;
	}

	@Override
	synchronized public void openIndex() {
		if (isOpen)
			return;

		try {
			if (indexDirectory == null) {
				indexDirectory = AMIndexHelper.getIndexDirectory(indexType);
			}

			IndexWriterConfig config = new IndexWriterConfig(analyzer);

			IndexWriter iw = new IndexWriter(indexDirectory, config);
			// Writes a commit point at once, so the directory holds a valid index even before any
			// document is added.
			iw.commit();
			indexWriter = iw;
			isOpen = true;
		} catch (CorruptIndexException cie) {
			// The writer stays null and isOpen stays false, so a later getSearcherManager will try
			// to open again.
			isBroken = true;
			logger.error(getClass().getName() + " - index broken : " + cie);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			logger.error(getClass().getName() + " - index error : " + ioe);
		}

		// drop any searcher bound to a previous writer
		if (searcherManager != null) {
			// Only reached when the index was not already open, so any manager here belongs to a
			// writer that closeWriter has shut.
			try {
				searcherManager.close();
				searcherManager = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public IndexSearcher acquireSearcher() {
		try {
			// Checked without the lock as a fast path; getSearcherManager repeats the check under
			// the lock.
			if (searcherManager == null) {
				searcherManager = getSearcherManager();
			}
			searcherManager.maybeRefresh();
			return searcherManager.acquire();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public SearcherManager getSearcherManager() throws IOException {
		synchronized (lock) {
			if (searcherManager == null) {
				if (!isOpen || indexWriter == null) {
					openIndex();
				}
				searcherManager = new SearcherManager(indexWriter, new SearcherFactory());
			}
		}

		return searcherManager;
	}

	/**
	 * Adds without looking up the key, so adding the same document twice leaves two copies;
	 * updateIndex replaces by key instead.
	 */
	public void addIndex(Document document) throws IOException {
		indexWriter.addDocument(document);
		commit();
	}

	@Override
	public long updateIndex(Document document) throws IOException {
		return updateIndex(document, true);
	}

	@Override
	public long updateIndex(Document document, boolean autoCommit) throws IOException {
		//lay doc id
		String docIdFieldName = getDocIDFieldName();
		// The key is read from the document's own stored value of the key field.
		String docIdValue = document.get(docIdFieldName);

		Term idTerm = new Term(docIdFieldName, docIdValue);
		// Deletes every document whose key term matches, then adds this one; two old documents
		// with the same id both give way to a single new one.
		long ret = indexWriter.updateDocument(idTerm, document);
		// Passing false lets a batch of updates share one commit.
		if (autoCommit)
			commit();
		return ret;
	}

	@Override
	public long updateIndex(String docId, Document document) throws IOException {
		String docIdFieldName = getDocIDFieldName();
		// The given id is used as the key whether or not the document carries a matching field.
		Term idTerm = new Term(docIdFieldName, docId);
		long ret = indexWriter.updateDocument(idTerm, document);
		commit();
		return ret;
	}

	@Deprecated
	public long updateIndex(String docId, float[] embedding, Document document, boolean autoCommit) throws IOException {
		document.add(new KnnFloatVectorField("embedding", embedding));

		//lay doc id
		String docIdFieldName = getDocIDFieldName();
		String docIdValue = document.get(docIdFieldName);
		// The key is added only when missing, as an untokenized stored StringField, so the Term
		// below matches it exactly.
		if (Utils.isEmpty(docIdValue)) {
			//neu khong co doc id thi cung cap
			docIdValue = docId;
			document.add(new StringField(docIdFieldName, docIdValue, Field.Store.YES));
		}
		
		Term idTerm = new Term(docIdFieldName, docIdValue);
		long ret = indexWriter.updateDocument(idTerm, document);
		if (autoCommit)
			commit();
		return ret;
	}

	@Override
	public long deleteIndex(String docId) throws IOException {
		return deleteIndex(docId, true);
	}

	public long deleteIndex(String docId, boolean commit) throws IOException {
		String docIdFieldName = getDocIDFieldName();
		Term idTerm = new Term(docIdFieldName, docId);

		// The returned long is the writer's sequence number for the operation, not a count of
		// deleted documents.
		long ret = indexWriter.deleteDocuments(idTerm);
		if (commit)
			commit();
		logger.debug(ret + " - delete index : " + docId);
		return ret;
	}

	public long deleteIndex(IndexEntityType entityType, String docId) throws IOException {
		long ret = 0;
		try {
			// Both values are matched as exact, untokenized terms, the way the mappers store the
			// type (the entity's class name) and the id.
			Query entityTypeQuery = new TermQuery(new Term("type", entityType.name() + "Entity"));
			// Both clauses are MUST, so only a document of that type with that id is deleted.
			Query docIdQuery = new TermQuery(new Term(getDocIDFieldName(), docId));

			BooleanQuery.Builder builder = new BooleanQuery.Builder();
			builder.add(entityTypeQuery, BooleanClause.Occur.MUST);
			builder.add(docIdQuery, BooleanClause.Occur.MUST);

			ret = indexWriter.deleteDocuments(builder.build());
			commit();
		} catch (Exception e) {
			// Any failure, commit included, is printed and 0 returned, so no IOException leaves
			// this method.
			e.printStackTrace();
		}
		return ret;
	}

	public long deleteIndex(Term idTerm) throws IOException {
		long ret = indexWriter.deleteDocuments(idTerm);
		commit();
		return ret;
	}

	public long deleteIndex(IndexReader reader, int docNum) throws IOException {
		// Deletes by the reader's internal document number; Lucene returns -1 when that document
		// can no longer be deleted this way, and commit still runs.
		long ret = indexWriter.tryDeleteDocument(reader, docNum);
		commit();
		return ret;
	}

	// delete all index
	@Override
	public synchronized void clear() throws IOException {
		indexWriter.deleteAll();
		commit();
	}

	@Override
	public synchronized void commit() throws IOException {
		indexWriter.commit();
		if (searcherManager != null) {
			searcherManager.maybeRefresh();
		}
	}

	@Override
	public void closeWriter() {
		synchronized (this) {
			if (indexWriter != null) {
				try {
					// Pending changes are committed before closing; the finally block resets state
					// even on failure, so the next openIndex builds a new writer.
					commit();
					indexWriter.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					indexWriter = null;
					isOpen = false;
				}
			}
		}
	}

	@Override
	public void closeSearcher() {
		if (searcherManager != null) {
			try {
				searcherManager.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				searcherManager = null;
			}
		}
	}

	@Override
	public void closeDirectory() {
		if (indexDirectory != null) {
			try {
				indexDirectory.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				indexDirectory = null;
			}
		}
	}

	public void close() {
		// The searcher manager holds readers from the writer and the writer uses the directory, so
		// they close in this order.
		closeSearcher();
		closeWriter();
		closeDirectory();
	}

	public boolean isEmpty() throws IOException {
		// No directory or no files means no index at all, so no searcher is needed.
		if (indexDirectory == null) {
			return true;
		} else if (indexDirectory.listAll().length == 0) {
			return true;
		}

		IndexSearcher searcher = acquireSearcher();
		try {
			return searcher.getIndexReader().numDocs() == 0;
		} finally {
			release(searcher);
		}
	}

	public void release(IndexSearcher searcher) {
		if (searcherManager != null && searcher != null) {
			try {
				searcherManager.release(searcher);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public List<Document> searchById(String docId) {
		String idFieldName = getDocIDFieldName();
		TermQuery tQuery = new TermQuery(new Term(idFieldName, docId));
		return doPagingSearch(tQuery, 1, GENERAL_HITS_PER_PAGE);
	}

	public List<Document> searchByType(String type) {
		// An empty type gives null, while a type with no hits gives an empty list.
		if (Utils.isEmpty(type)) {
			logger.error("type is empty ");
			return null;
		}
		String typeFieldName = "type";
		TermQuery tQuery = new TermQuery(new Term(typeFieldName, type));
		return doSearchAll(tQuery);
	}

	public List<Document> searchTerm(String field, String queryString) {
		TermQuery tQuery = new TermQuery(new Term(field, queryString));
		return doPagingSearch(tQuery, 1, GENERAL_HITS_PER_PAGE);
	}

	public List<Document> doSearchAll(Query query) {
		List<Document> result = new ArrayList<>();

		IndexSearcher searcher = acquireSearcher();
		try {
			// Every hit up to one million is loaded into memory at once.
			TopDocs results = searcher.search(query, 1000000);
			ScoreDoc[] hits = results.scoreDocs;
			for (ScoreDoc scoreDoc : hits) {
				Document doc = searcher.doc(scoreDoc.doc);
				result.add(doc);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			release(searcher);
		}

		return result;
	}

	public List<Document> searchBooleanQuery(List<Query> queryList, int pageNo) {
		return searchBooleanQuery(queryList, pageNo, GENERAL_HITS_PER_PAGE);
	}

	public List<Document> searchBooleanQuery(List<Query> queryList, int pageNo, int pageSize) {
		BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
		for (Query query : queryList) {
			booleanQueryBuilder.add(query, BooleanClause.Occur.MUST);
		}
		return doPagingSearch(booleanQueryBuilder.build(), pageNo, pageSize);
	}

	public List<Document> searchBooleanQuery(BooleanQuery.Builder booleanQueryBuilder, int pageNo, int pageSize) {
		return doPagingSearch(booleanQueryBuilder.build(), pageNo, pageSize);
	}

	/**
	 * pageNo counts from 1 and only the top ten pages are collected; for pageNo 2 and pageSize
	 * 500, 5000 hits are collected and indexes 500 to 999 returned, while pageNo 11 gives start
	 * 5000, past every hit, so the list is empty.
	 */
	public List<Document> doPagingSearch(Query query, int pageNo, int pageSize) {
		List<Document> result = new ArrayList<>();

		IndexSearcher searcher = acquireSearcher();
		try {
			// Collect enough docs to show 10 pages
			TopDocs results = searcher.search(query, 10 * pageSize);
			ScoreDoc[] hits = results.scoreDocs;
			// Math.toIntExact throws if the total exceeds the int range; the end bound also uses
			// hits.length, since the total can exceed what was collected.
			int numTotalHits = Math.toIntExact(results.totalHits.value);

			int start = (pageNo - 1) * pageSize;
			int end = Math.min(Math.min(numTotalHits, hits.length), start + pageSize);

			for (int i = start; i < end; i++) {
				Document doc = searcher.doc(hits[i].doc);
				// The score goes only into this in-memory copy, so callers read it like any stored
				// field; the index is not changed.
				doc.add(new StoredField("score", hits[i].score));
				result.add(doc);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			release(searcher);
		}
		return result;
	}

	public int getTotalHitsDoc(BooleanQuery.Builder booleanQueryBuilder) {
		IndexSearcher searcher = acquireSearcher();
		try {
			// Only the total is used; count is exact, where a search counts exactly only up to 1000.
			return searcher.count(booleanQueryBuilder.build());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			release(searcher);
		}
		return 0;
	}

	public int getTotalHitsDoc(List<Query> queryList) {
		// An empty list builds a query with no clauses, which matches no document.
		BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
		for (Query query : queryList) {
			booleanQueryBuilder.add(query, BooleanClause.Occur.MUST);
		}

		IndexSearcher searcher = acquireSearcher();
		try {
			return searcher.count(booleanQueryBuilder.build());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			release(searcher);
		}
		return 0;
	}

	@Override
	public void optimize() {
		try {
			// Merges all segments into one; the result is not committed here.
			indexWriter.forceMerge(1);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public int numDoc() {
		IndexSearcher searcher = acquireSearcher();
		try {
			// numDocs leaves out deleted documents.
			return searcher.getIndexReader().numDocs();
		} finally {
			release(searcher);
		}
	}
}
