/*
 * Keeps one Lucene index directory open and moves access between an IndexWriter and a reader with
 * searcher. The constructor opens the directory chosen by index type and test flag and creates a
 * writer at once. indexDoc and deleteDoc go to that writer, isAlreadyIndexed switches to searching
 * mode through setIndexMode, and close commits and releases everything. The lock taken when a
 * writer is created is released only in close, so close must run on the thread that created the
 * writer.
 */
package com.brametix.indexer.crawler;

import com.brametix.indexer.Activator;
import com.brametix.indexer.IndexType;
import com.brametix.indexer.entity.DocEntity;
import com.brametix.indexer.entity.MediaDocEntity;
import com.brametix.logger.Log;
import com.brametix.util.file.FileUtil;
import com.brametix.util.Utils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.lucene.analysis.ko.KoreanAnalyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;

public class IndexWriterManager {
	private static final Log log = Log.getLog(IndexWriterManager.class);
	/**
	 * The Date overload of addTextField cuts dates to whole seconds, giving a 14-digit
	 * yyyyMMddHHmmss string in GMT.
	 */
	protected static final DateTools.Resolution DATE_TIME_RES = DateTools.Resolution.SECOND;
	protected Directory indexDirectory = null;
	/**
	 * Locked in createIndexWriter and unlocked in close. Being reentrant, it gains one hold for
	 * each writer creation, while close releases one.
	 */
	protected final ReentrantLock indexWriterLock;
	private IndexWriter mIndexWriter;
	private KoreanAnalyzer mAnalyzer;
	private IndexReader mIndexReader;
	private IndexSearcher mIndexSearcher;

	/**
	 * Mode codes for setIndexMode. Writing and reading exclude each other, since each closes the
	 * other's object.
	 */
	private static final int WRITING_MODE = 1;
	private static final int READING_MODE = 2;
	private static final int SEARCHING_MODE = 3;
	private static final int ALL_CLOSED_MODE = 4;
	/**
	 * Passed to Activator.getIndexDir to pick the index directory.
	 */
	boolean testMode = false;

	public IndexWriterManager(IndexType indexType) {
		this(indexType, false, false);
	}

	public IndexWriterManager(IndexType indexType, boolean createNewIndex) {
		this(indexType, createNewIndex, false);
	}

