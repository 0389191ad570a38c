/*
 * Buffers database change events and applies them in batches to two Lucene indexers, one for
 * MovieFileEntity objects and one for every other entity. changedModel, as a subscribed listener,
 * keeps at most one pending event per doc id, split across a delete map and an update map, with
 * the latest event winning. A scheduled task drains both maps without committing per document,
 * then commits each indexer at most once if that run touched it. stop runs a final drain on the
 * caller's thread before shutting down the scheduler.
 */
package com.brametix.indexer.service;

import com.brametix.dbs.AMDB;
import com.brametix.entity.AMEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.model.listener.AMModelEvent;
import com.brametix.model.listener.AMModelEvent.EventType;
import com.brametix.model.listener.IModelChangeListener;
import com.brametix.util.thread.ThreadUtil;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateIndexFromDBChange implements IModelChangeListener{
	/**
	 * DB 변경시 인덱스 업데이트 클래스
	 */
	private static final Logger logger = LoggerFactory.getLogger(UpdateIndexFromDBChange.class);

	/**
	 * Assigned only in the constructor's subscribe branch, and stop relies on it.
	 */
	ScheduledExecutorService scheduler ;
	/**
	 * Pending inserts and updates keyed by doc id; a newer event for the same id replaces the
	 * stored entity.
	 */
	private ConcurrentHashMap<String, AMEntity> updateEventMap = new ConcurrentHashMap<>();
	private ConcurrentHashMap<String, AMEntity> deleteEventMap = new ConcurrentHashMap<>();
	
	boolean dbSubscribe = true;
	private static class SingletonHolder {
    	/**
    	 * Holder idiom: class initialization creates the instance, and with it the subscription
    	 * and schedule, once, on the first getInstance call.
    	 */
    	private static final UpdateIndexFromDBChange INSTANCE = new UpdateIndexFromDBChange();
    }    
    private UpdateIndexFromDBChange() {
    	// The field initializer runs before this body, so the flag is already true here.
    	if(dbSubscribe) {
    		AMDB.subscribe(this);
	    	scheduler = ThreadUtil.getScheduledExecutorService(); 
			// The first drain runs immediately and then every three minutes; fixed-rate runs never
			// overlap, and a run longer than three minutes only delays the next.
			scheduler.scheduleAtFixedRate(this::processData, 0, 3, TimeUnit.MINUTES);
    		logger.debug("UpdateIndexFromDBChange start..");
    	}
    }
    public static UpdateIndexFromDBChange getInstance() {
        return SingletonHolder.INSTANCE;
    }
    /**
     * These flags are fields rather than locals because the forEach lambdas must assign them; each
     * run resets them first.
     */
    boolean reqFileCommit = false;
    boolean reqMasterCommit = false;
    /**
     * Synchronized so a scheduled run and the final run from stop cannot interleave on the maps or
     * the flags.
     */
    private synchronized void processData() {
    	reqFileCommit = false;
    	reqMasterCommit = false;
        // An entity is queued in one map only (its last event), so the order of the two passes
        // does not matter.
        deleteEventMap.forEach((key, entity) -> {
        	try {
        		if(entity instanceof MovieFileEntity) {
        			AMIndexerManager.getAMFileIndexer().deleteIndex(entity.getDocId(),false);
        			reqFileCommit = true;
        		}else {
        			AMIndexerManager.getAMMasterIndexer().deleteIndex(entity.getDocId(),false);
        			reqMasterCommit = true;
        		}
        		logger.debug("delete index : " + entity.toString());
        	} catch (Exception e1) {
        		logger.error("이벤트 처리 중 오류 발생: " + e1.getMessage());
        	} 
        	// The entry is removed even when indexing threw, so a failed event is not retried; an
        	// event that replaced it during the run stays for the next run.
        	deleteEventMap.remove(key, entity);
        });
        updateEventMap.forEach((key, entity) -> {
        	try {
        		Document doc = null;
        		if(entity instanceof MovieFileEntity) {
        			doc = AMIndexerManager.getAMFileIndexer().toDoc(entity);
        			AMIndexerManager.getAMFileIndexer().updateIndex(doc,false);
        			reqFileCommit = true;
        		}else {
        			doc = AMIndexerManager.getAMMasterIndexer().toDoc(entity);
        			// A null document from the master indexer is skipped and marks nothing for
        			// commit, but the entry is still removed below.
        			if(doc != null) {
        				AMIndexerManager.getAMMasterIndexer().updateIndex(doc,false);
        				reqMasterCommit = true;
        			}
        		}
        		logger.debug("add or update index : " + entity.toString());
        	} catch (Exception e1) {
        		logger.error("데이터 처리 중 오류 발생: " + e1.getMessage());
        	}
        	updateEventMap.remove(key, entity);
        });
        // One commit per touched indexer after both passes; a commit failure is only printed, and
        // the drained events are not queued again.
        if(reqFileCommit) {
        	try {
				AMIndexerManager.getAMFileIndexer().commit();
			} catch (IOException e) {
				e.printStackTrace();
			} 
        }
        if(reqMasterCommit) {
        	try {
				AMIndexerManager.getAMMasterIndexer().commit();
			} catch (IOException e) {
				e.printStackTrace();
			} 
        }
    }
    /**
     * Pending events are flushed before shutdown; the scheduled task then gets up to 500 seconds
     * to finish, and any exception, including interruption, forces shutdownNow.
     */
    public void stop() {
    	logger.debug("UpdateIndexFromDBChange stop..");
    	try {
    		processData();
            scheduler.shutdown();
            if (!scheduler.awaitTermination(500, TimeUnit.SECONDS)) {
            	scheduler.shutdownNow();
            }
        } catch (Exception e) {
        	scheduler.shutdownNow();
        }
    }
    

	@Override
	public void changedModel(AMModelEvent event) {
		EventType eventType = event.getEventType();
		AMEntity entity = event.getEntity();
		if(eventType == EventType.DeleteToIndex) {
			updateEventMap.remove(entity.getDocId());
			deleteEventMap.put(entity.getDocId(),entity);
			logger.debug(eventType.toString() + " queue Added : " + entity.toString());
		}else if(eventType == EventType.Insert || eventType == EventType.Update) {
			deleteEventMap.remove(entity.getDocId());
			updateEventMap.put(entity.getDocId(),entity);
			logger.debug(eventType.toString() + " queue Added : " + entity.toString());
		}
	}
}
