/*
 * Keeps two Lucene indexes in step with the database: AMFile holds movie files, and Master holds
 * actors, categories and nation groups. A lazily created singleton subscribes itself to AMDB model
 * events and queues each one on a single-thread executor. That task removes the entity's document,
 * or adds or replaces it, through the writer that AMIndexHelper.getIndexerType picks. Each lookup
 * opens its own ARIndexSearcher and closes it afterwards, and most lookups delete every match when
 * a docId hits more than one document. indexCheck probes both indexes and rebuilds a corrupt one
 * from the database through the reIndex methods, which run under progress dialogs and commit once
 * per batch.
 */
package com.brametix.indexer.service;

import com.brametix.dbs.AMDB;
import com.brametix.dbs.IDBConnection;
import com.brametix.entity.AMEntity;
import com.brametix.entity.ActorEntity;
import com.brametix.entity.CategoryEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.entity.MyGroupEntity;
import com.brametix.entity.NationGroupEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.exception.NotSupportIndexException;
import com.brametix.indexer.helper.EntityMapper;
import com.brametix.indexer.operator.ARIndexSearcher;
import com.brametix.indexer.operator.ARIndexWriter;
import com.brametix.indexer.operator.IARIndexSearcher;
import com.brametix.indexer.operator.IARIndexWriter;
import com.brametix.indexer.util.AMIndexHelper;
import com.brametix.model.listener.AMModelEvent;
import com.brametix.model.listener.IModelChangeListener;
import com.brametix.model.type.MediaType;
import com.brametix.util.Utils;
import com.brametix.util.file.FileUtil;
import com.brametix.util.thread.ThreadUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexFormatTooNewException;
import org.apache.lucene.index.IndexFormatTooOldException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AMIndexService implements IModelChangeListener {
	
	private static final Logger logger = LoggerFactory.getLogger(AMIndexService.class);
	
	/**
	 * Set by the first getInstance call and never reset, so close does not clear it.
	 */
	private static AMIndexService INSTANCE;
	
	// 모델 변경에 따른 인덱스 갱신은 단일 스레드에서 순차 처리한다.
	ExecutorService executorService = ThreadUtil.createSingleThreadExecutor();
	
	private AMIndexService() {
	}
	
	/**
	 * Subscription to AMDB happens here, so changedModel receives no events until some caller has
	 * asked for the instance at least once.
	 */
	public static AMIndexService getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new AMIndexService();
			AMDB.subscribe(INSTANCE);
		}
		return INSTANCE;
	}
	
	/**
	 * shutdownNow interrupts the running index task and drops queued events, and the wait of up to
	 * 5000 seconds lets it finish before the writers close. Because both writers close in one try
	 * block, an exception while closing AMFile leaves Master open, and that exception is only
	 * printed.
	 */
	public void close() {
		try {
			executorService.shutdownNow();
			executorService.awaitTermination(5000, TimeUnit.SECONDS);
			
			ARIndexWriter.getInstance(IndexerType.AMFile).close();
			ARIndexWriter.getInstance(IndexerType.Master).close();
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opening and then closing each writer is how the index is probed. If either index is corrupt,
	 * its directory is deleted and rebuilt from the database; an index of an older or newer format
	 * counts as corrupt. AMFile is checked before Master. Any other exception from the AMFile check
	 * leaves this method before Master is checked.
	 */
	public void indexCheck() throws Exception
	{
		try {
			try(IARIndexWriter writer = ARIndexWriter.getInstance(IndexerType.AMFile)){
				if(writer != null)
					writer.close();
			}
		}
		catch(CorruptIndexException | IndexFormatTooOldException | IndexFormatTooNewException ce) {
			ce.printStackTrace();
			String dirPath = AMIndexHelper.getIndexDirPath(IndexerType.AMFile);
			// Deleting the directory first means the rebuild writes into an empty index instead of
			// the corrupt one.
			FileUtil.delete(dirPath);
			reIndexMovieFile();
		}
		
		try(IARIndexWriter masterWriter = ARIndexWriter.getInstance(IndexerType.Master)){
			if(masterWriter != null)
				masterWriter.close();
		}
		catch(CorruptIndexException | IndexFormatTooOldException | IndexFormatTooNewException ce) {
			ce.printStackTrace();
			String dirPath = AMIndexHelper.getIndexDirPath(IndexerType.Master);
			FileUtil.delete(dirPath);
			// Master is rebuilt with actors, categories and nation groups only, because those are
			// the only loads reIndexMaster schedules.
			reIndexMaster();
		}
		
	}
	
	
	/**
	 * Returns true only when exactly one document has this docId. Zero matches, an IOException, or
	 * several matches give false. With several matches, deleteMovieFileIndex also removes every
	 * copy, so a later add starts from one document again.
	 */
	public boolean isExistIndexedMovieFile(String docId) {
		IARIndexSearcher	searcher = null;
		try {
			searcher = new ARIndexSearcher(IndexerType.AMFile);
			
			List<Document> list = searcher.searchTerm("docId", docId);
			if(Utils.isNotEmpty(list)) {
				if(list.size() == 1) {
					return true;
				}
				else if(list.size() > 1) {
					// 인덱스가 복수개가 검색되면 모두 삭제해버린다.
					deleteMovieFileIndex(docId);
					logger.error("Index 1 more searched. so all deleted : " + docId);
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(searcher != null)
				searcher.close();
		}
		return false;
	}
	
	/**
	 * The index is chosen from the entity's type, and the delete uses its docId, so an entity
	 * routes to the same index here as in addOrUpdateIndex. Failures are only printed.
	 */
	public void deleteIndex(AMEntity entity) {
		IARIndexWriter indexWriter = null;
		try {
			indexWriter = ARIndexWriter.getInstance(AMIndexHelper.getIndexerType(entity));
			indexWriter.deleteIndex(entity.getDocId());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public long addOrUpdateIndex(AMEntity entity) throws NotSupportIndexException
	{
		IARIndexWriter indexWriter = null;
		try {
			indexWriter = ARIndexWriter.getInstance(AMIndexHelper.getIndexerType(entity));
			
			Document doc = null;
			if(entity instanceof MovieFileEntity) {
				doc = EntityMapper.toDoc((MovieFileEntity)entity); 
			}
			else if(entity instanceof ActorEntity) {
				doc = EntityMapper.toDoc((ActorEntity)entity); 
			}
			else if(entity instanceof CategoryEntity) {
				doc = EntityMapper.toDoc((CategoryEntity)entity); 
			}
			else if(entity instanceof NationGroupEntity) {
				doc = EntityMapper.toDoc((NationGroupEntity)entity); 
			}
			else if(entity instanceof MyGroupEntity) {
				doc = EntityMapper.toDoc((MyGroupEntity)entity); 
			}
			else {
				throw new NotSupportIndexException("entity not supported : " + entity.getClass().getSimpleName());
			}
			return indexWriter.updateIndex(doc);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	/**
	 * Always targets AMFile. Unlike deleteIndex it takes a bare docId, so callers without an
	 * entity can use it.
	 */
	public void deleteMovieFileIndex(String docId) {
		IARIndexWriter indexWriter = null;
		try {
			indexWriter = ARIndexWriter.getInstance(IndexerType.AMFile);
			indexWriter.deleteIndex(docId);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The actor's name is passed as the delete key for Master, the same key searchActorEntity
	 * passes to searchById.
	 */
	public void deleteActorIndex(String entName) {
		IARIndexWriter indexWriter = null;
		try {
			indexWriter = ARIndexWriter.getInstance(IndexerType.Master);
			indexWriter.deleteIndex(entName);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The file UUID is used directly as the docId. Unlike the other lookups, duplicates are left
	 * in place: several matches just give null, as do no match and an IOException.
	 */
	public MovieFileEntity searchMovieFile(String fileUUID)
	{
		IARIndexSearcher	searcher = null;
		try {
			searcher = new ARIndexSearcher(IndexerType.AMFile);
			
			String docId = fileUUID;
			List<Document> list = searcher.searchTerm("docId", docId);
			if(Utils.isNotEmpty(list)) {
				if(list.size() == 1) {
					Document doc = list.get(0);
					return EntityMapper.toMovieFileEntity(doc);
				}
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		finally {
			if(searcher != null)
				searcher.close();
		}
		
		return null;
	}
	
	/**
	 * With one match, the indexed fields are merged into the entity passed in through the
	 * two-argument toMovieFileEntity, and the method returns what the mapper gives back.
	 * Duplicates are removed through deleteIndex(entity), and the file path is logged.
	 */
	public MovieFileEntity searchIndexedEntity(MovieFileEntity entity)
	{
		IARIndexSearcher	searcher = null;
		try {
			searcher = new ARIndexSearcher(IndexerType.AMFile);
			
			String docId = entity.getDocId();
			List<Document> list = searcher.searchTerm("docId", docId);
			if(Utils.isNotEmpty(list)) {
				if(list.size() == 1) {
					Document doc = list.get(0);
					entity = EntityMapper.toMovieFileEntity(entity, doc);
					return entity;
				}
				else if(list.size() > 1) {
					// 인덱스가 복수개가 검색되면 모두 삭제해버린다.
					deleteIndex(entity);
					logger.error("Index 1 more searched. so all deleted : " + entity.getFilePath());
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(searcher != null)
				searcher.close();
		}
		
		return null;
	}
	
	/**
	 * The searcher uses the index that getIndexerType picks for this entity, so reads look in the
	 * same index that addOrUpdateIndex writes to for categories.
	 */
	public CategoryEntity searchCategory(CategoryEntity entity)
	{
		IARIndexSearcher	searcher = null;
		try {
			searcher = new ARIndexSearcher(AMIndexHelper.getIndexerType(entity));
			
			String docId = entity.getDocId();
			List<Document> list = searcher.searchTerm("docId", docId);
			if(Utils.isNotEmpty(list)) {
				if(list.size() == 1) {
					Document doc = list.get(0);
					return EntityMapper.toCategoryEntity(doc);
				}
				else if(list.size() > 1) {
					// 인덱스가 복수개가 검색되면 모두 삭제해버린다.
					deleteIndex(entity);
					logger.error("Index 1 more searched. so all deleted : " + entity.getDocId());
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(searcher != null)
				searcher.close();
		}
		
		return null;
	}
	
	/**
	 * Catches every Exception, not just IOException. Duplicate matches are deleted through
	 * deleteActorIndex without a log entry, and null is returned.
	 */
	public ActorEntity searchActorEntity(String entName) {
		IARIndexSearcher	searcher = null;
		try {
			searcher = new ARIndexSearcher(IndexerType.Master);
			
			List<Document> list = searcher.searchById(entName);
			if(Utils.isNotEmpty(list)) {
				if(list.size() == 1) {
					Document doc = list.get(0);
					return EntityMapper.toActorEntity(doc);
				}
				else if(list.size() > 1) {
					// 인덱스가 복수개가 검색되면 모두 삭제해버린다.
					deleteActorIndex(entName);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(searcher != null)
				searcher.close();
		}
		
		return null;
	}
	
	/**
	 * getDocId is called outside the try, so a null entity throws to the caller instead of being
	 * caught. With several matches, the first document is used and nothing is deleted.
	 */
	public NationGroupEntity searchNationGroupEntity(NationGroupEntity entity)
	{
		String docId = entity.getDocId();
		try(IARIndexSearcher	searcher = new ARIndexSearcher(IndexerType.Master)){
			
			List<Document> list = searcher.searchById(docId);
			if(Utils.isNotEmpty(list)) {
				Document doc = list.get(0);
				return EntityMapper.toNationGroupEntity(doc);
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Which index is cleared is left to the caller, and failures are only printed.
	 */
	public void clearIndex(IndexerType indexerType) {
		IARIndexWriter indexWriter = null;
		try {
			indexWriter = ARIndexWriter.getInstance(indexerType);
			indexWriter.clear();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs three progress dialogs one after another. The first handles actors, the second handles
	 * categories without and then with the MyTag flag, and the third handles Adult and then Movie
	 * nation groups. All of them write into Master.
	 */
	public void reIndexMaster() 
	{

		{
			IRunnableWithProgress runnable = new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.setTaskName("배우 인덱싱을 업그레이드 합니다..");
					reIndexActor(monitor);
				}
			};
			
			ThreadUtil.runProgressDialog(runnable, false);
		}
		{
			IRunnableWithProgress runnable = new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.setTaskName("마스터1 데이타 인덱싱을 업그레이드 합니다..");
					// The 100 ticks are split 50/50 between the two category passes. With 200
					// non-MyTag categories, for example, each worked(1) inside the first pass
					// advances the whole dialog by 0.25 of a tick.
					SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
					{
						SubMonitor child1 = subMonitor.split(50);
						reIndexAdultCategory(false, child1);
					}
					{
						SubMonitor child1 = subMonitor.split(50);
						reIndexAdultCategory(true, child1);
					}
					
					monitor.done();
				}
			};
			
			ThreadUtil.runProgressDialog(runnable, false);
		}
		{
			IRunnableWithProgress runnable = new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.setTaskName("마스터2 데이타 인덱싱을 업그레이드 합니다..");
					
					SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
					{
						SubMonitor child1 = subMonitor.split(50);
						reIndexNationGroup(MediaType.Adult, child1);
					}
					{
						SubMonitor child1 = subMonitor.split(50);
						reIndexNationGroup(MediaType.Movie, child1);
					}
					
					monitor.done();
				}
			};
			ThreadUtil.runProgressDialog(runnable, false);
		}
	}
	
	/**
	 * Loads every actor from the AMDB connection, writes each document with updateIndex(doc,
	 * false), and commits once after the loop. An exception partway through skips the commit but
	 * still ends the monitor. The list is cleared afterwards to drop the loaded entities.
	 */
	public void reIndexActor(IProgressMonitor monitor)
	{
		List<ActorEntity> list = AMDB.getActorDB().getActorAll(IDBConnection.DBType.AMDB);
		monitor.beginTask("배우 인덱싱 업그레이드 중..", list.size());
		IARIndexWriter	indexWriter = null;
		try {
			indexWriter = ARIndexWriter.getInstance(IndexerType.Master);
			
			for(ActorEntity entity : list) {
				Document doc = EntityMapper.toDoc(entity); 
				indexWriter.updateIndex(doc, false);
				monitor.worked(1);
			}
			
			indexWriter.commit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			monitor.done();
		}
		list.clear();
	}
	
	/**
	 * isMyTag selects which Adult category set is loaded. The write-then-commit pattern matches
	 * reIndexActor, with one commit after the loop.
	 */
	public void reIndexAdultCategory(boolean isMyTag, IProgressMonitor monitor)
	{
		List<CategoryEntity> list = AMDB.getCategoryDB().getCategoryList(MediaType.Adult, isMyTag, IDBConnection.DBType.AMDB);
		monitor.beginTask("마스터1 인덱싱 업그레이드 중..", list.size());
		IARIndexWriter	indexWriter = null;
		try {
			indexWriter = ARIndexWriter.getInstance(IndexerType.Master);
			
			for(CategoryEntity entity : list) {
				Document doc = EntityMapper.toDoc(entity); 
				indexWriter.updateIndex(doc, false);
				monitor.worked(1);
			}
			
			indexWriter.commit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			monitor.done();
		}
		list.clear();
	}
	
	/**
	 * Loads nation groups by the media type's enum name and writes them into Master, committing
	 * once at the end like the other batch loads.
	 */
	public void reIndexNationGroup(MediaType mediaType, IProgressMonitor monitor)
	{
		List<NationGroupEntity> list = AMDB.getActorDB().getNationGroupList(mediaType.name());
		monitor.beginTask("마스터2 인덱싱 업그레이드 중..", list.size());
		IARIndexWriter	indexWriter = null;
		try {
			indexWriter = ARIndexWriter.getInstance(IndexerType.Master);
			
			for(NationGroupEntity entity : list) {
				Document doc = EntityMapper.toDoc(entity); 
				indexWriter.updateIndex(doc, false);
				monitor.worked(1);
			}
			
			indexWriter.commit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			monitor.done();
		}
		list.clear();
	}
	
	
	// ===========
	//  무비파일 리인덱
	
	public void reIndexMovieFile()
	{
		{
			IRunnableWithProgress runnable = new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.setTaskName("성인 모듈의 인덱싱을 업그레이드 합니다..");
					
					reIndexMovieFile(MediaType.Adult, monitor);
				}
			};
			
			ThreadUtil.runProgressDialog(runnable, false);
		}
		// Asks for a collection between the Adult and Movie passes. Each pass clears its own
		// entity list before it returns.
		System.gc();
		{
			IRunnableWithProgress runnable = new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.setTaskName("영화 모듈의 인덱싱을 업그레이드 합니다..");
					reIndexMovieFile(MediaType.Movie, monitor);
				}
			};
			
			ThreadUtil.runProgressDialog(runnable, false);
		}
	}
	

	/**
	 * Rebuilds AMFile for one media type from the full movie-file table, ticking the monitor once
	 * per file. A failure skips the final commit, and the error is only printed.
	 */
	public void reIndexMovieFile(MediaType mediaType, IProgressMonitor monitor)
	{
		List<MovieFileEntity> list = AMDB.getMovieFileDB().getMovieFileAll(mediaType);
		monitor.beginTask("인덱싱 업그레이드 중..", list.size());
		IARIndexWriter	indexWriter = null;
		try {
			indexWriter = ARIndexWriter.getInstance(IndexerType.AMFile);
			
			for(MovieFileEntity entity : list) {
				Document doc = EntityMapper.toDoc(entity); 
				indexWriter.updateIndex(doc, false);
				monitor.worked(1);
			}
			
			indexWriter.commit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			monitor.done();
		}
		list.clear();
	}
	
	@Override
	public void changedModel(AMModelEvent event) {
		// The event type and entity are read on the publishing thread. Only the index work is
		// queued, and the single thread applies changes in the order they were published.
		AMModelEvent.EventType eventType = event.getEventType();
		AMEntity entity = event.getEntity();
		
		executorService.execute(()->{
			// Both Delete and DeleteToIndex remove the document, and both go through the same
			// type-based routing as deleteIndex.
			if(eventType == AMModelEvent.EventType.Delete || eventType == AMModelEvent.EventType.DeleteToIndex) {
				deleteIndex(entity);
			}
			else if(eventType == AMModelEvent.EventType.Insert || eventType == AMModelEvent.EventType.Update) {
				try {
					// A creation goes through an update too, so the same call both adds and replaces
					// a document. Other events (UpdateExceptImage) are ignored.
					getInstance().addOrUpdateIndex(entity);
				} catch (NotSupportIndexException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