	public IndexWriterManager(IndexType indexType, boolean createNewIndex, boolean testMode) {
		this.testMode = testMode;
		indexWriterLock = new ReentrantLock();
		String indexDirPath;
		try {
			indexDirPath = Activator.getIndexDir(indexType, testMode);
			Path dirPath = Paths.get(indexDirPath);
			// On an IOException here or in createIndexWriter, the trace is printed and the writer
			// stays null; later indexDoc and deleteDoc calls then print the resulting exception
			// instead of throwing it.
			indexDirectory = FSDirectory.open(dirPath);
			this.mIndexWriter = this.createIndexWriter(createNewIndex);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public IndexWriter getIndexWriter() {
		return mIndexWriter;
	}

	private IndexWriter createIndexWriter(boolean createNewIndex) throws IOException {
		// The lock is still held after return; only close releases it.
		indexWriterLock.lock();
		mAnalyzer = new KoreanAnalyzer();
		IndexWriterConfig iConfig = new IndexWriterConfig(mAnalyzer);
		
		// CREATE_OR_APPEND builds a new index when the directory has none and otherwise adds to
		// the existing one. APPEND needs an existing index and fails with an IOException when
		// there is none.
		if (createNewIndex) {
			iConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		} else {
			iConfig.setOpenMode(IndexWriterConfig.OpenMode.APPEND);
		}
		
		// Merges run in the thread that triggers them, and added documents are buffered in up to
		// 256 MB of memory before being flushed to a segment.
		iConfig.setMergeScheduler(new SerialMergeScheduler());
		iConfig.setRAMBufferSizeMB(256);

		return new IndexWriter(indexDirectory, iConfig);
	}

	/**
	 * Matches documents whose untokenized path equals url exactly. The reader sees the index as of
	 * its last opening, so documents added after that are not found. A count of exactly one gives
	 * true; zero, or two or more, give false.
	 */
	public boolean isAlreadyIndexed(String url) throws Exception {
		boolean result = false;

		Term urlTerm = new Term("path", url);
		Query query = new TermQuery(urlTerm);
		try {
			setIndexMode(SEARCHING_MODE);
			// Two slots are enough to tell one match from several, and the Integer.MAX_VALUE
			// threshold keeps getTotalHits an exact count.
			TopScoreDocCollector collector = TopScoreDocCollector.create(2, Integer.MAX_VALUE);
			mIndexSearcher.search(query, collector);
			if (collector.getTotalHits() == 1) {
				result = true;
			}
		} catch (IOException exc) {
			throw new Exception("Searching old index entry failed for " + url, exc);
		}
		return result;
	}

	/**
	 * First closes what the mode excludes, then opens what it needs. Searching mode opens a reader
	 * and searcher but leaves any writer open. A writer created here uses APPEND, so writing mode
	 * fails if the directory holds no index.
	 */
	private void setIndexMode(int mode) throws Exception {

		if (mode == WRITING_MODE || mode == ALL_CLOSED_MODE) {
			if (mIndexReader != null) {
				try {
					mIndexReader.close();
					mIndexReader = null;
				} catch (IOException exc) {
					throw new Exception("Closing IndexReader failed", exc);
				}
			}
		}

		if (mode == READING_MODE || mode == ALL_CLOSED_MODE) {
			if (mIndexWriter != null) {
				try {
					mIndexWriter.close();
					mIndexWriter = null;
				} catch (IOException exc) {
					throw new Exception("Closing IndexWriter failed", exc);
				}
			}
		}

		// An IndexSearcher holds no resources of its own, so dropping the reference is enough.
		if (mode == ALL_CLOSED_MODE) {
			if (mIndexSearcher != null) {
				mIndexSearcher = null;
			}
		}

		if (mode == WRITING_MODE) {
			if (mIndexWriter == null) {
				log.info("Switching to index mode: adding mode");

				try {
					mIndexWriter = createIndexWriter(false);
				} catch (IOException exc) {
					throw new Exception("Creating IndexWriter failed", exc);
				}
			}
		}

		if (mode == READING_MODE || mode == SEARCHING_MODE) {
			if (mIndexReader == null) {
				log.info("Switching to index mode: deleting mode");
				mIndexReader = DirectoryReader.open(indexDirectory);
			}
		}

		if (mode == SEARCHING_MODE) {
			if (mIndexSearcher == null || mIndexReader == null) {
				log.info("Switching to index mode: searching mode");

				if (mIndexReader == null) {
					mIndexReader = DirectoryReader.open(indexDirectory);
				}
				if (mIndexSearcher == null) {
					mIndexSearcher = new IndexSearcher(mIndexReader);
				}
			}
		}

		if (mode == ALL_CLOSED_MODE) {
			log.info("Switching to index mode: all closed mode");
		}
	}

	/**
	 * Commits before closing so buffered adds and deletes reach disk. On failure the writer and
	 * reader are closed quietly. In every case the finally block releases one lock hold, which
	 * throws IllegalMonitorStateException if the calling thread holds none.
	 */
	public void close() {
		try {
			if (mIndexWriter != null) {
				mIndexWriter.commit();
				mIndexWriter.close();
				mIndexWriter = null;
			}
			if (mIndexReader != null) {
				mIndexReader.close();
				mIndexReader = null;
			}
			if (mIndexSearcher != null) {
				mIndexSearcher = null;
			}
		} catch (Exception e) {
			log.warn(e);
			// A failed commit or close must not leave the writer's lock or the reader open.
			IOUtils.closeWhileHandlingException(mIndexWriter, mIndexReader);
		} finally {
			indexWriterLock.unlock();
		}
	}

	/**
	 * Removes every document containing the term. Readers see the change only after a commit, such
	 * as the one in close. Exceptions are printed, not thrown.
	 */
	public void deleteDoc(Term term) throws IOException {
		try {
			mIndexWriter.deleteDocuments(term);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a Lucene document from the entity and writes it through the writer, with the add
	 * helpers skipping empty values. Errors are printed and logged with the path, never thrown.
	 */
	public void indexDoc(DocEntity entity) throws IOException {
		try {
			Document doc = new Document();

			// path and modified are indexed whole as single terms, so lookups such as
			// isAlreadyIndexed must match them exactly.
			addKeywordField(doc, "path", entity.getPath());
			addKeywordField(doc, "modified", entity.getModified());
			addKeywordField(doc, "fileName", entity.getFileName());
			// The size is kept as readable text from FileUtil.getHumanSize, not as a number.
			addTextField(doc, "fileSize", FileUtil.getHumanSize(entity.getFileSize()));
			if (!Utils.isEmpty(entity.getUser())) {
				addTextField(doc, "user", entity.getUser());
			}
			if (!Utils.isEmpty(entity.getTitle())) {
				addTextField(doc, "title", entity.getTitle());
			}
			if (!Utils.isEmpty(entity.getComments())) {
				addTextField(doc, "comments", entity.getComments());
			}

			// summary is added only alongside contents.
			if (entity.getContents() != null) {
				addTextField(doc, "contents", entity.getContents());
				addUnindexedField(doc, "summary", entity.getSummary());
			}

			if (entity instanceof MediaDocEntity) {
				MediaDocEntity dbEntity = (MediaDocEntity) entity;
				addTextField(doc, "partNo", dbEntity.getPartNo());
				addKeywordField(doc, "mediaType", dbEntity.getMediaType());
				addTextField(doc, "entName", dbEntity.getEntName());
				addTextField(doc, "category", dbEntity.getCategory());
				addTextField(doc, "maker", dbEntity.getMaker());
				addKeywordField(doc, "releasedDate", dbEntity.getReleasedDate());
				addUnindexedField(doc, "coverUrl", dbEntity.getCoverUrl());
			}

			if (mIndexWriter.getConfig().getOpenMode() == IndexWriterConfig.OpenMode.CREATE) {
				mIndexWriter.addDocument(doc);
			} else {
				// updateDocument deletes documents whose path term equals the entity's path and
				// adds this one in a single step, so reindexing a file replaces its entry.
				Term updateTerm = new Term("path", entity.getPath());
				mIndexWriter.updateDocument(updateTerm, doc);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage() + " - " + entity.getPath());
		}
	}

	/**
	 * Indexed as one untokenized term and stored; values that Utils.isEmpty rejects add nothing.
	 */
	private void addKeywordField(Document document, String name, String value) {
		if (Utils.isEmpty(value)) {
			return;
		}
		document.add(new StringField(name, value, Field.Store.YES));
	}

	private static void addUnindexedField(Document document, String name, String value) {
		if (Utils.isEmpty(value)) {
			return;
		}
		document.add(new Field(name, value, AbstractCrawler.TYPE_STORED_NOT_INDEXED));
	}

	/**
	 * A Reader-backed TextField is tokenized but not stored, so its text cannot be read back from
	 * a hit.
	 */
	private void addTextField(Document document, String name, Reader value) {
		if (value == null) {
			return;
		}
		document.add(new TextField(name, value));
	}

	/**
	 * Tokenized with the writer's Korean analyzer and also stored.
	 */
	private void addTextField(Document document, String name, String value) {
		if (Utils.isEmpty(value)) {
			return;
		}
		document.add(new TextField(name, value, Field.Store.YES));
	}

	private void addTextField(Document document, String name, Date value) {
		if (value == null) {
			return;
		}
		// The formatted date is indexed as stored text.
		addTextField(document, name, DateTools.dateToString(value, DATE_TIME_RES));
	}
}
