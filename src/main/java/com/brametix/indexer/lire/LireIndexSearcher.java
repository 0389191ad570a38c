/*
 * Searches the Lire image index for images like a given one, and groups near-duplicates across the
 * whole index. Instances come only from create, which builds the ARIndexSearcher base for the Lire
 * index and an ExtendFastImageSearcher for one extractor, capped at IMAGE_MAX_HITS hits. search
 * keeps hits of the same media type, turns each hit score into 100 minus that score, and stops at
 * a threshold or at 40 entries. The monitored findAllDuplicates runs one such search per live
 * document on a thread pool and keeps only groups that share no path with a group already kept;
 * the other form uses Lire's findDuplicates. getImageIndexEntity finds one document by its
 * ImageIdentifier term.
 */
package com.brametix.indexer.lire;

import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.entity.LireEntity;
import com.brametix.indexer.helper.EntityMapper;
import com.brametix.indexer.operator.ARIndexSearcher;
import com.brametix.indexer.type.AMLireExtractor;
import com.brametix.util.ImageUtil;
import com.brametix.util.thread.ThreadUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.semanticmetadata.lire.searchers.GenericFastImageSearcher;
import net.semanticmetadata.lire.searchers.ImageDuplicates;
import net.semanticmetadata.lire.searchers.ImageSearchHits;

