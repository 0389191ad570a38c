/*
 * Keeps a LIRE/Lucene image index of comparison images taken from video files and uses it to find
 * similar or duplicate videos. imageIndexing gets the videos to index from LireIndexSync, extracts
 * one comparison image per file on a thread pool, adds each to the index and commits once at the
 * end; each duplicate search calls it first. The score-based duplicate searches run ColorLayout
 * similarity searches, one per indexed image or per requested file, on a 10-thread pool and gather
 * the groups into a shared map under a lock. convertResult then maps each hit back to its
 * movie-file row by UUID and keeps only groups of two or more files. A single shared instance is
 * created through a holder class, and updateIndex is synchronized on it.
 */
package com.brametix.indexer.service;

import com.brametix.dbs.AMDB;
import com.brametix.entity.AMEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.entity.VideoInfoEntity;
import com.brametix.indexer.entity.DuplicateEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.entity.LireEntity;
import com.brametix.indexer.helper.LireIndexHelper;
import com.brametix.indexer.lire.ExtendFastImageSearcher;
import com.brametix.indexer.lire.LireImageExtractor;
import com.brametix.indexer.lire.LireIndexSync;
import com.brametix.indexer.service.impl.AM2Indexer;
import com.brametix.indexer.type.AMLireExtractor;
import com.brametix.indexer.util.EntityMapper;
import com.brametix.logger.Log;
import com.brametix.util.ImageUtil;
import com.brametix.util.Utils;
import com.brametix.util.thread.ThreadUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.semanticmetadata.lire.builders.GlobalDocumentBuilder;
import net.semanticmetadata.lire.imageanalysis.features.GlobalFeature;
import net.semanticmetadata.lire.searchers.ImageDuplicates;
import net.semanticmetadata.lire.searchers.ImageSearchHits;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Bits;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LireIndexer extends AM2Indexer {

	private static final Logger logger = LoggerFactory.getLogger(LireIndexer.class);

	/**
	 * Holder class: INSTANCE is created when getInstance first touches it, and class
	 * initialization makes that creation happen once even with concurrent callers.
	 */
	private static class LireIndexerSingleton
	{
		private static LireIndexer INSTANCE = new LireIndexer();
	}
	
	public static int IMAGE_WIDTH = 400;
	public static int IMAGE_HEIGHT = 300;

	private GlobalDocumentBuilder builder;
	
	/**
	 * Upper bound on the hits each ExtendFastImageSearcher returns; the four-argument search
	 * further cuts its own result at 40.
	 */
	public static int IMAGE_MAX_HITS = 200;

	LinkedList<Class<? extends GlobalFeature>> useExtractorList = new LinkedList<Class<? extends GlobalFeature>>();
	
	private LireIndexer()
	{
		super(IndexerType.Lire);
		createDocumentBuilder();
		openIndex();
	}
	
	public static LireIndexer getInstance()
	{
		return LireIndexerSingleton.INSTANCE;
	}
	
	@Override
	public String getDocIDFieldName() {
		return "ImageIdentifier";
	}

	/**
	 * 이미지 추출을 위한 Document Builder
	 */
	private void createDocumentBuilder()
	{
		builder = new GlobalDocumentBuilder(false);
		
		
		useExtractorList.add(AMLireExtractor.CEDD.getExtractor());
		useExtractorList.add(AMLireExtractor.FCTH.getExtractor());
		useExtractorList.add(AMLireExtractor.PHOG.getExtractor());
		useExtractorList.add(AMLireExtractor.JCD.getExtractor());
		useExtractorList.add(AMLireExtractor.AutoColorCorrelogram.getExtractor());
		useExtractorList.add(AMLireExtractor.ColorLayout.getExtractor());
		useExtractorList.add(AMLireExtractor.EdgeHistogram.getExtractor());
		useExtractorList.add(AMLireExtractor.BinaryPatternsPyramid.getExtractor());
		useExtractorList.add(AMLireExtractor.FuzzyOpponentHistogram.getExtractor());
		useExtractorList.add(AMLireExtractor.JpegCoefficientHistogram.getExtractor());
		useExtractorList.add(AMLireExtractor.LocalBinaryPatterns.getExtractor());
		useExtractorList.add(AMLireExtractor.ScalableColor.getExtractor());
		

		for (Class<? extends GlobalFeature> extractor : useExtractorList) {
            builder.addExtractor(extractor);
        }
		
	}
	
	/**
	 * A new searcher is built on each call, limited to IMAGE_MAX_HITS hits and comparing only the
	 * feature of the given type.
	 */
	public ExtendFastImageSearcher createImageSearcher(AMLireExtractor type) throws IOException
    {
        return new ExtendFastImageSearcher(IMAGE_MAX_HITS, type.getExtractor());
    }
	
	/**
	 * Synchronized on the shared instance so the indexing threads of imageIndexing add documents
	 * one at a time. Mapping or write failures are printed and swallowed, so callers never receive
	 * the declared IOException, and a null document from the mapper is skipped. Pass commit=false
	 * for batches and commit once afterwards, as imageIndexing does.
	 */
	public synchronized void updateIndex(LireEntity entity, boolean commit) throws IOException
	{
		try
		{
			Document doc = EntityMapper.toDoc(builder, entity);
			if(doc != null)
			{
				updateIndex(doc, commit);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns null for any entity that is not a LireEntity.
	 */
	@Override
	public Document toDoc(AMEntity entity)
	{
		if(entity instanceof LireEntity)
		{
			LireEntity lEntity = (LireEntity) entity;
			return EntityMapper.toDoc(builder, lEntity);
		}
		return null;
	}
	
	/**
	 * Resolves a document id, such as those in duplicate groups, to its entity; takes the first
	 * match and returns null when there is none.
	 */
	public LireEntity getLireEntity(String docId)
	{
		List<Document> searchResult = searchById(docId);
		if(!searchResult.isEmpty())
		{
			Document doc = searchResult.get(0);
			return EntityMapper.toLireEntity(doc);
		}
		return null;
	}
	
	/**
	 * 이미지 유사 검색
	 */
	public List<LireEntity> similarImageSearch(AMLireExtractor type, String mediaType, byte[] img)
	{
		// An IOException from decoding or searching is printed and an empty list is returned in
		// its place.
		List<LireEntity> docList = new ArrayList<>();
		
		try
		{
			docList = search(type, mediaType, img);			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return docList;
	}
	
	/**
	 * Decodes the raw bytes with ImageUtil, then searches without a score threshold.
	 */
	public List<LireEntity> search(AMLireExtractor type, String mediaType, byte[] imgData) throws IOException
	{
		BufferedImage img = ImageUtil.toBufferedImage(imgData);
		return search(type, mediaType, img);
	}
	
	/**
	 * A threshold of -1 turns off the score cut-off in the four-argument search.
	 */
	public List<LireEntity> search(AMLireExtractor type, String mediaType, BufferedImage img)
	{
		return search(type, mediaType, img, -1);
	}
	
	/**
	 * Runs a similarity search on one feature type and keeps, in hit order, the hits whose media
	 * type equals mediaType. The hit score is treated as a distance, so realScore = 100 - hitScore
	 * turns it into a similarity: with score 90, a hit of 8 gives 92 and is kept, while a hit of
	 * 12 gives 88 and ends the search at once, dropping every later hit. Results stop at 40
	 * entries; any exception is printed and the hits gathered so far are returned.
	 */
	public List<LireEntity> search(AMLireExtractor type, String mediaType, BufferedImage img, double score)
	{
		List<LireEntity> list = new ArrayList<>();
		
		// The searcher is borrowed from the base indexer and must be given back; the finally block
		// releases it on every exit, the early returns included.
		IndexSearcher searcher = acquireSearcher();
		try
		{
			IndexReader indexReader = searcher.getIndexReader();
			ImageSearchHits hits = createImageSearcher(type).search(img, indexReader);
			
			for(int i = 0; i < hits.length(); i++)
			{
				Document doc = indexReader.document(hits.documentID(i));
				LireEntity entity = EntityMapper.toLireEntity(doc);
				
				// Hits of another media type are skipped and count toward neither the 40 limit nor
				// the threshold check.
				if(entity.getMediaType().equals(mediaType))
				{
					double hitScore = hits.score(i);
					double realScore = 100 - hitScore;
					
					// Only a positive threshold applies; 0 or -1 keeps every hit up to the limit.
					if(score > 0)
					{
						if(realScore < score)
						{
							return list;
						}
					}					
					
					// The raw distance, not realScore, is stored on the entity.
					entity.setHitScore(hitScore);
					list.add(entity);
					
					// 최대 40개
					if(list.size() >= 40)
					{
						return list;
					}
				}				
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			release(searcher);
		}
		
		
		return list;
	}
	
	/**
	 * Looks up the entry of the given type (Compare when null) for a media id, which the callers
	 * here pass as a file UUID. It queries the lireType and mediaId fields together and uses only
	 * the first document found.
	 */
	public LireEntity getLireEntity(LireEntity.LireType lireType, String mediaId)
	{
		if(lireType == null)
		{
			lireType = LireEntity.LireType.Compare;
		}
		
		List<Query> queryList = new ArrayList<>();
		queryList.add(new TermQuery(new Term("lireType", lireType.name())));
		queryList.add(new TermQuery(new Term("mediaId", mediaId)));
		
		List<Document> docList = searchBooleanQuery(queryList, 1, 50);
		if(docList.size() > 0)
		{
			return EntityMapper.toLireEntity(docList.get(0));
		}

		return null;
	}
	
	/**
	 * Exact-duplicate grouping: refreshes the index, then lets the ColorLayout searcher's
	 * findDuplicates group the whole index. Each group's ids are resolved one by one and ids
	 * without an entry are dropped; groups left with fewer than two movie files are removed later
	 * by convertResult. Errors are printed, and whatever list was built so far, normally empty, is
	 * returned.
	 */
	public List<DuplicateEntity> findAllDuplicates(IProgressMonitor monitor)
	{
		// 이미지 인덱스 갱신
		imageIndexing(monitor);
		
		List<DuplicateEntity> resultList = new ArrayList<>();
		
		try
		{
			// The searcher is released before convertResult runs, which works only on the entities
			// already loaded and on database lookups.
			IndexSearcher searcher = acquireSearcher();
			
			Map<Integer, List<LireEntity>> mapResult = new HashMap<>();
			
			try
			{
				IndexReader indexReader = searcher.getIndexReader();
				
				ImageDuplicates imgDup = createImageSearcher(AMLireExtractor.ColorLayout).findDuplicates(indexReader);
				
				if(imgDup != null)
				{
					// Groups are keyed 1, 2, 3… in the order findDuplicates reports them.
					int no = 1;
					for(int i = 0; i < imgDup.length(); i++)
					{
						List<String> dup = imgDup.getDuplicate(i);
						
						List<LireEntity> list = new ArrayList<>();
						for(String docId : dup)
						{
							LireEntity entity = getLireEntity(docId);
							if(entity != null)
							{
								list.add(entity);
							}
							
						}
						
						mapResult.put(no, list);
						no++;
					}
				}
				else
				{
					logger.warn("findAllDuplicates - image dup is null");
				}
			}
			finally
			{
				release(searcher);
			}			
			
			// 중복 데이터 추출
			resultList = convertResult(mapResult);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return resultList;
	}
	

	/**
	 * Same flow as findAllDuplicates(IProgressMonitor), except that the groups come from the
	 * ColorLayout searcher's findSimilarDuplicates.
	 */
	private List<DuplicateEntity> findSimilarDuplicates(IProgressMonitor monitor)
	{
		imageIndexing(monitor);
		
		List<DuplicateEntity> resultList = new ArrayList<>();
		
		try
		{	
			IndexSearcher searcher = acquireSearcher();
			
			Map<Integer, List<LireEntity>> mapResult = new HashMap<>();
			
			try
			{
				IndexReader indexReader = searcher.getIndexReader();
				
				ImageDuplicates imgDup = createImageSearcher(AMLireExtractor.ColorLayout).findSimilarDuplicates(indexReader);
				
				if(imgDup != null)
				{
					int no = 1;
					for(int i = 0; i < imgDup.length(); i++)
					{
						List<String> dup = imgDup.getDuplicate(i);
						
						List<LireEntity> list = new ArrayList<>();
						for(String docId : dup)
						{
							LireEntity entity = getLireEntity(docId);
							if(entity != null)
							{
								list.add(entity);
							}
							
						}
						
						mapResult.put(no, list);
						no++;
					}
				}
				else
				{
					logger.warn("findAllDuplicates - image dup is null");
				}
			}
			finally
			{
				release(searcher);
			}			
			
			// 중복 데이터 추출
			resultList = convertResult(mapResult);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return resultList;
	}
	
	/**
	 * Threshold-based grouping over every live document. Each image is searched against the index
	 * on a 10-thread pool, and a group is the image plus its same-media-type hits whose realScore
	 * reaches score. The main thread takes finished tasks in completion order to drive the
	 * progress monitor; cancelling stops the pool and keeps only the groups found so far. Mirror
	 * groups are removed before conversion.
	 */
	public List<DuplicateEntity> findAllDuplicates(IProgressMonitor monitor, double score)
	{
		if(monitor == null) monitor = new NullProgressMonitor();
		
		// 이미지 인덱스 갱신
		imageIndexing(monitor);
		
		List<DuplicateEntity> resultList = new ArrayList<>();
		
		ConcurrentHashMap<Integer, List<LireEntity>> hashMap = new ConcurrentHashMap<>();
		
		IndexSearcher indexSearcher = acquireSearcher();
		IndexReader reader = indexSearcher.getIndexReader();
		// getLiveDocs returns null when the reader has no deletions, which is why the loop checks
		// hasDeletions before reading liveDocs.
		Bits liveDocs = MultiBits.getLiveDocs(reader);
		// numDocs counts live documents only, so it sizes the monitor while the loop walks every
		// slot up to maxDoc.
		int docs = reader.numDocs();
		
		monitor.beginTask("중복 의심 파일 검사중..", docs);
		
		ExecutorService executorService = ThreadUtil.createThreadExecutor(10);		
		CompletionService<String> completeService = new ExecutorCompletionService<String>(executorService);
		
		List<Future<String>> futures = new ArrayList<>();
		
		try
		{
			// 삭제된 문서는 건너뜀
			for(int i = 0; i < reader.maxDoc(); i++)
			{
				if(reader.hasDeletions() && !liveDocs.get(i))
				{
					continue;
				}
				
				Document doc = reader.document(i);
				LireEntity ownEntity = EntityMapper.toLireEntity(doc);
				if(ownEntity == null)
				{
					continue;
				}
				
				// Each task searches with its own image, so the entity can find itself; that hit
				// is filtered out by docId, and a group is stored only when another file remains.
				futures.add(completeService.submit(() ->
				{
					BufferedImage bufferImage = ImageUtil.toBufferedImage(ownEntity.getImageData());
					
					try
					{
						List<LireEntity> dupResult = search(AMLireExtractor.ColorLayout, ownEntity.getMediaType(), bufferImage, score);
						
						List<LireEntity> dupList = new ArrayList<>();					
						for(LireEntity entity : dupResult)
						{
							// 자신 패스
							if(ownEntity.getDocId().equals(entity.getDocId()))
							{
								continue;
							}
							else
							{
								dupList.add(entity);
							}
						}
						
						if(!dupList.isEmpty())
						{
							dupList.add(ownEntity);
							// Calling size() and then put is not atomic, so the lock keeps two
							// tasks from taking the same key; keys run 0, 1, 2… in completion
							// order.
							synchronized(hashMap)
							{
								hashMap.put(hashMap.size(), dupList);
							}
						}
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
					// The returned file path only labels the progress message.
					return ownEntity.getFilePath();
				}));
			}
			
			int total = futures.size();
			
			for(int i = 0 ; i < total; i++)
			{
				// Cancelling calls shutdownNow and leaves the loop; groups already stored in
				// hashMap still go through the filter below.
				if(monitor.isCanceled())
				{
					executorService.shutdownNow();
					break;
				}
				
				try
				{
					String result = completeService.take().get();
					monitor.setTaskName((i+1) + "/" + total + " - 분석중 : " + result);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				catch (ExecutionException e)
				{
					e.printStackTrace();
				}
				
				monitor.worked(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The searcher acquired here is released even though each task's search acquires its
			// own.
			release(indexSearcher);
			executorService.shutdown();
			monitor.done();
		}		
		
		// 이미 다른 그룹에 포함된 파일이 있는 그룹은 제외
		Map<Integer, List<LireEntity>> retMap = new HashMap<>();
		List<String> dupCheckList = new ArrayList<>();
		// A group is dropped if any of its paths already appeared in an earlier kept group. For
		// example, A's search yields {B, A} and B's search yields {A, B}, but only the first of
		// the two survives.
		for(Integer key : hashMap.keySet())
		{
			boolean isDup = false;
			List<LireEntity> list = hashMap.get(key);
			for(LireEntity lire : list)
			{
				if(dupCheckList.contains(lire.getFilePath()))
				{
					isDup = true;
					break;
				}
			}
			
			if(!isDup)
			{
				list.forEach(lire -> dupCheckList.add(lire.getFilePath()));
				// Kept groups are renumbered from 1.
				retMap.put(retMap.size() + 1, list);
			}
		}
		
		// 중복 데이터 추출
		resultList = convertResult(retMap);
		
		return resultList;
	}
	
	/**
	 * Like the two-argument overload but limited to the given files: each file's Compare entry is
	 * looked up by file UUID, and files with no entry or no image data are skipped. Deduplication
	 * happens inside the tasks through LireIndexHelper.isNewGroup against the groups already
	 * stored, so which of two mirrored groups survives depends on which task finishes first.
	 * monitor must not be null, because after imageIndexing it is used directly and not replaced.
	 * The index is committed in finally.
	 */
	public List<DuplicateEntity> findAllDuplicates(IProgressMonitor monitor, double score, List<MovieFileEntity> findTargetList)
	{
		// 이미지 인덱스 갱신
		imageIndexing(monitor);
		
		// Plain HashMap: every access to it, in the tasks and in the final conversion, is made
		// under synchronized(hashMap).
		Map<Integer, List<LireEntity>> hashMap = new HashMap<>();
		
		monitor.beginTask("중복 의심 파일 검사중..", findTargetList.size());
		
		AMLireExtractor extractorType = AMLireExtractor.ColorLayout;
		
		IndexSearcher indexSearcher = acquireSearcher();
		
		ExecutorService executorService = ThreadUtil.createThreadExecutor(10);		
		CompletionService<LireEntity> completeService = new ExecutorCompletionService<LireEntity>(executorService);
		
		List<Future<LireEntity>> futures = new ArrayList<>();
		
		try
		{
			for(MovieFileEntity movieEntity : findTargetList)
			{
				LireEntity lireEntity = getLireEntity(LireEntity.LireType.Compare, movieEntity.getFileUUID());
				if(lireEntity == null)
				{
					continue;
				}
				
				if(lireEntity.getImageData() == null)
				{
					logger.error("image is null : " + movieEntity.getFilePath());
					continue;
				}
				
				futures.add(completeService.submit(() ->
				{
					// Unlike the two-argument overload, this task has no catch of its own; an
					// exception thrown here, for example while decoding, reaches the main loop as
					// an ExecutionException and is printed there.
					BufferedImage bufferImage = ImageUtil.toBufferedImage(lireEntity.getImageData());
					
					List<LireEntity> dupResult = search(extractorType, lireEntity.getMediaType(), bufferImage, score);
					
					List<LireEntity> dupList = new ArrayList<>();					
					for(LireEntity entity : dupResult)
					{
						// 자신 패스
						if(lireEntity.getDocId().equals(entity.getDocId()))
						{
							continue;
						}
						else
						{
							dupList.add(entity);
						}
					}
					
					if(!dupList.isEmpty())
					{
						dupList.add(lireEntity);
						synchronized(hashMap)
						{
							// 이미 다른 그룹에 포함된 파일이 있는 그룹은 제외
							if(LireIndexHelper.isNewGroup(hashMap.values(), dupList))
							{
								hashMap.put(hashMap.size(), dupList);
							}
						}
					}
					return lireEntity;
				}));
			}
			
			int total = futures.size();
			
			for(int i = 0 ; i < total; i++)
			{
				if(monitor.isCanceled())
				{
					executorService.shutdownNow();
					break;
				}
				
				try
				{
					// Each task returns the entity it searched with, which is used only for the
					// progress label.
					LireEntity entity = completeService.take().get();
					if(entity != null)
					{
						monitor.setTaskName((i+1) + "/" + total + " - 분석중 : " + entity.getFilePath());
					}					
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				catch (ExecutionException e)
				{
					e.printStackTrace();
				}
				
				monitor.worked(1);
			}
			
			monitor.done();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			release(indexSearcher);
			try
			{
				// The commit runs whether the loop finished, was cancelled or failed.
				commit();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			executorService.shutdown();
		}		
		
		synchronized(hashMap)
		{
			return convertResult(hashMap);
		}
	}
	
	/**
	 * Turns numbered groups into DuplicateEntity objects. Each entity's mediaId is looked up in
	 * the movie file table by fileUUID, and the file is added only when a row with a non-empty
	 * path exists. Kept groups get seq values 1, 2, 3…; for example, a group of three images whose
	 * files have left the database for two of them holds one file, is dropped and uses no number.
	 * Failures are printed and the groups built so far are returned.
	 */
	private List<DuplicateEntity> convertResult(Map<Integer, List<LireEntity>> mapResult)
	{
		List<DuplicateEntity> retList = new ArrayList<>();
		
		try
		{
			int i = 1; 
			for(Map.Entry<Integer, List<LireEntity>> entry : mapResult.entrySet())
			{
				List<LireEntity> dupList = entry.getValue();
				
				DuplicateEntity dupEntity = new DuplicateEntity();
				
				for(LireEntity iEntity : dupList)
				{
					MovieFileEntity mEntity = null;
					
					String mediaId = iEntity.getMediaId();
					mEntity = AMDB.getMovieFileDB().getMovieFileByColumn("fileUUID", mediaId);
					
					if(mEntity != null && Utils.isNotEmpty(mEntity.getFilePath()))
					{
						dupEntity.addDuplicateFile(mEntity);
					}
				}
				
				// 사이즈가 1보다 커야한다.
				if(!dupEntity.isEmpty() && dupEntity.size() > 1)
				{
					dupEntity.setSeq(i++);
					retList.add(dupEntity);
				}
				
			}
			return retList;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return retList;				
	}
	
	/**
	 * Brings the index up to date: LireIndexSync.getNeedIndexList supplies the videos, files
	 * missing on disk are skipped, and each remaining file's comparison image is extracted and
	 * indexed on a 5-thread pool. The monitor is split 20/80 between building the list and
	 * indexing. Documents are added without a commit and committed once in finally, also after
	 * cancellation or an error.
	 */
	public void imageIndexing(IProgressMonitor monitor)
	{
		if(monitor == null) monitor = new NullProgressMonitor();
		
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
		SubMonitor child1 = subMonitor.split(20);
		
		ExecutorService executorService = ThreadUtil.createThreadExecutor(5);
		
		CompletionService<LireEntity> completeService = new ExecutorCompletionService<LireEntity>(executorService);
		
		List<Future<LireEntity>> futures = new ArrayList<>();
		
		try
		{	
			child1.setTaskName("데이타 구성중...");
			// Two units: one after the list is fetched and one after every task has been
			// submitted.
			child1.setWorkRemaining(2);
			
			LireIndexSync sync = new LireIndexSync();
			
			List<VideoInfoEntity> needIndexList = sync.getNeedIndexList();
			
			child1.worked(1);
			
			System.out.println("imageIndexing - required index total count  : " + needIndexList.size());
			
			for(VideoInfoEntity vInfo : needIndexList)
			{
				File file = new File(vInfo.getFilePath());
				if(!file.exists())
				{
					logger.warn("파일이 존재하지 않습니다. - " + vInfo.getFilePath());
					continue;
				}
				
				// mediaId holds the file UUID, the same value the targeted duplicate search and
				// convertResult use to match files.
				futures.add(completeService.submit(() ->
				{
					LireEntity lireEntity = new LireEntity();
					lireEntity.setMediaId(vInfo.getFileUUID());
					lireEntity.setFilePath(vInfo.getFilePath());
					lireEntity.setMediaType(vInfo.getMediaType());
					
					lireEntity = LireImageExtractor.extractImageForCompare(vInfo.getFilePath(), lireEntity);
					
					// When extraction fails, a placeholder holding only the file path is returned
					// instead of null, so the progress loop can name the file; the placeholder is
					// not indexed.
					if(lireEntity == null)
					{
						logger.error("Lire image extract error : " + vInfo.getFilePath());
						
						LireEntity nullEntity = new LireEntity();
						nullEntity.setFilePath(vInfo.getFilePath());						
						return nullEntity;						
					}
					
					// 인덱스 추가
					updateIndex(lireEntity, false);
					return lireEntity;
				}));
			}	
			
			child1.worked(1);
			child1.done();
			
			int total = futures.size();
			SubMonitor child2 = subMonitor.split(80);
			child2.setWorkRemaining(total);
			child2.setTaskName("영상 색인화 작업중..");
			for(int i = 0 ; i < total; i++)
			{
				if(child2.isCanceled())
				{
					logger.debug("lire index cancel : " + i + " / " + total);
					executorService.shutdownNow();
					break;
				}
				
				try
				{
					LireEntity tEntity = completeService.take().get();					
					
					// Missing image data marks the placeholder from a failed extraction, which is
					// reported through Log.sendError.
					if(tEntity.getImageData() != null)
					{
						child2.setTaskName((i+1) + "/" + total + " - " + tEntity.getFilePath());
						System.out.println((i+1) + "/" + total + " - " + tEntity.getFilePath());
					}
					else
					{
						child2.setTaskName((i+1) + "/" + total + " - 영상 오류 있음 : " + tEntity.getFilePath());
						Log.sendError("영상 오류 있는 파일 (색인화 불가) - " + tEntity.getFilePath());
					}
					
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				catch (ExecutionException e)
				{
					e.printStackTrace();
				}
				
				child2.worked(1);
			}
			
			child2.done();
			
			logger.debug("lire index complte : " + total);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// 커밋
			try
			{
				commit();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			executorService.shutdown();
		}
	}
	
	/**
	 * Reports index version 1 to the base indexer.
	 */
	@Override
	public int getIndexVersionNo()
	{
		return 1;
	}

	@Override
	public void rebuild() throws Exception {

		
	}
}
