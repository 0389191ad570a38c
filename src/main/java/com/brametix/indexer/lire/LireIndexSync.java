package com.brametix.indexer.lire;

import com.brametix.dbs.AMDB;
import com.brametix.entity.VideoInfoEntity;
import com.brametix.indexer.service.LireIndexer;
import com.brametix.util.Utils;
import com.brametix.util.benchmark.BenchmarkTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LireIndexSync {
    private final static Logger logger = LoggerFactory.getLogger(LireIndexSync.class);

    Map<String, VideoInfoEntity> dbMediaIdMap = new HashMap<String, VideoInfoEntity>(); //amdb에 있는 모든 파일의 미디어 id
    
	/**
	 * Keyed by file UUID. When several rows share one UUID, only the first row is kept.
	 */
	public LireIndexSync() {
		List<VideoInfoEntity> dbList = AMDB.getMovieFileDB().getAllMovieUUIDBasicInfo();

		for(VideoInfoEntity e : dbList) {
			String mediaId = e.getFileUUID();
			if(!dbMediaIdMap.containsKey(mediaId)) {
				dbMediaIdMap.put(mediaId, e);
			}
		}
	}
	
	/**lireindex 모든 파일 목록 검색*/
	public Map<String, String> getVerifiedIndexedMediaIdList() throws Exception{
		// Scans every index document and deletes those with an empty mediaId or a mediaId not in
		// the DB. Returns each surviving mediaId mapped to the first docId seen for it.
		Map<String, String> indexedMap = new HashMap<String, String>(); //lireindex의 모든 문서를 담을 맵
		
		LireIndexer indexer = LireIndexer.getInstance();
		IndexSearcher indexSearcher = indexer.acquireSearcher();
		try{
			indexSearcher.getIndexReader();
			Query query = new MatchAllDocsQuery();
			// Only the first 1,000,000 hits are examined. Documents beyond that are neither
			// checked nor returned.
			TopDocs hits = indexSearcher.search(query, 1000000); //최대 백만개
			int total = hits.scoreDocs.length;
			
			System.out.println("getIndexedMediaIdList - Total lire index no : " + total);
			
			for(ScoreDoc scoreDoc : hits.scoreDocs) {
				Document doc = indexSearcher.doc(scoreDoc.doc);
				String docId = doc.get("ImageIdentifier");
				String mediaId = doc.get("mediaId");
				if(Utils.isEmpty(mediaId)) {
					indexer.deleteIndex(docId, false); //미디어 아이디가 크롤링 되지 않은 경우 인덱스 삭제후 다시 인덱싱
					logger.debug("media id is empty : " + docId );
				}else if(!dbMediaIdMap.containsKey(mediaId)) {
					//db에 미디어 id 가 존재하지 않으면 인덱스 삭제
					indexer.deleteIndex(docId, false);
					System.out.println("파일이 존재하지 않는 인덱스 삭제 : " + docId);
				}else {
					//동일한 미디어를 보는 다른 파일이 있을수 있다. 그럴경우에는 index에서 삭제하는게 아니라, 미디어id 하나만 유지한다.
					if(!indexedMap.containsKey(mediaId)) {
						indexedMap.put(mediaId, docId);
					}
				}
			}
		}catch(Exception e) {
			// The failure is passed on, so no partial map is returned.
			e.printStackTrace();
			throw e;
		}finally {
			indexer.release(indexSearcher);
			// Runs even after a failure, so deletions made during the scan are committed.
			indexer.commit();
		}
		return indexedMap;
	}
	
	/**
	 * Calls the verification pass first, so stale index documents are deleted before the DB
	 * entries with no surviving document are listed.
	 */
	public List<VideoInfoEntity> getNeedIndexList() throws Exception{
		BenchmarkTimer bm = new BenchmarkTimer();
		bm.start();
		
		Map<String, String> indexedAllMap = getVerifiedIndexedMediaIdList(); //인덱스에 존재하는 모든 파일 리스트 가져오기
		
		List<VideoInfoEntity> needIndexList = new ArrayList<VideoInfoEntity>();
		for(VideoInfoEntity e : dbMediaIdMap.values()) {
			String mediaId = e.getFileUUID();
			
			if(!indexedAllMap.containsKey(mediaId)) {
				needIndexList.add(e);
			}
		}
		bm.stop();
		
		System.out.println(dbMediaIdMap.size() + "(총 파일수), 걸린시간 : " + bm.getMilliseconds() + ", 인덱스 필요한 개수 : " + needIndexList.size());
		return needIndexList;
	}
	
	public static void main(String[] args){
		try {
			LireIndexSync sync = new LireIndexSync();
			sync.getVerifiedIndexedMediaIdList();
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
