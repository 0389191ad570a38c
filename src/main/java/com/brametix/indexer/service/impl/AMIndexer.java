/*
 * Base class for Lucene indexers, with subclasses supplying the index type, directory and doc id
 * field name. It owns one IndexWriter, a whitespace analyzer and a SearcherManager built on that
 * writer, so searchers read the writer's committed and refreshed state. Write methods use
 * indexWriter directly, so openIndex must have run first, either called directly or through
 * getSearcherManager. Most writes commit at once, and commit refreshes the searcher manager so
 * later acquires see the change. Searches acquire a searcher and release it in finally, and close
 * tears down searcher, writer and directory in that order.
 */
package com.brametix.indexer.service.impl;

import com.brametix.indexer.service.IAMIndexer;
import com.brametix.indexer.type.IndexEntityType;
import com.brametix.util.Utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexFormatTooNewException;
import org.apache.lucene.index.IndexFormatTooOldException;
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

public abstract class AMIndexer implements IAMIndexer {
	private static final Logger logger = LoggerFactory.getLogger(AMIndexer.class);
	/**
	 * Null until openIndex succeeds, and null again after closeWriter.
	 */
	protected IndexWriter indexWriter;
	/**
	 * Built lazily by getSearcherManager; openIndex and closeSearcher close it and set it to null
	 * so the next acquire builds a new one.
	 */
	protected SearcherManager searcherManager;
	protected Directory indexDirectory=null;
	protected Analyzer analyzer;

