/*
 * Reads one Lucene index, chosen by indexer type, and returns stored documents or TimelineEntity
 * objects mapped from them. The constructor opens a standalone IndexReader and a SearcherManager
 * over the same directory. Every query method goes through doPagingSearch or doSearchAll, which
 * acquire a searcher from the manager and release it in a finally block. Single-term and
 * two-clause MUST queries are built on the docId, mediaId and type fields, and Lire indexes are
 * keyed by ImageIdentifier instead of docId. close must be the last call, since it nulls both the
 * reader and the manager.
 */
package com.brametix.indexer.operator;

import com.brametix.entity.AMEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.helper.EntityMapper;
import com.brametix.indexer.type.IndexEntityType;
import com.brametix.indexer.util.AMIndexHelper;
import com.brametix.javacv.entity.TimelineEntity;
import com.brametix.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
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

public class ARIndexSearcher implements IARIndexSearcher {
	private static final Logger logger = LoggerFactory.getLogger(ARIndexSearcher.class);

	/**
	 * Page size for doPagingSearch; each paged search fetches ten times this many top hits (2000),
	 * so only pages 1 to 10 can return documents.
	 */
	protected static int GENERAL_HITS_PER_PAGE = 200;

	protected Directory indexDirectory = null;

	/**
	 * Opened once at construction and served by getIndexReader and getIndexSearcher; it is
	 * separate from the manager's searchers and nothing in this class refreshes it.
	 */
	protected IndexReader indexReader;

	/**
	 * Source of the searchers used by every query method; each acquire must be paired with a
	 * release.
	 */
	protected SearcherManager searcherManager;
	
	IndexerType indexerType;

	public ARIndexSearcher(IndexerType indexerType) throws IOException {
		super();
		this.indexerType = indexerType;
		initSearcher(indexerType);
	}

	/**
	 * Opening the reader throws an IOException if the directory holds no committed index yet.
	 */
	private void initSearcher(IndexerType indexerType) throws IOException {
		indexDirectory = AMIndexHelper.getIndexDirectory(indexerType);
		indexReader = DirectoryReader.open(indexDirectory);
		searcherManager = new SearcherManager(indexDirectory, new SearcherFactory());
	}

	/**
	 * Every query becomes a MUST clause, so a document must match all of them; the combined query
	 * is then paged like any other.
	 */
	@Override
	public List<Document> searchBooleanQuery(List<Query> queryList, int pageNo) {
		BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
		for (Query query : queryList) {
			booleanQueryBuilder.add(query, BooleanClause.Occur.MUST);
		}
		return doPagingSearch(booleanQueryBuilder.build(), pageNo);
	}
	
