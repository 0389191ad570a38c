/*
 * Indexes face embeddings of actor images in a Lucene vector index and finds the actors whose
 * faces are nearest to a query image. Each indexing or search call opens its own
 * FaceExtractEmbedding in try-with-resources, turns image bytes into a float vector and either
 * stores it or runs a k-nearest-neighbour query. Stored vectors use the actor name as docId and
 * the type "Actor", so indexing the same name again replaces its entry. A rebuild empties the
 * index directory and re-indexes every actor from the database.
 */
package com.brametix.indexer.service;

import ai.onnxruntime.OrtException;

import com.brametix.dbs.AMDB;
import com.brametix.dbs.IDBConnection;
import com.brametix.entity.AMEntity;
import com.brametix.entity.ActorEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.entity.VectorEntity;
import com.brametix.indexer.service.impl.AM2Indexer;
import com.brametix.indexer.service.impl.AMIndexHelper;
import com.brametix.indexer.util.EntityMapper;
import com.brametix.indexer.vectorop.FaceExtractEmbedding;
import com.brametix.util.ImageUtil;
import com.brametix.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.KnnFloatVectorQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VectorIndexer extends AM2Indexer {

	private static final Logger logger = LoggerFactory.getLogger(VectorIndexer.class);
	
	private static final int INPUT_SIZE = 112;
	
	/**
	 * The holder class defers construction, and with it openIndex(), until the first getInstance()
	 * call.
	 */
	private static class VectorIndexerSingleton {
		private static VectorIndexer INSTANCE = new VectorIndexer();
	}

	private VectorIndexer() {
		super(IndexerType.Vector);
		this.openIndex();
	}

	public static VectorIndexer getInstance() {
		return VectorIndexerSingleton.INSTANCE;
	}
	
	@Override
	public String getDocIDFieldName() {
		return "docId";
	}
	
	////// Index
	/**
	 * Actor(배우) 이미지로부터의 얼굴 임베딩 인덱싱
	 */
	@SneakyThrows
	public void indexActorFace() {
		// @SneakyThrows lets the rethrown exception below escape without a throws clause. A
		// failure on one actor stops indexing of the remaining actors.
		List<ActorEntity> list = AMDB.getActorDB().getActorAll(IDBConnection.DBType.AMDB);
		
		try(
			FaceExtractEmbedding faceExtractEmbed = new FaceExtractEmbedding();
			) {
			for(ActorEntity actor : list) {
				
				String entName = actor.getEntName();
				byte[] entImage = actor.getEntImage();

				// Actors without an image are skipped and keep no vector.
				if(entImage == null) {
					continue;
				}
				float[] embedding = faceExtractEmbed.extractEmbedding(entImage);
				
				VectorEntity vEntity = new VectorEntity();
				vEntity.setDocId(entName);
				vEntity.setType("Actor");
				vEntity.setEmbedding(embedding);
				
				Document doc = EntityMapper.toDoc(vEntity);
				// Each actor is committed on its own, so actors indexed before a failure stay in
				// the index.
				this.updateIndex(doc, true);
				System.out.println("actor face index : " + entName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * 배우 이미지의 얼굴 임베딩을 색인함
	 * @param imgData
	 * @param entName
	 * @throws OrtException
	 * @throws IOException
	 */
	@SneakyThrows
	public void indexActorFace(byte[] imgData, String entName) throws OrtException, IOException {
		// A single image is embedded and stored under entName. Any existing vector with that name
		// is replaced.
		try(
			FaceExtractEmbedding faceExtractEmbed = new FaceExtractEmbedding();
				) {
				float[] embedding = faceExtractEmbed.extractEmbedding(imgData);
				VectorEntity entity = new VectorEntity();
				entity.setDocId(entName);
				entity.setType("Actor");
				entity.setEmbedding(embedding);
				
				Document doc = EntityMapper.toDoc(entity);
				this.updateIndex(doc, true);
			}
	}
	
	
	////// Search
	/**
	 * 유사한 배우 얼굴 찾기
	 * @param imagePath
	 * @param numResults
	 * @return
	 */
	public List<VectorEntity> searchSimilarFaces(String imagePath, int numResults) {
		// Reads the file into bytes. If no bytes come back, the byte[] overload returns an empty
		// list.
		File file = new File(imagePath);
		byte[] imgData = ImageUtil.toImageByte(file);
		return searchSimilarFaces(imgData, numResults);
	}
	
	/**
	 * 유사한 배우 얼굴 찾기
	 * @param imgData
	 * @param numResults
	 * @return
	 */
	@SneakyThrows
	public List<VectorEntity> searchSimilarFaces(byte[] imgData, int numResults) {
		// A null image or any failure during extraction or search yields an empty list instead of
		// an exception.
		try {
			if(imgData == null) {
				return new ArrayList<VectorEntity>();
			}
			
			try(
				FaceExtractEmbedding faceExtractEmbed = new FaceExtractEmbedding();
				) {
				float[] queryEmbedding = faceExtractEmbed.extractEmbedding(imgData);
				return searchSimilarFaces("Actor", queryEmbedding, numResults);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<VectorEntity>();
	}
	
	/**
	 * 유사한 배우 얼굴 찾기
	 * @param type
	 * @param queryEmbedding
	 * @param numResults
	 * @return
	 */
	private List<VectorEntity> searchSimilarFaces(String type, float[] queryEmbedding, int numResults) {

		List<VectorEntity> resultList = new ArrayList<VectorEntity>();
		List<Query> queryList = new ArrayList<Query>();
		queryList.add(new TermQuery(new Term("type", type)));
		// numResults is the k of the nearest-neighbour query. Together with the type term, page 1
		// of up to 100 documents is fetched, and each hit carries its score.
		queryList.add(new KnnFloatVectorQuery("embedding", queryEmbedding, numResults));
		List<Document> docList = this.searchBooleanQuery(queryList, 1, 100);
		for(Document doc : docList) {
			VectorEntity entity = EntityMapper.toVectorEntity(doc);
			resultList.add(entity);
			System.out.println("searchSimilarFaces:" + entity.getType() + " - " + entity.getDocId() + " / " + entity.getScore());
		}

		return resultList;
	}

	@Override
	public Document toDoc(AMEntity entity) {
		Document doc = null;
		if(entity instanceof VectorEntity) {
			doc = EntityMapper.toDoc((VectorEntity) entity);
		}
		return doc;
	}

	@Override
	public int getIndexVersionNo() {
		return 1;
	}

	@Override
	public void rebuild() throws Exception {
		// The index is emptied and the faces of the database's actors are indexed again.
		close();
		// The index is closed before its directory is deleted, and openIndex() then starts over on
		// the emptied path.
		FileUtil.delete(AMIndexHelper.getIndexDirPath(IndexerType.Vector));
		openIndex();
		indexActorFace();
	}

	
	
	/**
	 * 테스트 코드 - 배우 얼굴 유사도 검색 실행
	 * @param args
	 */
	public static void main(String[] args) {
	
		// OpenCV's native classes are loaded through JavaCPP before any face extraction runs.
		Loader.load(opencv_java.class);
        try {
        	VectorIndexer indexer = VectorIndexer.getInstance();
        	ActorEntity actor = AMDB.getActorDB().getActorByName("Test Actor", IDBConnection.DBType.AMDB);
        	// Searches for the 10 faces nearest to the named actor's stored image. Each hit is
        	// printed by the private search method.
        	indexer.searchSimilarFaces(actor.getEntImage(), 10);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	

}
