/*
 * Base for crawlers that write a Lucene index in a directory chosen from the index type and test
 * mode. open() takes a per-instance lock and builds a writer with a Korean analyzer. close() shuts
 * the writer and releases the lock, so each successful open must be paired with one close on the
 * same thread. Between the two, indexDoc maps a DocEntity onto keyword, text and stored-only
 * fields, and adds or replaces the document keyed by its path.
 */
package com.brametix.indexer.crawler;

import com.brametix.indexer.Activator;
import com.brametix.indexer.IndexConsts;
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
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public abstract class AbstractCrawler  {
	private static final Log log = Log.getLog(AbstractCrawler.class);

	/**
	 * Dates become 14-digit GMT strings in the form yyyyMMddHHmmss, such as 20150707123045.
	 */
	protected static final DateTools.Resolution DATE_TIME_RES = DateTools.Resolution.SECOND;
	protected Directory indexDirectory = null;
	/**
	 * Held from open() until close(). Because the lock is reentrant, the owning thread may open
	 * again but must close once per open, and no other thread can release it.
	 */
	protected final ReentrantLock indexWriterLock;
	
	/**
	 * Keeps a value for display without indexing it, so it can't be searched. freeze() fixes the
	 * settings, and any later setter throws.
	 */
	public static final FieldType TYPE_STORED_NOT_INDEXED = new FieldType();
	  static {
	    // stored only, not searchable
	    TYPE_STORED_NOT_INDEXED.setIndexOptions(IndexOptions.NONE);   
	    TYPE_STORED_NOT_INDEXED.setStored(true);
	    TYPE_STORED_NOT_INDEXED.setTokenized(true);

	    TYPE_STORED_NOT_INDEXED.freeze();
	  }
	boolean testMode = false;
	
	public AbstractCrawler(IndexType indexType) {
		this(indexType,false);
	}
	public AbstractCrawler(IndexType indexType,boolean testMode) {
		this.testMode = testMode;

		indexWriterLock = new ReentrantLock();
		try {
			String indexDirPath = Activator.getIndexDir(indexType, testMode);
			final Path dirPath = Paths.get(indexDirPath);
			indexDirectory = FSDirectory.open(dirPath);
		} catch(IOException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Close IndexWriter and unlock
	 */
	protected void close(IndexWriter indexWriter)  {
		// A null writer means open() never returned one and so holds no lock, which is why
		// returning here skips the unlock.
		if(indexWriter==null) return;
		try {
			indexWriter.close();
		} catch(Exception e) {
			log.warn(e);
		}	
		finally {
			indexWriterLock.unlock();
		}
	}
	/**
	 * Create new IndexWriter.
	 * 
	 * @throws IOException
	 */
	private final void create() throws IOException {
		// Opening in create mode makes an empty index if none exists. Closing right away commits
		// it and releases the lock.
		IndexWriter indexWriter = null;
		try {
			indexWriter = open(true);
		} finally {
			close(indexWriter);
		}
	}

	public IndexWriter open() throws IOException { return open(false); }

	public IndexWriter open(boolean create) throws IOException
	{
		// Locked before the writer exists, so only one thread builds a writer per crawler at a
		// time. The matching unlock is in close() or in the catch below.
		indexWriterLock.lock();
		KoreanAnalyzer analyzer = new KoreanAnalyzer();
		IndexWriterConfig config 
		  = new IndexWriterConfig(analyzer);
		// CREATE_OR_APPEND makes the index when it is missing and appends otherwise. APPEND needs
		// an existing index and throws if there is none.
		config.setOpenMode(create ? IndexWriterConfig.OpenMode.CREATE_OR_APPEND : IndexWriterConfig.OpenMode.APPEND);
		// Merges run on the thread that triggers them, and buffered documents are flushed once
		// they use about 256 MB.
		config.setMergeScheduler(new SerialMergeScheduler());
		config.setRAMBufferSizeMB(256.0);
		log.debug("WriteLocal open "+indexDirectory.toString());
		try {
			return new IndexWriter(indexDirectory,config);
		} catch (IOException e) {
			// No writer comes back for close() to unlock, so the lock is released here.
			indexWriterLock.unlock();
			throw e;
		}
	}
	
	public void deleteDoc(Term term) throws IOException {
		IndexWriter indexWriter = null;
		try {
			// Deletes every document that matches the term; for example, a Path term removes that
			// path's entry. The commit in finally makes the deletion durable.
			indexWriter = open(true);
			indexWriter.deleteDocuments(term);
		} catch(Exception e) {
			e.printStackTrace();
		}  finally {
			// open() may have failed, leaving no writer to commit.
			if(indexWriter!=null) indexWriter.commit();
			close(indexWriter);
			indexWriter = null;
		}

	}
	/**
	 * Each field is added only when its value is non-empty, so a missing value leaves the field
	 * absent. Errors are logged with the path and not rethrown, so one bad entity doesn't end the
	 * caller's loop.
	 */
	protected void indexDoc(IndexWriter writer,DocEntity entity) throws IOException {		
		try {
		    Document doc = new Document();
		    addKeywordField(doc,IndexConsts.Field.Path,entity.getPath());
		    addKeywordField(doc,IndexConsts.Field.Modified,entity.getModified());
		    addKeywordField(doc,IndexConsts.Field.FileName,entity.getFileName());
		    addTextField(doc,IndexConsts.Field.FileSize,FileUtil.getHumanSize(entity.getFileSize()));

		    if(!Utils.isEmpty(entity.getUser()))
		    	addTextField(doc, IndexConsts.Field.User, entity.getUser());
		    
		    if(!Utils.isEmpty(entity.getTitle()))
		    	addTextField(doc, IndexConsts.Field.Title, entity.getTitle());
		    
		    if(!Utils.isEmpty(entity.getComments()))
		    	addTextField(doc, IndexConsts.Field.Comments, entity.getComments());
	  
		    if(entity.getContents()!=null) {
		    	addTextField(doc, IndexConsts.Field.Contents, entity.getContents());
			    // Summary is stored for display only and is written only when contents exist.
			    addUnindexedField(doc, IndexConsts.Field.Summary, entity.getSummary());	
		    }
		    
		    if(entity instanceof MediaDocEntity) {
		    	MediaDocEntity dbEntity = (MediaDocEntity)entity;
				addTextField(doc, IndexConsts.Field.PartNo, dbEntity.getPartNo());
				addKeywordField(doc, IndexConsts.Field.MediaType, dbEntity.getMediaType());
				addTextField(doc, IndexConsts.Field.EntName, dbEntity.getEntName());
				addTextField(doc, IndexConsts.Field.Category, dbEntity.getCategory());
				addTextField(doc, IndexConsts.Field.Maker, dbEntity.getMaker());
				addKeywordField(doc, IndexConsts.Field.ReleasedDate, dbEntity.getReleasedDate());
				addUnindexedField(doc, IndexConsts.Field.CoverUrl, dbEntity.getCoverUrl());
		    }
		
		    // Writers from open() use CREATE_OR_APPEND or APPEND, never CREATE, so for them this
		    // test always takes the update branch.
		    if (writer.getConfig().getOpenMode() == IndexWriterConfig.OpenMode.CREATE) {
		        // New index, so we just add the document (no old document can be there):
		        writer.addDocument(doc);
		        log.debug("add : "+entity.toString());
		    } else {
		      // Existing index (an old copy of this document may have been indexed) so 
		      // we use updateDocument instead to replace the old one matching the exact 
		      // path, if present:
		      Term updateTerm = new Term(IndexConsts.Field.Path, entity.getPath());
		      // Path is an untokenized StringField, so the term matches the whole path exactly and
		      // replaces only that document. When nothing matches, updateDocument simply adds it.
		      writer.updateDocument(updateTerm, doc);
		      log.debug("update : "+entity.toString());
		    }					
		} catch (Exception e) { 
			log.error(e.getMessage()+" - "+entity.getPath());
		}
	}

	private void addKeywordField(Document document, String name, String value) {
		// values can be null
		if(!Utils.isEmpty(value))
			document.add(new StringField(name, value, Field.Store.YES));
	}
	private static void addUnindexedField(Document document, String name, String value) {
		if (!Utils.isEmpty(value))
			document.add(new Field(name, value, TYPE_STORED_NOT_INDEXED));
	}
	/**
	 * A Reader-backed TextField is indexed but not stored.
	 */
	private void addTextField(Document document, String name, Reader value) {
		if (value != null) {
			document.add(new TextField(name, value));
		}
	}
	private void addTextField(Document document, String name, String value) {
		if (!Utils.isEmpty(value))
			document.add(new TextField(name, value, Field.Store.YES));
	}
	@SuppressWarnings("unused")
	private void addTextField(Document document, String name, Date value) {
		if (value != null) {
			addTextField(document, name, DateTools.dateToString(value, DATE_TIME_RES));
		}
	}
}
