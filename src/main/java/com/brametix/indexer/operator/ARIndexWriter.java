/*
 * Writes to one Lucene index per indexer type through a shared IndexWriter, adding, replacing and
 * deleting documents by their id term and committing after most changes. Writers are pooled in a
 * static map: getInstance returns the pooled writer while it is open and otherwise builds a new
 * one, and for non-Lire types the new writer registers itself in the pool from its constructor.
 * Lire indexes key documents by ImageIdentifier and other types by docId, except the
 * TimelineEntity and entity-type paths, which use docId for every type. close marks a writer
 * closed, reopen reopens that same object, and closeAll commits and closes every pooled writer and
 * empties the pool.
 */
package com.brametix.indexer.operator;

import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.helper.EntityMapper;
import com.brametix.indexer.lire.LireIndexWriter;
import com.brametix.indexer.type.IndexEntityType;
import com.brametix.indexer.util.AMIndexHelper;
import com.brametix.javacv.entity.TimelineEntity;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ARIndexWriter implements IARIndexWriter {
	private static final Logger logger = LoggerFactory.getLogger(ARIndexWriter.class);

	/**
	 * Holds one writer per indexer type; a closed writer stays in the map until getInstance
	 * replaces it or closeAll clears it.
	 */
	protected static final Map<IndexerType, IARIndexWriter> INDEX_POOL = new ConcurrentHashMap<IndexerType, IARIndexWriter>();

	protected IndexWriter indexWriter;

	protected Directory indexDirectory = null;
	private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
	private final Lock readLock = lock.readLock();
	private final Lock writeLock = lock.writeLock();

	IndexerType indexerType;
	/**
	 * Set only after openIndex succeeds and cleared by close; getInstance and reopen decide what
	 * to do from it.
	 */
	private boolean isOpen = false;

	/**
	 * The pool entry is replaced only after the index has opened, so a failed open leaves any
	 * earlier writer in place.
	 */
	public ARIndexWriter(IndexerType indexerType) throws Exception {
		super();
		this.indexerType = indexerType;
		openIndex();

		isOpen = true;

		INDEX_POOL.remove(indexerType);

		INDEX_POOL.put(indexerType, this);
	}

	/**
	 * Being synchronized, concurrent calls run one at a time, so the pool check and the build of a
	 * new writer cannot interleave.
	 */
	public synchronized static IARIndexWriter getInstance(IndexerType indexerType) throws Exception {

		IARIndexWriter indexWrapper = INDEX_POOL.get(indexerType);

		if (indexWrapper != null && indexWrapper.isOpen()) {
			return indexWrapper;
		}
		
		if (indexerType == IndexerType.Lire)
			indexWrapper = new LireIndexWriter();
		else 
			indexWrapper = new ARIndexWriter(indexerType);		

		return indexWrapper;
	}

	/**
	 * The commit right after opening writes a commit point, so readers can open even a new, empty
	 * index at once; if the commit fails, the writer is closed to release the index write lock
	 * before the error is rethrown.
	 */
	protected void openIndex() throws Exception {

		indexDirectory = AMIndexHelper.getIndexDirectory(indexerType);

		IndexWriterConfig conf = AMIndexHelper.getIndexWriterConfig();
		IndexWriter iw = new IndexWriter(indexDirectory, conf);
		try {
			iw.commit();
		} catch (IOException e) {
			iw.close();
			throw e;
		}
		indexWriter = iw;
	}

	public Directory getIndexDirectory() {
		return indexDirectory;
	}

	@Override
	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * Appends without removing existing documents that have the same id, so repeated calls can
	 * leave duplicates; each call commits.
	 */
	public void addIndex(Document document) throws IOException {
		this.indexWriter.addDocument(document);
		indexWriter.commit();
	}

	@Override
	public long updateIndex(Document document) throws IOException {
		return updateIndex(document, true);
	}

	/**
	 * updateDocument atomically deletes every document holding the id term and adds this one. The
	 * id is read from the document itself, and the return is the writer's sequence number. With
	 * autoCommit false, the change waits for a later commit.
	 */
	@Override
	public long updateIndex(Document document, boolean autoCommit) throws IOException {
		String docIdFieldName = "docId";
		if (indexerType == IndexerType.Lire) {
			docIdFieldName = "ImageIdentifier";
		}
		
		String docIdValue = document.get(docIdFieldName);		
		Term idTerm = new Term(docIdFieldName, docIdValue);
		long ret = this.indexWriter.updateDocument(idTerm, document);
		if (autoCommit) {
			indexWriter.commit();
		}
		return ret;
	}

	/**
	 * Same replace-by-id, but the id is passed separately and need not equal the value stored in
	 * the document; it always commits.
	 */
	@Override
	public long updateIndex(String docId, Document document) throws IOException {
		String docIdFieldName = "docId";
		if (indexerType == IndexerType.Lire) {
			docIdFieldName = "ImageIdentifier";
		}
		Term idTerm = new Term(docIdFieldName, docId);
		long ret = this.indexWriter.updateDocument(idTerm, document);
		indexWriter.commit();
		return ret;
	}

	/**
	 * Each entity commits on its own, so if one throws, the loop stops with the earlier entities
	 * already committed.
	 */
	@Override
	public void updateIndex(List<TimelineEntity> thumbList) throws IOException {
		for (TimelineEntity entity : thumbList) {
			updateIndex(entity);
		}
	}

	/**
	 * Entities without image data are skipped with a message, not an error. The id field is docId
	 * even for a Lire writer. Failures are printed and rethrown, including VirtualMachineErrors
	 * such as OutOfMemoryError.
	 */
	@Override
	public void updateIndex(TimelineEntity entity) throws IOException {
		try {
			if (entity.getImageData() == null) {
				System.err.println("Can not update timelineindex : image is null - " + entity.getMediaId());
				return;
			}

			Document document = EntityMapper.toDoc(entity);
			
			Term idTerm = new Term("docId", entity.getDocId());
			indexWriter.updateDocument(idTerm, document);
			indexWriter.commit();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw ioe;
		} catch (VirtualMachineError vme) {
			vme.printStackTrace();
			throw vme;
		}
	}

	@Override
	public long deleteIndex(String docId) throws IOException {
		return deleteIndex(docId, true);
	}

	/**
	 * The return is the sequence number of the delete, not a count of removed documents; the
	 * printed line shows that number.
	 */
	public long deleteIndex(String docId, boolean commit) throws IOException {
		String docIdFieldName = "docId";
		if (indexerType == IndexerType.Lire)
			docIdFieldName = "ImageIdentifier";
		
		Term idTerm = new Term(docIdFieldName, docId);
		long ret = indexWriter.deleteDocuments(idTerm);
		if (commit) {
			indexWriter.commit();
		}
		
		System.out.println(ret + " - delete index : " + docId);
		return ret;
	}

	/**
	 * The type is matched as the entity's class name, as the mappers store it, and the docId as one
	 * whole term. Returns 0 if deletion fails.
	 */
	public long deleteIndex(IndexEntityType entityType, String docId) throws IOException {

		long ret = 0;
		try {
			Query entityTypeQuery = new TermQuery(new Term("type", entityType.name() + "Entity"));
			
			Query docIdQuery = new TermQuery(new Term("docId", docId));
			
			BooleanQuery.Builder builder = new BooleanQuery.Builder();
			builder.add(entityTypeQuery, BooleanClause.Occur.MUST);
			builder.add(docIdQuery, BooleanClause.Occur.MUST);
		
			// Deleting by query removes only documents that match both the type and the id.
			ret = indexWriter.deleteDocuments(builder.build());
			indexWriter.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * The caller chooses the field, so this skips the Lire/docId field choice.
	 */
	public long deleteIndex(Term idTerm) throws IOException {
		long ret = indexWriter.deleteDocuments(idTerm);
		indexWriter.commit();
		return ret;
	}

	/**
	 * tryDeleteDocument returns -1 when the delete is not possible through that reader; the commit
	 * runs either way.
	 */
	public long deleteIndex(IndexReader reader, int docNum) throws IOException {
		long ret = indexWriter.tryDeleteDocument(reader, docNum);
		indexWriter.commit();
		return ret;
	}

	/**
	 * Removes every document of this index and commits.
	 */
	@Override
	public synchronized void clear() throws IOException {
		indexWriter.deleteAll();
		indexWriter.commit();
	}

	@Override
	public synchronized void commit() throws IOException {
		indexWriter.commit();
	}

	/**
	 * Close errors are printed, yet the writer is still dropped and marked closed, so getInstance
	 * will build a new one; the pool entry is left for that new writer to replace.
	 */
	@Override
	public void close() {
		synchronized (this) {
			if (indexWriter != null) {
				try {
					indexWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			indexWriter = null;
			isOpen = false;
		}
	}

	/**
	 * A failed commit is printed and the writer is still closed in finally; afterwards the pool is
	 * empty, so the next getInstance opens fresh writers.
	 */
	public synchronized static void closeAll() {
		for (IARIndexWriter arIndexWriter : INDEX_POOL.values()) {
			if (arIndexWriter != null) {
				if (arIndexWriter.isOpen()) {
					try {
						arIndexWriter.commit();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						arIndexWriter.close();
					}
				}
			}
		}
		INDEX_POOL.clear();
	}

	/**
	 * Throws if this instance is already open, so one instance never holds two writers; otherwise
	 * it reopens the index on this same object.
	 */
	public void reopen() throws Exception {
		if (this.isOpen) {
			throw new IOException("IndexWriter를 이중으로 열수 없습니다.");
		}
		synchronized (this) {
			openIndex();
			this.isOpen = true;
		}
	}

}