	/**
	 * True only after a writer was opened and its first commit succeeded; closeWriter clears it.
	 */
	private boolean isOpen = false;
	/**
	 * Guards only the creation of searcherManager; other synchronized methods lock on this.
	 */
	private final Object lock = new Object();
	/**
	 * Set when opening finds a corrupt or wrong-format index; the next successful open clears it.
	 */
	protected boolean isBroken = false;
	/**
	 * Default page size; doPagingSearch collects ten times the page size in top hits.
	 */
	protected static int GENERAL_HITS_PER_PAGE = 500;
	public boolean isOpen() {
		return isOpen;
	}
	public boolean isBroken() {
		return isBroken;
	}
	protected AMIndexer() {
    	// WhitespaceAnalyzer splits on whitespace only and does not lowercase.
    	this.analyzer = new WhitespaceAnalyzer();
    }
	/**
	 * Does nothing once open. The commit right after opening gives a new, empty directory a commit
	 * point that readers can open. A broken index is only flagged; any other I/O error is thrown.
	 */
	public synchronized void openIndex() {
		if(isOpen) return;
		try {
			this.indexDirectory = getIndexerDirectory();
			IndexWriterConfig config = new IndexWriterConfig(analyzer);
			IndexWriter iw = new IndexWriter(indexDirectory, config);
			try {
				iw.commit();
			} catch (IOException e) {
				// Rollback closes the writer and frees its lock, so a failed first commit leaves
				// no open writer behind.
				iw.rollback();
				throw e;
			}
			this.indexWriter = iw;
			isOpen = true;
			isBroken = false;
		}catch (CorruptIndexException | IndexFormatTooOldException | IndexFormatTooNewException cie) {
			isBroken = true;
			logger.error(getIndexerType().name() + " - index broken : " + cie);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			logger.error(getIndexerType().name() + " - index error : " + ioe);
			throw new UncheckedIOException(ioe);
		}
		// Runs after a successful open and after a broken-index flag, so no searcher stays tied to
		// an earlier writer.
		if(searcherManager != null) {
			try {
				searcherManager.close();
				searcherManager = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public IndexSearcher acquireSearcher(){
		try {
			if(searcherManager == null) {
				searcherManager = getSearcherManager();
			}
			return searcherManager.acquire();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}
	/**
	 * Caches the directory from AMIndexHelper; openIndex stores the same value again.
	 */
	public final Directory getIndexerDirectory() throws IOException {
		if(this.indexDirectory == null)this.indexDirectory = AMIndexHelper.getIndexDirectory(getIndexerType());
		return this.indexDirectory;
	}
	/**
	 * Opens the index if needed and builds the manager under the lock; the field is read again
	 * after the lock is released.
	 */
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
	public void addIndex(Document document) throws IOException {
		// addDocument does not replace an existing document with the same id; updateIndex does.
		this.indexWriter.addDocument(document);
		this.commit();
	}
	public long updateIndex(Document document) throws IOException{
		return this.updateIndex(document,true);
	}
	@Override
	public long updateIndex(Document document, boolean autoCommit) throws IOException {
		String docIdFieldName = getDocIDFieldName();
		// The id must be a field of the document itself. updateDocument deletes every document
		// matching the term and then adds this one, acting as an upsert, and returns Lucene's
		// sequence number.
		String docIdValue = document.get(docIdFieldName);
		Term idTerm = new Term(docIdFieldName, docIdValue);
		long ret = this.indexWriter.updateDocument(idTerm, document);
		if(autoCommit) this.commit();
		return ret;
	}
	@Override
	public long updateIndex(String docId, Document document) throws IOException {
		String docIdFieldName = getDocIDFieldName();
		Term idTerm = new Term(docIdFieldName, docId);
		long ret = this.indexWriter.updateDocument(idTerm, document);
		this.commit();
		return ret;
	}
	@Deprecated
	public long updateIndex(String docId, float[] embedding, Document document, boolean autoCommit) throws IOException {
		document.add(new KnnFloatVectorField("embedding",embedding));
		String docIdFieldName = getDocIDFieldName();
		String docIdValue = document.get(docIdFieldName);
		if(Utils.isEmpty(docIdValue)) {
			docIdValue = docId;
			document.add(new StringField(docIdFieldName,docIdValue,Field.Store.YES));
		}
		Term idTerm = new Term(docIdFieldName, docIdValue);
		long ret = this.indexWriter.updateDocument(idTerm, document);
		if(autoCommit) this.commit();
		return ret;
	}
	@Override
	public long deleteIndex(String docId) throws IOException {
		return deleteIndex(docId, true);
	}
	/**
	 * With commit false the deletion waits for a later commit and stays invisible to searchers
	 * until then.
	 */
	public long deleteIndex(String docId, boolean commit) throws IOException {
		String docIdFieldName = getDocIDFieldName();
		Term idTerm = new Term(docIdFieldName, docId);
		long ret = this.indexWriter.deleteDocuments(idTerm);
		if(commit) this.commit();
		logger.debug(ret + " - delete index : " + docId);
		return ret;
	}
	/**
	 * Deletes the documents whose "type" is the entity's class name and whose doc id is exactly
	 * docId. An I/O error is printed and thrown.
	 */
	public long deleteIndex(IndexEntityType entityType, String  docId) throws IOException {
		long ret = 0;
		
		try {
			// The type term is the enum constant's name plus "Entity", so a constant X matches
			// documents whose type is "XEntity".
			Query entityTypeQuery = new TermQuery(new Term("type", entityType.name() + "Entity"));
			
			Query docIdQuery = new TermQuery(new Term(getDocIDFieldName(), docId));
			
			BooleanQuery.Builder builder = new BooleanQuery.Builder();
			builder.add(entityTypeQuery, BooleanClause.Occur.MUST);
			builder.add(docIdQuery, BooleanClause.Occur.MUST);
			
			ret = this.indexWriter.deleteDocuments(builder.build());
			this.commit();
		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		return ret;
	}
	public long deleteIndex(Term idTerm) throws IOException {
		long ret = indexWriter.deleteDocuments(idTerm);
		this.commit();
		return ret;
	}
	public long deleteIndex(IndexReader reader, int docNum) throws IOException {
		// tryDeleteDocument returns -1 when it cannot delete the hit, for example once a merge has
		// moved that document; the commit runs either way.
		long ret = indexWriter.tryDeleteDocument(reader, docNum);
		this.commit();
		return ret;
	}
	public synchronized void clear() throws IOException {
		this.indexWriter.deleteAll();
		this.commit();
	}
	public synchronized void commit() throws IOException {
		this.indexWriter.commit();
		// maybeRefresh does not wait if another thread is already refreshing.
		if (searcherManager != null) searcherManager.maybeRefresh();
	}
	/**
	 * Commits before closing so queued writes are kept. The writer is closed even if the commit
	 * fails, and cleared and marked closed even if close fails.
	 */
	public void closeWriter() {
		synchronized (this) {
			if (indexWriter != null) {
				try {
					try {
						this.commit();
					} finally {
						indexWriter.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					this.indexWriter = null;
					isOpen = false;
				}
			}
		}
	}
	public void closeSearcher() {
		if (searcherManager != null) {
			try {
				searcherManager.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				this.searcherManager = null;
			}
		}
	}
	public void closeDirectory() {
		if (indexDirectory != null) {
			try {
				indexDirectory.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				this.indexDirectory = null;
			}
		}
	}
	/**
	 * The searcher reads from the writer, so it closes first; the writer commits and closes before
	 * the directory it writes to.
	 */
	public void close() {
		this.closeSearcher();
		this.closeWriter();
		this.closeDirectory();
	}
	public boolean isEmpty() throws IOException {
		// A directory that was never set up, or one with no files, counts as empty without opening
		// a searcher.
		if(this.indexDirectory == null) return true;
		if(this.indexDirectory.listAll().length == 0) return true;
		IndexSearcher searcher = this.acquireSearcher();
		if(searcher == null) throw new IOException(getIndexerType().name() + " - no searcher");
		try {
			// numDocs excludes deleted documents.
			return searcher.getIndexReader().numDocs() == 0;
		} finally {
			release(searcher);
		}
	}
	/**
	 * Does nothing when no searcher manager exists or no searcher was acquired.
	 */
	public void release(IndexSearcher searcher) {
		if (this.searcherManager != null && searcher != null) {
			try {
				this.searcherManager.release(searcher);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public List<Document> searchById(String docId) {
		String idFieldName = getDocIDFieldName();
		TermQuery tQuery = new TermQuery(new Term(idFieldName, docId));
		// Page 1, so at most GENERAL_HITS_PER_PAGE matches are returned.
		return doPagingSearch(tQuery, 1, GENERAL_HITS_PER_PAGE);
	}
	public List<Document> searchByType(String type) {
		// When Utils.isEmpty reports the type empty, this returns null rather than an empty list.
		if(Utils.isEmpty(type)) {
			logger.error("type is empty ");
			return null;
		}
		String typeFieldName = "type";
		TermQuery tQuery = new TermQuery(new Term(typeFieldName, type));
        return doSearchAll(tQuery);
	}
	/**
	 * 해당 필드 단일 검색
	 */
	public List<Document> searchTerm(String field, String queryString) {
		TermQuery tQuery = new TermQuery(new Term(field, queryString));
		return doPagingSearch(tQuery,1,GENERAL_HITS_PER_PAGE);
	}
	public List<Document> doSearchAll(Query query) {
		List<Document> result = new ArrayList<>();
		IndexSearcher searcher = this.acquireSearcher();
		if(searcher == null) return result;
		try {
			// Collects up to one million hits in a single call.
			TopDocs results= searcher.search(query, 1000000);
			ScoreDoc[] hits = results.scoreDocs;
			for (ScoreDoc scoreDoc : hits) {
				Document doc = searcher.doc(scoreDoc.doc);
				result.add(doc);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			this.release(searcher);
		}
		return result;
	}
	public List<Document> searchBooleanQuery(List<Query> queryList,int pageNo) {
		return searchBooleanQuery(queryList,pageNo,GENERAL_HITS_PER_PAGE);
	}
	public List<Document> searchBooleanQuery(List<Query> queryList,int pageNo,int pageSize) {
		BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
		for (Query query : queryList) {
			booleanQueryBuilder.add(query, BooleanClause.Occur.MUST);
		}
		return doPagingSearch(booleanQueryBuilder.build(),pageNo,pageSize);
	}


	public List<Document> doPagingSearch(Query query, int pageNo, int pageSize) {
		List<Document> result = new ArrayList<>();
		IndexSearcher searcher = this.acquireSearcher();
		if(searcher == null) return result;
		try {
			// Only 10 × pageSize top hits are collected. With pageSize 500 and pageNo 3, 5000 hits
			// are fetched, start is 1000 and end is min(total, fetched, 1500); 1200 matches return
			// hits 1000–1199, and page 11 starts at 5000 and returns nothing.
			TopDocs results= searcher.search(query, 10*pageSize);
			ScoreDoc[] hits = results.scoreDocs;
			int numTotalHits = Math.toIntExact(results.totalHits.value);
			int start = (pageNo - 1) * pageSize;
			// only the fetched hits can be read, even if more matched
			int end = Math.min(Math.min(numTotalHits, hits.length), start + pageSize);
			for (int i = start; i < end; i++) {
				Document doc = searcher.doc(hits[i].doc);
				// The score is added only to the returned document and is not written to the
				// index.
				doc.add(new StoredField("score", hits[i].score));
				result.add(doc);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			this.release(searcher);
		}
		return result;
	}
	/**
	 * Counts every match of the AND of the queries, with no page limit. An empty list builds a
	 * query with no clauses, which matches nothing; errors and a missing searcher give 0.
	 */
	public int getTotalHitsDoc(List<Query> queryList) {
		BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
		for (Query query : queryList) {
			booleanQueryBuilder.add(query, BooleanClause.Occur.MUST);
		}
		IndexSearcher searcher = this.acquireSearcher();
		if(searcher == null) return 0;
		try {
			return searcher.count(booleanQueryBuilder.build());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			this.release(searcher);
		}
		return 0;
	}
	public void optimize() {
		try {
			// Merges all segments into one. Nothing is committed here, so the merged state is
			// persisted by the next commit.
			indexWriter.forceMerge(1);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
