/*
 * Keeps one indexer per IndexerType in a static pool. On first request it creates and opens the
 * indexer, and it reopens one that has been closed. Every getter except getLireIndexer is
 * synchronized on the class, and so is closePool, so creation, reopening and teardown don't
 * interleave. indexCheck is the startup path and ensures three indexers exist before repairing
 * broken ones. closeAll is the shutdown path: it commits and closes every pooled index, then
 * empties the pool.
 */
package com.brametix.indexer.service;

import com.brametix.indexer.entity.IndexerType;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AMIndexerManager {
	/**
	 * Keyed by each indexer's own getIndexerType(), so at most one instance per type is held.
	 */
	protected static final Map<IndexerType, IAMIndexer> INDEX_POOL = new ConcurrentHashMap<IndexerType, IAMIndexer>();
	
	public static void indexCheck(){
		getAMFileIndexer();
		getAMMasterIndexer();
		getAMTimelineIndexer();
		
		// Only pooled indexers are checked. The three calls above make sure those are present;
		// Vector is checked only if requested earlier (LireIndexer is not pooled).
		for (IAMIndexer indexer : INDEX_POOL.values()) {
			if(indexer.isBroken()){
				indexer.repair();
			}
		}
		// The DB-change updater starts with the manager, after the repairs; closeAll stops it.
		UpdateIndexFromDBChange.getInstance();
	}
	
	public synchronized static AMFileIndexer getAMFileIndexer(){
		// Three cases are handled. An absent indexer is created, opened and stored. One that is
		// present but closed is reopened in place as the same instance. One that is open is
		// returned as it is.
		IAMIndexer indexWrapper = INDEX_POOL.get(AMFileIndexer.INDEXER_TYPE);
		if(indexWrapper == null){
			indexWrapper = new AMFileIndexer();
			// openIndex runs before put, so a failure thrown from it leaves nothing in the pool.
			indexWrapper.openIndex();
			INDEX_POOL.put(indexWrapper.getIndexerType(), indexWrapper);
		}else if(!indexWrapper.isOpen()){
			indexWrapper.openIndex();
		}
		// The cast holds because only an AMFileIndexer is ever stored under AMFile, here or in
		// getInstance.
		return (AMFileIndexer) indexWrapper;
	}
	
	public synchronized static AMMasterIndexer getAMMasterIndexer(){
		IndexerType indexerType = AMMasterIndexer.INDEXER_TYPE;
		IAMIndexer indexWrapper = INDEX_POOL.get(indexerType);
		if(indexWrapper == null){
			indexWrapper = new AMMasterIndexer();
			indexWrapper.openIndex();
			INDEX_POOL.put(indexWrapper.getIndexerType(), indexWrapper);
		}else if(!indexWrapper.isOpen()){
			indexWrapper.openIndex();
		}
		return (AMMasterIndexer)indexWrapper;
	}
	public synchronized static AMTimelineIndexer getAMTimelineIndexer(){
		IndexerType indexerType = AMTimelineIndexer.INDEXER_TYPE;
		IAMIndexer indexWrapper = INDEX_POOL.get(indexerType);
		if(indexWrapper == null){
			indexWrapper = new AMTimelineIndexer();
			indexWrapper.openIndex();
			INDEX_POOL.put(indexWrapper.getIndexerType(), indexWrapper);
		}else if(!indexWrapper.isOpen()){
			indexWrapper.openIndex();
		}
		return (AMTimelineIndexer)indexWrapper;
	}
	
	public synchronized static AMVectorIndexer getAMVectorIndexer(){
		IndexerType indexerType = AMVectorIndexer.INDEXER_TYPE;
		IAMIndexer indexWrapper = INDEX_POOL.get(indexerType);
		if(indexWrapper == null){
			indexWrapper = new AMVectorIndexer();
			indexWrapper.openIndex();
			INDEX_POOL.put(indexWrapper.getIndexerType(), indexWrapper);
		}else if(!indexWrapper.isOpen()){
			indexWrapper.openIndex();
		}
		return (AMVectorIndexer)indexWrapper;
	}
	
	public static LireIndexer getLireIndexer(){
		// The Lire indexer is neither pooled nor synchronized here, so closeAll and indexCheck
		// never touch it.
		return LireIndexer.getInstance();
	}
	
	public synchronized static IAMIndexer getInstance(IndexerType indexerType) throws Exception{
		IAMIndexer indexWrapper = INDEX_POOL.get(indexerType);
		// A type other than AMFile, Master, Timeline2 or Vector leaves indexWrapper null. Nothing
		// is pooled in that case, and null is returned rather than an exception.
		if(indexWrapper == null){
			if( indexerType == IndexerType.AMFile){
				indexWrapper = new AMFileIndexer();
			}else if( indexerType == IndexerType.Master){
				indexWrapper = new AMMasterIndexer();
			}else if(indexerType == IndexerType.Timeline2){
				indexWrapper = new AMTimelineIndexer();
			}else if(indexerType == IndexerType.Vector){
				indexWrapper = new AMVectorIndexer();
			}
			if(indexWrapper !=null){
				indexWrapper.openIndex();
				INDEX_POOL.put(indexerType, indexWrapper);
			}
		}else if(!indexWrapper.isOpen()){
			indexWrapper.openIndex();
		}
		
		return indexWrapper;
	}
	
	public static void closeAll(){
		// The DB-change updater is stopped before any index is committed or closed, outside the
		// lock, so a batch still running can reach the getters and end.
		UpdateIndexFromDBChange.getInstance().stop();
		closePool();
	}
	
	private synchronized static void closePool(){
		for (IAMIndexer amIndexer : INDEX_POOL.values()) {
			if(amIndexer != null){
				try {
					// Only open indexers are committed. A failed commit is printed, but the
					// finally still runs.
					if(amIndexer.isOpen()){
						amIndexer.commit();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					// Searcher, writer and directory are closed in that order, so the directory
					// goes last after the objects that read from it.
					amIndexer.closeSearcher();
					amIndexer.closeWriter();
					amIndexer.closeDirectory();
				}
			}
		}
		// After clearing, the getters build fresh instances instead of reopening the closed ones.
		INDEX_POOL.clear();
	}
	
}
