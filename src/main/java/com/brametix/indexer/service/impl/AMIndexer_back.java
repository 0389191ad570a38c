package com.brametix.indexer.service.impl;

import com.brametix.dbs.AMDB;
import com.brametix.entity.AMEntity;
import com.brametix.indexer.service.IAMIndexer;
import com.brametix.indexer.type.IndexEntityType;
import com.brametix.model.listener.AMModelEvent;
import com.brametix.model.listener.IModelChangeListener;
import com.brametix.util.Utils;
import com.brametix.util.thread.ThreadUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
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

public abstract class AMIndexer_back implements IAMIndexer, IModelChangeListener{
	private static final Logger logger = LoggerFactory.getLogger(AMIndexer_back.class);
	/**
	 * Set only by openIndex once the first commit succeeds; null before that and again after
	 * closeWriter.
	 */
	protected IndexWriter indexWriter;
	/**
	 * Built lazily by getSearcherManager; openIndex closes and clears it so the next acquire
	 * builds one on the current writer.
	 */
	protected SearcherManager searcherManager;
	protected Directory indexDirectory 	= null;
	protected Analyzer analyzer = new WhitespaceAnalyzer();
	
	/**
	 * One worker thread, so model events are applied one at a time in the order they were
	 * submitted, off the caller's thread.
	 */
	ExecutorService executorService = ThreadUtil.createSingleThreadExecutor();
	
	/**
	 * Set only after the writer's first commit succeeds; cleared by closeWriter.
	 */
	private boolean isOpen = false;
	/**
	 * Guards creation of the searcher manager in getSearcherManager; it is a different monitor
	 * from the one synchronized methods use.
	 */
	private final Object lock = new Object();
	/**
	 * Set when openIndex meets a CorruptIndexException; that case is logged and not rethrown, and
	 * isOpen stays false.
	 */
	protected boolean isBroken = false;
	/**
	 * Default page size; doPagingSearch fetches ten pages, so 500 gives up to 5000 hits per
	 * search.
	 */
	protected static int GENERAL_HITS_PER_PAGE = 500;
	
	/**
	 * @param dbSubscribe : flag if index db subscribe db or not.
	 */
	public AMIndexer_back(boolean dbSubscribe) {
		// Registers this instance so changedModel receives AMDB events.
		if(dbSubscribe)
			AMDB.subscribe(this);
	}

	public boolean isOpen() {
		return isOpen;
	}
	public boolean isBroken() {
		return isBroken;
	}
	
