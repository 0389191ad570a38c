/*
 * Indexes actors' face embeddings in a Lucene vector index and finds the actors closest to a given
 * image. Each image goes through FaceExtractEmbedding to a float array, which is wrapped in a
 * VectorEntity of type "Actor" keyed by the actor's name and written through EntityMapper and the
 * inherited updateIndex. A search combines a type term with a k-nearest-neighbour query on the
 * embedding field. repair deletes the whole index folder, reopens the index and re-indexes every
 * actor.
 */
package com.brametix.indexer.service;

import ai.onnxruntime.OrtException;

import com.brametix.dbs.AMDB;
import com.brametix.dbs.IDBConnection;
import com.brametix.entity.AMEntity;
import com.brametix.entity.ActorEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.entity.VectorEntity;
import com.brametix.indexer.service.impl.AMIndexHelper;
import com.brametix.indexer.service.impl.AMIndexer;
import com.brametix.indexer.service.impl.EntityMapper;
import com.brametix.indexer.vectorop.FaceExtractEmbedding;
import com.brametix.util.ImageUtil;
import com.brametix.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.KnnFloatVectorQuery;
import org.apache.lucene.search.TermQuery;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AMVectorIndexer extends AMIndexer {
	private static final Logger logger = LoggerFactory.getLogger(AMVectorIndexer.class);

	public static final IndexerType INDEXER_TYPE = IndexerType.Vector;
	private static final int INPUT_SIZE = 112;

	protected AMVectorIndexer() {
	}

	@Override
	public IndexerType getIndexerType() {
		return INDEXER_TYPE;
	}

	@Override
	public String getDocIDFieldName() {
		return "docId";
	}

	/**
	 * Indexes every actor of the AMDB database with one extractor shared by the loop and closed at
	 * the end. Actors without an image are skipped, and each document is committed on its own; an
	 * exception stops the remaining actors and is only printed.
	 */
	public void indexActorFace() {
		try {
			List<ActorEntity> list = AMDB.getActorDB().getActorAll(IDBConnection.DBType.AMDB);
			try (FaceExtractEmbedding faceExtractEmbed = new FaceExtractEmbedding()) {
				for(ActorEntity actor : list) {
					String entName = actor.getEntName();
					byte[] entImage = actor.getEntImage();
					if(entImage == null) continue;
					
					float[] embedding = faceExtractEmbed.extractEmbedding(entImage);
					
					VectorEntity vEntity = new VectorEntity();
					vEntity.setDocId(entName);
					vEntity.setType("Actor");
					vEntity.setEmbedding(embedding);
					Document doc = EntityMapper.toDoc(vEntity);
					updateIndex(doc, true);
					System.out.println("actor face index : " + entName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Single-actor variant: extraction or write errors reach the caller instead of being printed.
	 */
	public void indexActorFace(byte[] imgData, String entName) throws OrtException, IOException {
		try (FaceExtractEmbedding faceExtractEmbed = new FaceExtractEmbedding()) {
			float[] embedding = faceExtractEmbed.extractEmbedding(imgData);
			VectorEntity entity = new VectorEntity();
			entity.setDocId(entName);
			entity.setType("Actor");
			entity.setEmbedding(embedding);
			Document doc = EntityMapper.toDoc(entity);
			updateIndex(doc, true);
		} 
	}
	
	/**
	 * Reads the file into bytes and delegates to the byte-array search.
	 */
	public List<VectorEntity> searchSimilarFaces(String imagePath, int numResults) {
		File file = new File(imagePath);
        byte imgData[] = ImageUtil.toImageByte(file);
        return searchSimilarFaces(imgData, numResults);
	}
	
	public List<VectorEntity> searchSimilarFaces(byte[] imgData, int numResults) {
		// A null image returns an empty list before any extractor is created; any failure later
		// also yields an empty list.
		if(imgData == null) return new ArrayList<>();
		
		try (FaceExtractEmbedding faceExtractEmbed = new FaceExtractEmbedding()) {
	        float[] queryEmbedding = faceExtractEmbed.extractEmbedding(imgData);
			return searchSimilarFaces("Actor", queryEmbedding, numResults);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}
	
	
	/**
	 * The type term keeps the neighbours to one kind of entry, and the KNN query asks for
	 * numResults nearest embeddings; results come through searchBooleanQuery with page 1 and size
	 * 100, and each score is printed.
	 */
	private List<VectorEntity> searchSimilarFaces(String type, float[] embedding, int numResults) {
		List<VectorEntity> resultList = new ArrayList<>();
		List<org.apache.lucene.search.Query> queryList = new ArrayList<org.apache.lucene.search.Query>();
		queryList.add(new TermQuery(new Term("type", type)));
		queryList.add(new KnnFloatVectorQuery("embedding", embedding, numResults));
		
		List<Document> docList = searchBooleanQuery(queryList, 1, 100);
		for(Document doc : docList) {
			VectorEntity entity = EntityMapper.toVectorEntity(doc);
			resultList.add(entity);
			System.out.println("searchSimilarFaces:" + entity.getType() +" - "+ entity.getDocId() +" / " + entity.getScore());
		}
		
		return resultList;
	}

	@Override
	public Document toDoc(AMEntity entity) {
		Document doc = null;
		if(entity instanceof VectorEntity) {
			doc = EntityMapper.toDoc((VectorEntity)entity);
		}
		return doc;
	}

	/**
	 * A broken index is emptied and the faces of the database's actors are indexed again.
	 */
	@Override
	public void repair() {
		try {
			// Searcher, writer and directory are closed before the folder is deleted; if any step
			// fails, the error is logged and re-indexing is skipped.
			closeSearcher();
			closeWriter();
			closeDirectory();
			FileUtil.delete(AMIndexHelper.getIndexDirPath(INDEXER_TYPE));
			openIndex();
		} catch (IOException | UncheckedIOException e) {
			logger.error("vector index can't be cleared", e);
			return;
		}
		// Re-indexing runs only after the emptied index has been reopened.
		indexActorFace();
	}

	/**
	 * Loads the OpenCV native library before any extraction, then looks up one named actor and
	 * searches the 10 faces closest to that actor's image.
	 */
	public static void main(String[] args) {
        Loader.load(opencv_java.class);
        
		try {
			AMVectorIndexer indexer = AMIndexerManager.getAMVectorIndexer();
			ActorEntity actor = AMDB.getActorDB().getActorByName("Sample Actor", IDBConnection.DBType.AMDB);
			indexer.searchSimilarFaces(actor.getEntImage(), 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
      
    }

}
