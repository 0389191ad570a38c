package com.brametix.indexer.search;

import com.brametix.indexer.Activator;
import com.brametix.indexer.IndexType;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.ko.KoreanAnalyzer;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * One manager per IndexType, shared across the process through getInstance.
 */
public class IndexSearchManager implements Closeable {

	private static HashMap<IndexType, IndexSearchManager> mIndexManagerHash = new HashMap<>();

	private SearcherManager mSearcherManager;
	private Analyzer		mAnalyzer;

	private IndexSearchManager(IndexType indexType, boolean testMode) throws Exception {
		String indexDirPath = Activator.getIndexDir(indexType, testMode);
		Path dirPath = Paths.get(indexDirPath);
		// SearcherManager opens a reader at once, so construction fails if the directory holds no
		// index yet.
		Directory indexDirectory = FSDirectory.open(dirPath);
		try {
			mSearcherManager = new SearcherManager(indexDirectory, new SearcherFactory());
		} catch (IOException e) {
			throw new Exception("Could not open index folder found at " + indexDirPath, e);
		}
	}

	/**
	 * The testMode of the first call for an index type picks the directory. Later calls with the
	 * other testMode get the cached instance.
	 */
	public static IndexSearchManager getInstance(IndexType indexType, boolean testMode) throws Exception {
		// Lookup and creation happen under one lock, so only one manager is built per type.
		synchronized (mIndexManagerHash) {
			IndexSearchManager indexManager = mIndexManagerHash.get(indexType);
			if (indexManager == null) {
				indexManager = new IndexSearchManager(indexType, testMode);
				mIndexManagerHash.put(indexType, indexManager);
			}
			return indexManager;
		}
	}

	/**
	 * After the first call, repeat calls return without building another analyzer.
	 */
	protected synchronized void createAnalyzer() throws Exception {
		if (mAnalyzer != null)
			return;
		
		ensureIndexDirExists();
		mAnalyzer = new KoreanAnalyzer();
	}

	public Analyzer getAnalyzer() throws Exception {
		if (mAnalyzer == null)
			createAnalyzer();

		return mAnalyzer;
	}

	/**
	 * Acquires and returns a {@link IndexSearcher} from {@link #mSearcherManager
	 * SearcherManger}. Use
	 * 
	 * @link ({@link #releaseIndexSearcher(IndexSearcher)} to release it.
	 * @return an IndexSearcher instance from {@link #mSearcherManager
	 *         SearcherManager}.
	 * @throws Exception
	 *         if a searcher cannot be approached.
	 */
	public IndexSearcher getIndexSearcher() throws Exception {
		ensureIndexDirExists();
		// Each acquired searcher must be handed back through releaseIndexSearcher, or the reader
		// it holds stays referenced.
		return mSearcherManager.acquire();
	}

	/**
	 * Hook for checking the index directory; currently performs no check.
	 */
	private synchronized void ensureIndexDirExists() throws Exception {
	}

	/**
	 * Returns a count of how many documents are in the index
	 */
	public int getDocumentCount() throws Exception {
		IndexSearcher indexSearcher = null;
		try {
			indexSearcher = getIndexSearcher();
			return indexSearcher.getIndexReader().numDocs();
		} finally {
			// Runs even when acquiring failed, because release ignores null.
			releaseIndexSearcher(indexSearcher);
		}
	}

	/**
	 * Releases the given {@link IndexSearcher} back to the
	 * {@link #mSearcherManager SearcherManager}.
	 * 
	 * @param indexSearcher
	 *        The {@link IndexSearcher} to be released.
	 * @throws Exception
	 */
	public void releaseIndexSearcher(IndexSearcher indexSearcher) throws Exception {
		// May be null.
		if (indexSearcher == null)
			return;
		try {
			// Requires mSearcherManager never be null.
			mSearcherManager.release(indexSearcher);
		} catch (IOException e) {
			throw new Exception("Release failed", e);
		}
	}

	/**
	 * Closes the {@link #mSearcherManager SearcherManger}.
	 */
	@Override
	public void close() throws IOException {
		mSearcherManager.close();
		// After close, acquire or release on this instance throws NullPointerException.
		mSearcherManager = null;
	}

	public static void closeAll() throws IOException {
		for (IndexSearchManager indexManager : mIndexManagerHash.values()) {
			indexManager.close();
		}
		// Clearing the map lets the next getInstance build fresh managers.
		mIndexManagerHash.clear();
		try {
			// 자원 해제를 잠시 대기
			Thread.sleep(100);
		} catch (InterruptedException e) {

		}
	}
}