	/**
	 * The type is matched as the entity's class name, as the mappers store it, and docId literally.
	 * Returns null on a search error, and only the first page otherwise.
	 */
	public List<Document> search(IndexEntityType entityType, String docId) {
		try {
			Query entityTypeQuery = new TermQuery(new Term("type", entityType.name() + "Entity"));
			
			Query docIdQuery = new TermQuery(new Term("docId", docId));

			BooleanQuery.Builder builder = new BooleanQuery.Builder();
			builder.add(entityTypeQuery, BooleanClause.Occur.MUST);
			builder.add(docIdQuery, BooleanClause.Occur.MUST);
		
		
			return doPagingSearch(builder.build(), 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Matches mediaId, not docId, and maps at most the first 200 hits; if mapping fails midway,
	 * the entities already mapped are still returned.
	 */
	@Override
	public List<TimelineEntity> search(String mediaId) {
		List<TimelineEntity> thumbList = new  ArrayList<TimelineEntity>();
		try {
			List<Document> docList = searchTerm("mediaId", mediaId);
			for (Document doc : docList) {
				TimelineEntity entity = EntityMapper.toTimelineEntity(doc);
				thumbList.add(entity);
			}
			return thumbList;		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return thumbList;
	}

	/**
	 * Returns the first matching document mapped to an entity, or null when nothing matches or the
	 * search or mapping throws.
	 */
	@Override
	public TimelineEntity getTimelineEntity(String docId) {
		try {	
			List<Document> docList = searchTerm("docId", docId);
			for (Document doc : docList) {
				return EntityMapper.toTimelineEntity(doc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * The value is matched as one exact term, without analysis, and only the first page of 200
	 * hits is returned.
	 */
	@Override
	public List<Document> searchTerm(String field, String queryString) {
		TermQuery tQuery = new TermQuery(new Term(field, queryString));
		return doPagingSearch(tQuery, 1);
	}
	
	/**
	 * Lire indexes store their id in ImageIdentifier, so the field is chosen from the indexer
	 * type; other types use docId.
	 */
	@Override
	public List<Document> searchById(String docId) {
		
		String idFieldName = "docId";
		if (indexerType == IndexerType.Lire) {
			idFieldName = "ImageIdentifier";
		}
		
		TermQuery tQuery = new TermQuery(new Term(idFieldName, docId));
		return doPagingSearch(tQuery, 1);
	}
	
	/**
	 * Unlike the id searches, this returns every match up to doSearchAll's limit, and it returns
	 * null rather than an empty list for an empty type.
	 */
	@Override
	public List<Document> searchByType(String type) {
		if (Utils.isEmpty(type)) {
			logger.error("type is empty ");
			return null;
		}
		String typeFieldName = "type";

		TermQuery tQuery = new TermQuery(new Term(typeFieldName, type));
		return doSearchAll(tQuery);
	}

	/**
	 * Same lookup as searchById, with the id taken from the entity; a null or empty docId is
	 * logged and yields null.
	 */
	public List<Document> searchByEntity(AMEntity entity) {
		
		String docId = entity.getDocId();
		
		if (Utils.isEmpty(docId)) {
			logger.error("doc id is empty : " + entity.getClass().getSimpleName());
			return null;
		}
		
		String idFieldName = "docId";
		if (indexerType == IndexerType.Lire) {
			idFieldName = "ImageIdentifier";
		}
		
		TermQuery tQuery = new TermQuery(new Term(idFieldName, docId));
		return doPagingSearch(tQuery, 1);
	}

	/**
	 * Example with 450 total hits: pageNo 3 gives start 400 and end min(450, 450, 600) = 450, so
	 * 50 documents; pageNo 11 gives start 2000, past every fetched hit, so the list is empty.
	 * pageNo must be at least 1. An IOException is printed, and whatever was collected is
	 * returned.
	 */
	public List<Document> doPagingSearch(Query query, int pageNo) {

		List<Document> result = new ArrayList<Document>();
		IndexSearcher searcher = null;
		try {
			searcher = searcherManager.acquire();

			// Hits for all ten reachable pages are fetched in one call, ranked by score.
			TopDocs results = searcher.search(query, 10 * GENERAL_HITS_PER_PAGE);

			ScoreDoc[] hits = results.scoreDocs;

			int numTotalHits = Math.toIntExact(results.totalHits.value);

			int start = (pageNo - 1) * GENERAL_HITS_PER_PAGE;

			// last hit of the requested page, bounded by the hits actually fetched
			int end = Math.min(Math.min(numTotalHits, hits.length), start + GENERAL_HITS_PER_PAGE);

			for (int i = start; i < end; i++) {

				// Loads the hit's stored fields by its internal document number, which is valid
				// only within this acquired searcher.
				Document doc = searcher.doc(hits[i].doc);
				result.add(doc);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Releasing in finally keeps the manager's reference count balanced even when the
			// search throws; searcher is still null if acquire itself failed.
			release(searcher);
		}

		return result;
	}

	/**
	 * Fetches up to 1,000,000 hits at once and loads every one of them, with no paging.
	 */
	public List<Document> doSearchAll(Query query) {

		List<Document> result = new ArrayList<Document>();
		IndexSearcher searcher = null;
		try {
			searcher = searcherManager.acquire();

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

	/**
	 * Skipping null lets callers release in finally without knowing whether acquire succeeded;
	 * release errors are printed, not thrown.
	 */
	private void release(IndexSearcher searcher) {
		if (searcher != null) {
			try {
				searcherManager.release(searcher);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * numDocs counts live documents in the manager's current searcher and leaves out deleted ones.
	 */
	public int getTotalDocsNum() throws IOException {
		IndexSearcher indexSearcher = searcherManager.acquire();

		IndexReader reader = indexSearcher.getIndexReader();

		int docs = reader.numDocs();
		release(indexSearcher);
		return docs;
	}

	/**
	 * Builds a new searcher on the construction-time reader rather than taking one from the
	 * manager, so nothing needs releasing; it needs the reader, so call it before close.
	 */
	@Override
	public IndexSearcher getIndexSearcher() throws IOException {
		return new IndexSearcher(indexReader);
	}

	@Override
	public IndexReader getIndexReader() throws IOException {
		return indexReader;
	}

	/**
	 * Each resource is closed in its own try, so a failure on the reader still lets the manager
	 * close; nulling the fields makes a second close do nothing.
	 */
	@Override
	public void close() {
		try {
			if (indexReader != null) {
				indexReader.close();
				indexReader = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if (searcherManager != null) {
				searcherManager.close();
				searcherManager = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