import org.apache.ibatis.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.Bits;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LireIndexSearcher extends ARIndexSearcher {

	private static final Logger logger = LoggerFactory.getLogger(LireIndexSearcher.class);
	/**
	 * Public, static and mutable. It is read when a searcher is built, so a change affects only
	 * searchers created later.
	 */
	public static int IMAGE_MAX_HITS = 100;

	private GenericFastImageSearcher imageSearcher;

	/**
	 * Set by createSearcher. Worker tasks in findAllDuplicates read it to create their own
	 * searchers.
	 */
	AMLireExtractor type;

	private LireIndexSearcher() throws IOException {
		super(IndexerType.Lire);
	}

	public static LireIndexSearcher create(AMLireExtractor type) throws IOException {
		LireIndexSearcher lireSearcher = new LireIndexSearcher();
		// The constructor is private, so every instance passes through here and has imageSearcher
		// set before use.
		lireSearcher.createSearcher(type);
		return lireSearcher;
	}

	private void createSearcher(AMLireExtractor type) throws IOException {

		/* 추출기별 */
		this.imageSearcher = new ExtendFastImageSearcher(IMAGE_MAX_HITS, type.getExtractor());
		this.type = type;
		
	}

	public Map<Integer, List<LireEntity>>  findAllDuplicates(IProgressMonitor monitor, double score) throws IOException {
	    
		// A null monitor is replaced, so the code below makes its calls without null checks.
		if(monitor == null) {
			monitor = new NullProgressMonitor();
		}
		
		ConcurrentHashMap<Integer, List<LireEntity>> hashMap = new ConcurrentHashMap<>();
		
		// The acquired searcher is released in finally; its reader is the one walked below.
		IndexSearcher indexSearcher = searcherManager.acquire();
		IndexReader reader = indexSearcher.getIndexReader();
		Bits liveDocs = MultiBits.getLiveDocs(reader);
		int docs = reader.numDocs();
		
		monitor.beginTask("중복 의심 파일 검사중..", docs);
		ExecutorService executorService = ThreadUtil.createProcessorThreadExecutor();
    	CompletionService<String> completeService = new ExecutorCompletionService<>(executorService);
    	List<Future<String>> futures = new ArrayList<>();

		try {
		
			for (int i = 0; i < reader.maxDoc(); i++) {
				if (reader.hasDeletions() && liveDocs.get(i) == false)
					continue;
	
				final Document doc = reader.document(i);
				// A document that EntityMapper maps to null gets no task, so the number of tasks
				// can be below numDocs.
				LireEntity ownEntity = EntityMapper.toLireEntity(doc);
				if (ownEntity != null) {
					
					futures.add(completeService.submit(() -> {
						
						// Uses the entity's stored image bytes as the query image.
						BufferedImage bufferImage = ImageUtil.toBufferedImage(ownEntity.getImageData());
						// Each task creates and closes its own searcher of this extractor, so workers
						// share no searcher.
						LireIndexSearcher searcher = create(type);
						
						try {
							List<LireEntity> candidates = searcher.search(ownEntity.getMediaType(), bufferImage, score);
							List<LireEntity> dupList = new ArrayList<>();
							for (LireEntity candidate : candidates) {
								
								// The query's own document comes back among the matches and is
								// dropped by comparing docIds.
								if(ownEntity.getDocId().equals(candidate.getDocId())) continue;
								
								dupList.add(candidate); // 복제 이미지를 위한 리스트
								
								System.out.println("duplicate : " + candidate.toString());
								
							}
							if (!dupList.isEmpty()) {
								// The queried entity goes last, so if A matches B and C the group
								// is [B, C, A].
								dupList.add(ownEntity); // 복제 이미지 중 필터링 안한(색인된 이미지)
								
								// size and put together are not atomic. The lock gives each group
								// a distinct key 0, 1, 2 and so on.
								synchronized (hashMap) {
									hashMap.put(hashMap.size(), dupList);
								}
							}
							
						} catch (Exception ex) {
							ex.printStackTrace();
						}finally {
							searcher.close();
						}
						
						// The path is returned only to label progress as each task completes.
						return ownEntity.getFilePath();
					}));
				}
			}
			
			// Takes one result per task, in completion order, and labels progress as "i/total".
			int total = futures.size();
			for (int i = 0; i < total; i++) {
				
				if(monitor.isCanceled()) {
					// shutdownNow interrupts running tasks. Groups already stored stay and are
					// still filtered below.
					executorService.shutdownNow();
					break;
				}
				
				try {
					String result = completeService.take().get();
					monitor.setTaskName((i +1) + "/" + total + " - 분석중 : " + result);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				monitor.worked(1);
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			// shutdown does not wait for running tasks; the acquired searcher goes back to the
			// manager.
			executorService.shutdown();
			monitor.done();
			searcherManager.release(indexSearcher);
		}

	
		
		Map<Integer, List<LireEntity>> retMap = new HashMap<>();
		List<String> dupCheckList = new ArrayList<>();
		// Key order of the concurrent map is unspecified, so which of two overlapping groups
		// survives is not fixed. For groups [A,B] and [B,A] only the first seen is kept. Only paths
		// of a kept group block later groups.
		for (Integer key :  hashMap.keySet() ) {
			boolean isDup = false;
			
			List<LireEntity> list = hashMap.get(key);
			for (LireEntity lire : list) {
				
				if(dupCheckList.contains(lire.getFilePath())) {
					isDup = true;
					break;
				}
			}
			
			if(!isDup) {
				list.forEach(lire -> dupCheckList.add(lire.getFilePath()));
				// Kept groups are numbered from 1 in the order they were kept.
				retMap.put(retMap.size()+1, list);
			}
		}
		
		return retMap;
	}

	/* 컬렉션에서 유사 이미지 모두 찾기  */
	public HashMap<Integer, List<LireEntity>> findAllDuplicates() throws IOException {

	    
		// Works on this searcher's indexReader. Ids that getImageIndexEntity cannot resolve are
		// dropped, so a group can end up empty and is still stored.
		ImageDuplicates imgDup = this.imageSearcher.findDuplicates(indexReader);
		HashMap<Integer, List<LireEntity>> result = new HashMap<>();

		System.out.println("imgDup:" + imgDup.length() + "," + type.name());

		int no = 1;

		for (int i = 0; i < imgDup.length(); i++) {

			List<String> dup = imgDup.getDuplicate(i);
			List<LireEntity> list = new ArrayList<>();

			for (String docId : dup) {

				LireEntity entity = getImageIndexEntity(docId);
				if (entity != null) {
					list.add(entity);
				}

			}

			result.put(no, list);
			no++;
		}
		return result;
	}


	/* 이미지 데이터로 검색 */
	public List<LireEntity> search(String mediaType, byte[] imgData) throws IOException {
		BufferedImage img = ImageUtil.toBufferedImage(imgData);
		// Converts the bytes, then searches with no score threshold.
		return search(mediaType, img);
	}

	/* BufferedImage로 검색 */
	public List<LireEntity> search(String mediaType, BufferedImage img) {
		// -1 turns the threshold off, because it is applied only when score is above 0.
		return search(mediaType, img, -1);
	}
	/* BufferedImage로 검색 */
	public List<LireEntity> search(String mediaType, BufferedImage img, double score) {

		List<LireEntity> list =  new ArrayList<>();
		
		try {
			// The number of hits is capped at IMAGE_MAX_HITS, as set when the searcher was
			// created.
			ImageSearchHits hits = this.imageSearcher.search(img, indexReader);

			for (int i = 0; i < hits.length(); i++) {

				/* 같은 미디어 타입만 추가 */
				final Document doc = indexReader.document(hits.documentID(i));
				LireEntity entity = EntityMapper.toLireEntity(doc);

				// Hits of another media type are skipped and do not count toward the 40-entry cap.
				if (entity.getMediaType().equals(mediaType)) {
					
					double hitScore = hits.score(i);
					// With a hit score of 12.5 this is 87.5; if score is 90, then 87.5 < 90 and
					// the loop ends, dropping every later hit.
					double realScore = 100 - hitScore;
					// 기준 점수보다 낮으면 이후 결과는 제외
					if(score > 0) {
						if(realScore < score) {
							break;
						}
					}
					entity.setHitScore(hitScore);
					list.add(entity);
					
					// The cap is 40 matching entries, even when IMAGE_MAX_HITS allows more hits.
					if(list.size() >= 40) break;
				}

			}

		} catch (Exception e) {
			// Errors are printed and the entries gathered so far are returned.
			e.printStackTrace();
		}
		return list;
	}

	/* DocId로 이미지 검색 */
	public LireEntity getImageIndexEntity(String docId) {

		// When several documents share the id, only the first match is used.
		List<Document> searchResult = searchTerm("ImageIdentifier", docId);
		if (!searchResult.isEmpty()) {
			Document doc = searchResult.get(0);
			return EntityMapper.toLireEntity(doc);
		}
		return null;
	}
	
	/**
	 * Prints the number of live documents in the index, seen through a ColorLayout searcher.
	 */
	public static void main(String[] args) {
		LogFactory.useNoLogging();
		try {
			LireIndexSearcher searcher = LireIndexSearcher.create(AMLireExtractor.ColorLayout);
			int docs = searcher.getIndexReader().numDocs();
			
			System.out.println(docs);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
