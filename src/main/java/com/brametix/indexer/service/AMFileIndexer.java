package com.brametix.indexer.service;

import com.brametix.entity.AMEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.service.impl.AMIndexer;
import com.brametix.indexer.service.impl.EntityMapper;
import com.brametix.indexer.service.repair.AMFileIndexRepair;
import com.brametix.util.Utils;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AMFileIndexer extends AMIndexer {
	private static final Logger logger = LoggerFactory.getLogger(AMFileIndexer.class);
	public static final IndexerType INDEXER_TYPE = IndexerType.AMFile;
	
	protected AMFileIndexer(){
	}
	
	@Override
	public IndexerType getIndexerType() {
		return INDEXER_TYPE;
	}
	
	@Override
	public String getDocIDFieldName() {
		return "docId";
	}

	@Override
	public Document toDoc(AMEntity entity) {
		// Any entity that is not a MovieFileEntity yields null rather than an exception, so
		// callers must check the result.
		if (entity instanceof MovieFileEntity){
			return EntityMapper.toDoc((MovieFileEntity)entity);
		}
		return null;
	}
	
	/**
	 * do not use
	 */
	@Deprecated
	public MovieFileEntity searchIndexedEntity(String docId, MovieFileEntity mFile){
		try{
			List<Document> list = searchTerm("docId", docId);
			// No hits on the docId returns null at once.
			if(!Utils.isNotEmpty(list)){
				return null;
			}else{
				// Exactly one hit is required. For example, three hits under one docId call
				// deleteIndex(docId), which removes all three, and null is returned.
				if(list.size() != 1){
					if(list.size() > 1){
						deleteIndex(docId);
						logger.error("Index 1 more searched. so all deleted : " +mFile.getFilePath());
					}
					return null;
				}
				Document doc = list.get(0);
				// Unlike the overload below, this passes the caller's entity to EntityMapper along
				// with the document.
				return EntityMapper.toMovieFileEntity(mFile, doc);
			}
		}catch (Exception e) {
			// Exceptions are printed and swallowed, so a failed search and a docId that isn't
			// found both return null.
			e.printStackTrace();
		}
		return null;
	}
	
	public MovieFileEntity searchIndexedEntity(String docId){
		try{
			List<Document> list = searchTerm("docId", docId);
			if(!Utils.isNotEmpty(list)){
				return null;
			}else{
				if(list.size() != 1){
					if(list.size() > 1){
						deleteIndex(docId);
						logger.error("Index 1 more searched. so all deleted : " +docId);
					}
					return null;
				}
				Document doc = list.get(0);
				return EntityMapper.toMovieFileEntity(doc);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public long updateIndex(MovieFileEntity entity) {		
		// -1 marks failure and stays if mapping or the write throws; otherwise the count comes
		// from AMIndexer.updateIndex(Document).
		long updatedDocNum = -1;
		try {
			Document doc = EntityMapper.toDoc(entity);
			updatedDocNum = this.updateIndex(doc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return updatedDocNum;
	}
	
	public MovieFileEntity searchIndexedEntity(MovieFileEntity mFile){
		try{
			// The key comes from the entity itself, and on duplicates the log names its file path
			// rather than the docId.
			String docId = mFile.getDocId();
			List<Document> list = searchTerm("docId", docId);
			if(!Utils.isNotEmpty(list)){
				return null;
			}else{
				if(list.size() != 1){
					if(list.size() > 1){
						deleteIndex(mFile.getDocId());
						logger.error("Index 1 more searched. so all deleted : " +mFile.getFilePath());
					}
					return null;
				}
				Document doc = list.get(0);
				return EntityMapper.toMovieFileEntity(mFile, doc);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void repair() {
		// AMIndexerManager.indexCheck calls this when isBroken reports true.
		AMFileIndexRepair.repair();
	}
	
	/**
	 * Acquires a searcher and releases it at once, then prints the underlying reader's reference
	 * count, which shows whether the release balanced the acquire.
	 */
	public static void main(String[] args) {
		try {
			AMFileIndexer indexer = AMIndexerManager.getAMFileIndexer();
			SearcherManager sm = indexer.getSearcherManager();
			IndexSearcher searcher = sm.acquire();
			
			sm.release(searcher);
			
			System.out.println(searcher.getIndexReader().getRefCount());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