	public synchronized void openIndex() {
		// A repeated call keeps the existing writer.
		if(isOpen==true)	return;
		
		try {
			indexDirectory 	= getIndexerDirectory();
			IndexWriterConfig config = new IndexWriterConfig(analyzer);
			IndexWriter iw = new IndexWriter(indexDirectory, config);
			// Commits at once, so the directory holds a commit point even before any document is
			// added. A failed commit rolls the writer back, which frees the index lock.
			try {
				iw.commit();
			} catch (IOException e) {
				iw.rollback();
				throw e;
			}
			indexWriter = iw;
			isOpen = true;
		
			
		} catch (CorruptIndexException cie) {
			isBroken = true;

			logger.error("" + getIndexerType().name()+" - index broken : "+cie);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			logger.error(""+getIndexerType().name()+" - index error : "+ioe);
			throw new UncheckedIOException(ioe);
		}
		
		// Runs after a successful open and after a corrupt index alike, but not after an
		// IOException, which has already been thrown.
		if(searcherManager != null) {
			try {
				searcherManager.close();
				searcherManager=null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * SearcherManager should be acquired, and release whenever search job finished.
	 * */
	public IndexSearcher acquireSearcher() {
		// A failure while building the manager or acquiring is printed and turned into null, so
		// every caller checks for null before searching.
		try {
			if(searcherManager==null)	searcherManager = getSearcherManager();

			return searcherManager.acquire();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	

	
	public final Directory getIndexerDirectory() throws IOException {
		// The directory is looked up once per instance and reused until closeDirectory clears it.
		if(indexDirectory == null)
			indexDirectory = AMIndexHelper.getIndexDirectory(getIndexerType());
		return indexDirectory;
	}
	
	/*
	 * Every SearcherManager should be closed once they have no further outstanding references. 
	 * Otherwise, memory reference leaks will occur.
	 * */
	public SearcherManager getSearcherManager() throws IOException {

		synchronized (lock) {
			if(searcherManager == null){
				// Opens the index first when needed, so the manager is never built on a missing
				// writer after a successful open.
				if (isOpen == false || indexWriter == null)
					openIndex();
				
				// A SearcherManager built on the writer reads its changes on refresh, without
				// reopening the directory.
				searcherManager = new SearcherManager(indexWriter, new SearcherFactory());
			}
		}
		
		return searcherManager;
	}
	
	/**
	 * add index. no error handling.
	 */
	public void addIndex(Document document) throws IOException {
		indexWriter.addDocument(document);
		commit();
	}
	
	/**
	 * update index for given document. doc id should be stored in document
	 */
	public long updateIndex(Document document) throws IOException {
		return updateIndex(document, true);
	}
	public long updateIndex(Document document, boolean autoCommit) throws IOException {

		String docIdFieldName	= getDocIDFieldName();
		// The doc id is read from the document's own doc id field, so the document must carry that
		// field.
		String docIdValue		= document.get(docIdFieldName);
		Term idTerm = new Term(docIdFieldName, docIdValue);
		// updateDocument deletes every document holding the id term and then adds this one; for id
		// "42", any earlier "42" documents are replaced by this one. The return value is the
		// writer's sequence number.
		long ret = indexWriter.updateDocument(idTerm, document);
		if(autoCommit==true)
			commit();
		return ret;
	}
	
	/**
	 * update index for given document, matched by the given doc id
	 */
	public long updateIndex(String docId, Document document) throws IOException {

		String docIdFieldName	= getDocIDFieldName();

		// The id comes from the argument, and the document is not checked for a matching id field.
		Term idTerm = new Term(docIdFieldName, docId);
		long ret = indexWriter.updateDocument(idTerm, document);
		commit();
		return ret;
	}
	/**
	 * adds the embedding to the document; docId is used and stored when the document has no doc id field
	 */
	@Deprecated
	public long updateIndex(String docId, float[] embedding, Document document, boolean autoCommit) throws IOException {
		// The vector is added under "embedding" before the id check; the given docId is stored
		// only when the document has no id value, otherwise the document's own id wins.
		document.add(new KnnFloatVectorField("embedding", embedding));
		String docIdFieldName	= getDocIDFieldName();
		String docIdValue		= document.get(docIdFieldName);

		if(Utils.isEmpty(docIdValue)) {
			docIdValue	= docId;
			document.add(new StringField(docIdFieldName, docIdValue, Field.Store.YES));			
		}
		
		Term idTerm = new Term(docIdFieldName, docIdValue);
		long ret = indexWriter.updateDocument(idTerm, document);
		if(autoCommit)
			commit();
		return ret;
	}
	/**
	 * delete index relating to given document id. returns the writer's sequence number.
	 */
	public long deleteIndex(String docId) throws IOException {
		return deleteIndex(docId, true);
	}
	
	public long deleteIndex(String docId, boolean commit) throws IOException {
		String docIdFieldName	= getDocIDFieldName();
		Term idTerm		= new Term(docIdFieldName, docId);
		// Removes every document whose id field holds this exact value.
		long ret		= indexWriter.deleteDocuments(idTerm);
		if(commit)
			commit();
		logger.debug(""+ret+" - delete index : "+docId);
		return ret;
	}
	
	public long deleteIndex(IndexEntityType entityType, String docId) throws IOException {
		long ret		= 0;
		try {
			// The type is the entity's class name, as the mappers store it, and the doc id is matched
			// exactly. An I/O error is printed and thrown.
			Query entityTypeQuery	= new TermQuery(new Term("type", entityType.name() + "Entity"));
			
			Query docIdQuery	= new TermQuery(new Term(getDocIDFieldName(), docId));
			
			// Both clauses are MUST, so only documents matching both the type and the id are
			// deleted; a document with the same id but another type stays.
			BooleanQuery.Builder builder	= new BooleanQuery.Builder();
		
			builder.add(entityTypeQuery, BooleanClause.Occur.MUST);
			builder.add(docIdQuery, BooleanClause.Occur.MUST);
			ret		= indexWriter.deleteDocuments(builder.build());
			commit();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return ret;
	}
	
	public long deleteIndex(Term idTerm) throws IOException {
		long ret = indexWriter.deleteDocuments(idTerm);
		commit();
		return ret;
	}
	
	public long deleteIndex(IndexReader reader, int docNum) throws IOException {
		// Lucene's tryDeleteDocument returns -1 when it cannot delete that document, for example
		// after its segment has been merged away; the commit runs either way.
		long ret = indexWriter.tryDeleteDocument(reader, docNum);
		commit();
		return ret;
	}

	public synchronized void clear() throws IOException {
		// Removes all documents; the commit makes the empty index durable and refreshes searchers.
		indexWriter.deleteAll();
		commit();
	}
	public synchronized void commit() throws IOException {
		indexWriter.commit();
		// maybeRefresh returns without blocking when another thread is already refreshing.
		if(searcherManager !=null)
			searcherManager.maybeRefresh();
	}
	public void closeWriter() {
		synchronized (this) {
			if(indexWriter != null) {
				try {
					// The inner finally closes the writer even when the commit throws; the outer
					// finally clears the field and flag even when close throws, so the next
					// openIndex builds a new writer.
					try {
						commit();
					} finally {
						indexWriter.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					indexWriter = null;
					isOpen = false;
				}
			}
		}
	}
	
	public void closeSearcher() {
		if(searcherManager != null) {
			try {
				searcherManager.close();
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				searcherManager=null;
			}
		}
	}
	
	public void closeDirectory() {
		if(indexDirectory != null) {
			try {
				indexDirectory.close();
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				indexDirectory=null;
			}
		}
	}
	
	public void close() {
		try {
			// shutdownNow interrupts a running task and drops queued events; the wait that follows
			// lasts up to 5000 seconds.
			executorService.shutdownNow();
			executorService.awaitTermination(5000, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The searcher manager holds readers from the writer, so it is closed first, and the
		// directory last, after the writer no longer uses it.
		closeSearcher();
		closeWriter();
		closeDirectory();
	}
	public boolean isEmpty() throws IOException {
		// No directory yet, or a directory with no files, counts as empty without opening a
		// searcher.
		if (indexDirectory == null)
			return true;
		if(indexDirectory.listAll().length == 0) {
			return true;
		}
		IndexSearcher searcher = acquireSearcher();
		if(searcher == null)
			throw new IOException(getIndexerType().name() + " - no searcher");
		try {
			IndexReader reader = searcher.getIndexReader();
			// numDocs counts live documents only, so an index whose documents are all deleted is
			// empty.
			return (reader.numDocs() == 0);
		} finally {
			release(searcher);
		}
	}
	
	public void release(IndexSearcher searcher) {
		// When the manager has been closed meanwhile, the searcher is not handed back to it.
		if (searcherManager != null && searcher != null) {
			try {
				searcherManager.release(searcher);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/////////////////////// searching methods ////////////////////////
	
	public List<Document> searchById(String docId) {
		String idFieldName			= getDocIDFieldName();
		
		TermQuery tQuery	= new TermQuery(new Term(idFieldName, docId));

		// Returns at most the first 500 hits.
		return doPagingSearch(tQuery, 1, GENERAL_HITS_PER_PAGE);
	}
	
	public List<Document> searchByType(String type) {
		
		if(Utils.isEmpty(type)) {
			logger.error("type is empty ");
			// An empty type gives null, not an empty list, unlike the other searches.
			return null;
		}

		String typeFieldName		= "type";
		
		TermQuery tQuery	= new TermQuery(new Term(typeFieldName, type));

		return doSearchAll(tQuery);
	}

	public List<Document> searchTerm(String field, String queryString) {
		TermQuery tQuery	= new TermQuery(new Term(field, queryString));
		
		return doPagingSearch(tQuery, 1, GENERAL_HITS_PER_PAGE);
	}
	
	public List<Document> doSearchAll(Query query) {

		List<Document> result		= new ArrayList<Document>();
		
		IndexSearcher searcher		= acquireSearcher();
		if(searcher == null)
			return result;
		try {
			// Takes up to 1,000,000 hits and loads all of their documents into one list; an
			// IOException partway leaves the hits read so far.
			TopDocs results			= searcher.search(query, 1_000_000);
			ScoreDoc[] hits			= results.scoreDocs;
			
			for(ScoreDoc scoreDoc : hits) {
	            Document doc	= searcher.doc(scoreDoc.doc);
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

		for(Query query : queryList) {
			booleanQueryBuilder.add(query, BooleanClause.Occur.MUST);
		}
		
		return doPagingSearch(booleanQueryBuilder.build(), pageNo, pageSize);
	}
	
	/*
	 * returns the documents of the given page (1-based), each with its score stored as "score".
	 * only the first 10 pages of hits are fetched.
	 * */
	public List<Document> doPagingSearch(Query query, int pageNo, int pageSize) {

		List<Document> result		= new ArrayList<Document>();
		
		IndexSearcher searcher			= acquireSearcher();
		if(searcher == null)
			return result;
		try {
			
			// For pageNo 2 and pageSize 500: 5000 hits are fetched, start is 500 and end is
			// min(total, hits fetched, 1000). pageNo 11 gives start 5000, so the page is empty.
			TopDocs results			= searcher.search(query, pageSize*10);
			ScoreDoc[] hits			= results.scoreDocs;
			
			// toIntExact throws ArithmeticException when the total exceeds the int range.
			int numTotalHits		= Math.toIntExact(results.totalHits.value);
			int start				= (pageNo-1) * pageSize;
			int end					= Math.min(Math.min(numTotalHits, hits.length), start+pageSize);
	
			for (int i = start; i < end; i++) {
				
				Document doc		= searcher.doc(hits[i].doc);
				// The score is added to the returned Document object only.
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
	
	public int getTotalHitsDoc(List<Query> queryList) {

		BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();

		for(Query query : queryList) {
			booleanQueryBuilder.add(query, BooleanClause.Occur.MUST);
		}
		
		int numTotalHits = 0;
		
		IndexSearcher searcher			= acquireSearcher();
		if(searcher == null)
			return numTotalHits;
		try {
			
			// Counts the documents matching every query in the list; an empty list builds a query
			// with no clauses, which matches nothing, giving 0.
			numTotalHits		= searcher.count(booleanQueryBuilder.build());
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			release(searcher);
		}
		
		return numTotalHits;
	}
	
	public void optimize() {
		try {
			// Merges the index down to one segment; nothing is committed here, so the merged state
			// becomes durable at the next commit.
			indexWriter.forceMerge(1);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void changedModel(AMModelEvent event) {
		AMModelEvent.EventType eventType = event.getEventType();
		AMEntity entity = event.getEntity();
		
		// Type and entity are read before submission, and the executor applies events one at a
		// time in order.
		executorService.execute(()->{
			if((eventType == AMModelEvent.EventType.DeleteToIndex)) {
				try {
					// Deletes by the entity's doc id and commits.
					deleteIndex(entity.getDocId());
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}else if((eventType == AMModelEvent.EventType.Insert || eventType == AMModelEvent.EventType.Update)) {
				Document doc = toDoc(entity);
				if(doc!=null) {
					try {
						updateIndex(doc);
						logger.debug(""+eventType.toString()+" index : "+entity.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if(eventType == AMModelEvent.EventType.UpdateExceptImage)	{
	
			}
		});
	
	}
}
