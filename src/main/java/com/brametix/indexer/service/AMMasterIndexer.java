package com.brametix.indexer.service;

import com.brametix.entity.AMEntity;
import com.brametix.entity.ActorEntity;
import com.brametix.entity.CategoryEntity;
import com.brametix.entity.MyGroupEntity;
import com.brametix.entity.NationGroupEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.service.impl.AMIndexer;
import com.brametix.indexer.service.impl.EntityMapper;
import com.brametix.indexer.service.repair.AMMasterIndexRepair;
import com.brametix.util.Utils;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AMMasterIndexer extends AMIndexer  {
	private static final Logger logger = LoggerFactory.getLogger(AMMasterIndexer.class);
	public static final IndexerType INDEXER_TYPE = IndexerType.Master;
	
	protected AMMasterIndexer(){
	}
	
	@Override
	public IndexerType getIndexerType() {
		return INDEXER_TYPE;
	}
	
	@Override
	public String getDocIDFieldName() {
		return "docId";
	}
	
	public ActorEntity searchActorEntity(String entName) {
		try {
			// The actor's name serves as the document id.
			List<Document> list = searchById(entName);
			
			if(!Utils.isNotEmpty(list)){
				return null;
			}else{
				if(list.size() != 1){
					if(list.size() > 1){
						// Duplicates are deleted here without a log entry, unlike searchCategory.
						deleteIndex(entName);
					}
					return null;
				}
				Document doc = list.get(0);
				return EntityMapper.toActorEntity(doc);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public CategoryEntity searchCategory(CategoryEntity entity){
		try {
			String docId = entity.getDocId();
			List<Document> list = searchTerm("docId", docId);
			if(!Utils.isNotEmpty(list)){
				return null;
			}else{
				if(list.size() != 1){
					if(list.size() > 1){
						deleteIndex(entity.getDocId());
						logger.error("Index 1 more searched. so all deleted : " +entity.getDocId());
					}
					return null;
				}
				Document doc = list.get(0);
				return EntityMapper.toCategoryEntity(doc);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public NationGroupEntity searchNationGroupEntity(NationGroupEntity entity){
		String docId = entity.getDocId();
		try {
			List<Document> list = searchById(docId);
			
			if(!Utils.isNotEmpty(list)){
				return null;
			}else{
				// More than one hit is not treated as an error here: the first document is mapped
				// and the others stay in the index.
				Document doc = list.get(0);
				return EntityMapper.toNationGroupEntity(doc);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Document toDoc(AMEntity entity) {
		// An entity of none of these types leaves doc null, and the caller gets null.
		Document doc = null;
		if (entity instanceof ActorEntity){
			doc = EntityMapper.toDoc((ActorEntity)entity);
		}else if (entity instanceof CategoryEntity){
			doc = EntityMapper.toDoc((CategoryEntity)entity);
		}else if (entity instanceof NationGroupEntity){
			doc = EntityMapper.toDoc((NationGroupEntity)entity);
		}else if (entity instanceof MyGroupEntity){
			doc = EntityMapper.toDoc((MyGroupEntity)entity);
		}
		return doc;
	}
	
	@Override
	public void repair() {
		AMMasterIndexRepair.repair();
	}
	
	public static void main(String[] args) {
		try {
			AMMasterIndexer indexer = AMIndexerManager.getAMMasterIndexer();
			// Looks up one actor by a fixed name and prints the result. It prints null when the
			// name is absent or was duplicated.
			ActorEntity entity = indexer.searchActorEntity("홍길동");
			System.out.println(entity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
