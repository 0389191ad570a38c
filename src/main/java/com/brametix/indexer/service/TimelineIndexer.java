/*
 * Stores and retrieves video timeline thumbnails as documents in a Lucene index, keyed by "docId"
 * and grouped by "mediaId". Thumbnails are generated through ImageExtractor, tagged as Auto
 * timelines, and written with one commit per batch. Reads map documents back to TimelineEntity.
 * Entries whose version number is below TIMELINE_VERSION_NO are filled from the movie-file
 * database, rewritten and committed during the read, unless freezing mode is set. A maintenance
 * pass deletes entries whose id is empty or whose media is neither in the database nor on disk. A
 * single lazily created instance owns the open index.
 */
package com.brametix.indexer.service;

import com.brametix.conf.ConfigManager;
import com.brametix.dbs.AMDB;
import com.brametix.entity.AMEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.entity.VideoInfoEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.service.impl.AM2Indexer;
import com.brametix.indexer.service.repair.AMTimelineIndexRepair;
import com.brametix.indexer.util.EntityMapper;
import com.brametix.javacv.entity.TimelineEntity;
import com.brametix.javacv.operator.ImageExtractor;
import com.brametix.javacv.type.TimelineGenerateType;
import com.brametix.javacv.type.TimelineType;
import com.brametix.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimelineIndexer extends AM2Indexer {

	private static final Logger logger = LoggerFactory.getLogger(TimelineIndexer.class);
	
	public static final int TIMELINE_VERSION_NO = 2;
	
	/**
	 * The holder class defers construction, and with it openIndex(), until the first getInstance()
	 * call.
	 */
	private static class TimelineIndexerSingleton {
		private static TimelineIndexer INSTANCE = new TimelineIndexer();
	}
	
	/**
	 * These thumbnail dimensions are passed to every ImageExtractor call in this class.
	 */
	public static int THUMB_TIMELINE_WIDTH = 350;
	public static int THUMB_TIMELINE_HEIGHT = 300;

	private TimelineIndexer() {
		super(IndexerType.Timeline2);
		this.openIndex();
	}
	
	public static TimelineIndexer getInstance() {
		return TimelineIndexerSingleton.INSTANCE;
	}
	
	@Override
	public String getDocIDFieldName() {
		return "docId";
	}
	
	@Override
	public Document toDoc(AMEntity entity) {
		if(entity instanceof TimelineEntity) {
			return EntityMapper.toDoc((TimelineEntity) entity);
		}
		return null;
	}
	
	/**
	 * Returns the first document matching the id, or null when nothing matches or the search
	 * throws.
	 */
	public TimelineEntity getTimelineEntity(String timelineId) {
		try {
			List<Document> docList = this.searchTerm("docId", timelineId);
			if(!Utils.isNotEmpty(docList)) {
				return null;
			}
			return EntityMapper.toTimelineEntity(docList.get(0));
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return null;
	}
	
	/**
	 * Reading has a side effect: if any entry is older than TIMELINE_VERSION_NO, the whole list is
	 * upgraded and re-indexed before it is sorted by TimelineEntity's own ordering.
	 */
	public List<TimelineEntity> getTimelineListByMediaId(String mediaId) {
		List<TimelineEntity> timelineList = new ArrayList<TimelineEntity>();
		List<Document> docList = this.searchTerm("mediaId", mediaId);
		boolean isOld = false;
		for(Document doc : docList) {
			TimelineEntity entity = EntityMapper.toTimelineEntity(doc);
			if(entity.getVersionNo() < TIMELINE_VERSION_NO) {
				isOld = true;
			}
			timelineList.add(entity);
		}
		
		if(isOld) versionUpTimeline(timelineList);
		
		Collections.sort(timelineList);
		
		return timelineList;
	}
	
	/**
	 * Maps a media id to its video info, so that several timelines of one media need only one
	 * database lookup. A missing result is not stored, and entries stay for the life of the
	 * singleton.
	 */
	private Map<String, VideoInfoEntity> VIDEOINFO_CACHE_MAP = new HashMap<String, VideoInfoEntity>();
	
	/**
	 * For example, with three old entries of one media, the first entry loads the movie file and
	 * fills the cache, and the other two reuse it. Every entry is set to version 2 even without
	 * video info. The list is then written with a single commit.
	 */
	private void versionUpTimeline(List<TimelineEntity> timelineList) {
		// In freezing mode the index is not written, so old entries are returned as read.
		if(ConfigManager.instance().appConfig().freezingMode) {
			return;
		}
		for(TimelineEntity t : timelineList) {
			String mediaId = t.getMediaId();
			VideoInfoEntity videoInfo = VIDEOINFO_CACHE_MAP.get(mediaId);
			if(videoInfo == null) {
				MovieFileEntity mFile = AMDB.getMovieFileDB().getMovieFileOneFromUUID(t.getMediaId());
				videoInfo = VideoInfoEntity.toVideoInfoEntity(mFile);
			}
			
			if(videoInfo != null) {
				VIDEOINFO_CACHE_MAP.put(mediaId, videoInfo);
				t.injectInfo(videoInfo);
			}
			t.setVersionNo(TIMELINE_VERSION_NO);
		}
		updateIndex(timelineList);
		
		logger.debug("old timeline update : " + timelineList.size() + " 개 ");

	}
	
	/**
	 * Only Auto timelines are removed, so user-made timelines survive regeneration. Deletes are
	 * not committed one by one; a single commit follows only if something was deleted.
	 */
	public void deleteMediaTimeline(String mediaId) {
		List<TimelineEntity> timelineList = this.getTimelineListByMediaId(mediaId);
		try {
			boolean reqCommit = false;
			for(TimelineEntity entity : timelineList) {
				if(entity.getTimelineType()!=TimelineType.Auto) continue;
				this.deleteIndex(entity.getDocId(), false);
				reqCommit = true;
			}
			if(reqCommit) this.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
			
	public void updateIndex(TimelineEntity entity) {
		updateIndex(entity, true);
	}
	
	/**
	 * Entries without image data are skipped with a warning. The version is stamped before
	 * mapping, so the stored document is not treated as old on the next read.
	 */
	public void updateIndex(TimelineEntity entity, boolean autoCommit) {
		try {
			if(entity.getImageData()== null) {
				 
				logger.warn("Can not update timelineindex : image is null - " + entity.getMediaId());
				return;
			}
			
			entity.setVersionNo(TIMELINE_VERSION_NO);
			Document document = EntityMapper.toDoc(entity);
			this.updateIndex(document, autoCommit);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each document is written without a commit, and one commit runs at the end. An entry without
	 * an image, or a failing write, is logged and the loop continues with the rest.
	 */
	public void updateIndex(List<TimelineEntity> timelineList) {
		
		for(TimelineEntity entity : timelineList) {
			if(entity.getImageData()== null) {
				System.err.println("Can not update timelineindex : image is null - " + entity.getMediaId());
				continue ;
			}
			
			entity.setVersionNo(TIMELINE_VERSION_NO);
			Document doc = EntityMapper.toDoc(entity);
			try {
				this.updateIndex(doc, false);
			} catch (IOException e) {
				e.printStackTrace();
				logger.error("update error : " + doc.toString());
			}
		}
		try {
			this.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the timelines of one media with every Auto entry removed. The upgrade side effect of
	 * getTimelineListByMediaId still applies.
	 */
	public List<TimelineEntity> getUserTimelineList(String mediaDocId){
		
		List<TimelineEntity> timelineList = getTimelineListByMediaId(mediaDocId);
		
		Iterator<TimelineEntity> it = timelineList.iterator();
		while(it.hasNext()) {
			TimelineEntity entity = it.next();
			if(entity.getTimelineType()==TimelineType.Auto) {
				it.remove();
			}
		}
		return timelineList;
	}

	/**
	 * isn't Auto Timeline.
	 * @param mediaType
	 * @return
	 */
	public int getUserTimelineTotalNo(String mediaType){
		try {
			
			// Counts entries of the given media type whose timelineType is not Auto. The MUST
			// clause provides the positive match that the MUST_NOT clause needs.
			Query userQuery = new TermQuery(new Term("timelineType", TimelineType.Auto.name()));
			Query mediaTypeQuery = new TermQuery(new Term("mediaType", mediaType));
			BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
			booleanQueryBuilder.add(new BooleanClause(userQuery, BooleanClause.Occur.MUST_NOT));
			booleanQueryBuilder.add(mediaTypeQuery, BooleanClause.Occur.MUST);
			
			return this.getTotalHitsDoc(booleanQueryBuilder);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * isn't Auto Timeline.
	 * @param mediaType
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	public List<TimelineEntity> getUserTimelineList(String mediaType, int pageNo, int pageSize){
		return this.getUserTimelineList(mediaType, pageNo, pageSize, false);
	}
	
	/**
	 * isn't Auto Timeline.
	 * @param mediaType
	 * @param pageNo
	 * @param pageSize
	 * @param exceptImage
	 * @return
	 */
	public List<TimelineEntity> getUserTimelineList(String mediaType, int pageNo, int pageSize, boolean exceptImage){
		List<TimelineEntity> timelineList = new ArrayList<TimelineEntity>();
		try {
			
			Query userQuery = new TermQuery(new Term("timelineType", TimelineType.Auto.name()));
			BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
			booleanQueryBuilder.add(new BooleanClause(userQuery, BooleanClause.Occur.MUST_NOT));
			// A query of MUST_NOT alone matches nothing, so every entry is the base.
			booleanQueryBuilder.add(new MatchAllDocsQuery(), BooleanClause.Occur.FILTER);
			
			// An empty mediaType leaves the filter off, so user timelines of every media type are
			// paged.
			if(Utils.isNotEmpty(mediaType)) {
				Query mediaTypeQuery = new TermQuery(new Term("mediaType", mediaType));
				booleanQueryBuilder.add(mediaTypeQuery, BooleanClause.Occur.MUST);
			}
			
			List<Document> docList = this.searchBooleanQuery(booleanQueryBuilder, pageNo, pageSize);
			boolean hasOld = false;
			for(Document doc : docList) {
				TimelineEntity entity = null;
				// With exceptImage the entity is mapped without its image. Such entries still go
				// through versionUpTimeline, where entries without image data are skipped when
				// written.
				if(exceptImage) {
					entity = EntityMapper.toTimelineEntityExceptImage(doc);
				}else {
					entity = EntityMapper.toTimelineEntity(doc);
				}
				if(entity.getVersionNo() < TIMELINE_VERSION_NO) {
					hasOld = true;
				}
				timelineList.add(entity);
			}
			
			if(hasOld) {
				versionUpTimeline(timelineList);
			}
		
			Collections.sort(timelineList);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timelineList;
	}
	
	
	/**
	 * Counts by collecting hits, so the result is capped at 1,000,000.
	 */
	public int getTimelineTotalCount() {
		IndexSearcher searcher = acquireSearcher();
		try {
			Query query = new MatchAllDocsQuery();
			TopDocs hits = searcher.search(query, 1000000);
			return hits.scoreDocs.length;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			release(searcher);
		}
		return 0;
	}
	
	/**
	 * Sets the image at the given position of the media into the existing timeline entity.
	 * @param mediaPath
	 * @param timelineEntity
	 */
	@Deprecated
	public TimelineEntity extractTimelineThumb(String mediaPath, TimelineEntity timelineEntity){
		timelineEntity.setFilePath(mediaPath);
		return ImageExtractor.extractTimelineImage(mediaPath, timelineEntity, THUMB_TIMELINE_WIDTH, THUMB_TIMELINE_HEIGHT);
	}
	
	/**
	 * Generates new thumbnails of the file with the TIME generate type and the given seconds, then
	 * stamps each with the file's info as an Auto timeline. Nothing is indexed here.
	 */
	public List<TimelineEntity> makeTimelineThumb(MovieFileEntity myFile, long sec){
		List<TimelineEntity> list = ImageExtractor.getTimelineImage(TimelineGenerateType.TIME, myFile, sec, THUMB_TIMELINE_WIDTH, THUMB_TIMELINE_HEIGHT);
		list.stream().forEach(timeline->timeline.injectInfo(myFile, TimelineType.Auto));
		return list;
	}
	
	/**
	 * Re-extracts images at the positions of the given timelines and tags the results as Auto, the
	 * same as the time-based overload.
	 */
	public List<TimelineEntity> makeTimelineThumb(MovieFileEntity myFile, List<TimelineEntity> timelineList){
		List<TimelineEntity> list = ImageExtractor.getTimelineImage(myFile.getFilePath(), timelineList, THUMB_TIMELINE_WIDTH, THUMB_TIMELINE_HEIGHT);
		list.stream().forEach(timeline->timeline.injectInfo(myFile, TimelineType.Auto));
		return list;
	}
	
	/***
	 * Removes timelines without an id or whose media file no longer exists.
	 * @param monitor
	 * @return number of removed timelines
	 */
	public int optimizeTimeline(IProgressMonitor monitor) {
		
		System.out.println("open : " + this.isOpen());
		
		logger.debug("DB File UUID 추출");
		monitor.setTaskName("타임라인 파일 모두 가져오는 중...");
		// The database ids collected here decide which timelines still have their media.
		List<MovieFileEntity> fileList = AMDB.getMovieFileDB().getMovieFileAllExceptImage(null);
		
		monitor.setTaskName("모든 비디오 파일 분석 중...");
		Map<String, MovieFileEntity> fileIdMap = new HashMap<String, MovieFileEntity>();
		for(MovieFileEntity entity : fileList) {
			String fileId = entity.getFileUUID();
			String mediaPath = entity.getFilePath();
			monitor.setTaskName("분석중 - " + entity.getFileName());
			fileIdMap.put(fileId, entity);
		}
		
		List<String> deleteTargetList = new ArrayList<String>();
		IndexSearcher searcher = acquireSearcher();
		if(searcher == null) {
			// Thrown before the try, so no searcher release is attempted when none was acquired.
			throw new RuntimeException("인덱싱 서비스 상태가 올바르지 않습니다. 현재 작업 불가");
		}
		try {
			Query query = new MatchAllDocsQuery();
			TopDocs hits = searcher.search(query, 1000000);
			int total = hits.scoreDocs.length;
			monitor.beginTask("타임라인 정비 및 최적화중..", total);
			logger.info("Total timeline 개수 : " + total);
			
			int i = 0;
			for(ScoreDoc scoreDoc : hits.scoreDocs) {
				i ++;
				
				// Cancelling breaks out of the loop but still reaches the commit, so deletions
				// made so far persist.
				if(monitor.isCanceled()) {
					break;
				}
				Document doc = searcher.doc(scoreDoc.doc);
				
				TimelineEntity timeline = EntityMapper.toTimelineEntity(doc);
				String docId = timeline.getDocId();
				String taskName = "[" + i + "/" + total + "]" + docId;
				monitor.setTaskName(taskName);
				// Entries with an empty id are removed through the single-argument deleteIndex and
				// are not counted in the returned total.
				if(Utils.isEmpty(docId)) {
					monitor.setTaskName("타임라인 삭제(ID값 오류 - 값없음).." + ":" + taskName);
					
					this.deleteIndex(docId);
					logger.info("타임라인 삭제(ID값 오류 - 값없음).." + ":" + taskName);
					
				} else {
					String mediaId = timeline.getMediaId();
					String filePath = timeline.getFilePath();
					MovieFileEntity mFile = fileIdMap.get(mediaId);
					// A timeline is kept while either its media id is known to the database or its
					// file path still exists. Only when both checks fail is it deleted, with the
					// commit deferred.
					if(mFile == null) {
						File file = new File(filePath);
						if(!file.exists()) {
							if(!deleteTargetList.contains(docId)) {
								deleteTargetList.add(docId);
							}
							this.deleteIndex(docId, false);
							logger.info("삭제 대상 : " + docId + ", " + filePath);
							
						}
					}
					monitor.worked(1);
				}
			}
			System.out.println("총 삭제 대상수 : " + deleteTargetList.size());
			// One commit applies all deferred deletions of the pass.
			this.commit();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			release(searcher);
		}
		return deleteTargetList.size();
	}
	
	/**
	 * Unless isForce is set, existing timelines of the media (possibly upgraded) are returned as
	 * they are. Otherwise old Auto entries are deleted, new thumbnails are generated every
	 * timelineGenSecond, and they are indexed. On failure the list built so far, possibly empty,
	 * is returned.
	 */
	public List<TimelineEntity> createTimeline(IProgressMonitor monitor, MovieFileEntity mFile,long timelineGenSecond,boolean isForce) {

		List<TimelineEntity> list = new ArrayList<>();
		try {
			if (!isForce) {
				list = TimelineIndexer.getInstance().getTimelineListByMediaId(mFile.getDocId());
				if (!list.isEmpty()) {
					return list;
				}
				
			}
			TimelineIndexer.getInstance().deleteMediaTimeline(mFile.getDocId());
			list = TimelineIndexer.getInstance().makeTimelineThumb(mFile, timelineGenSecond);
			TimelineIndexer.getInstance().updateIndex(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * A failed backup is logged and not rethrown, so callers continue.
	 */
	public void backupIfNeed() {
		if(AMTimelineIndexRepair.isNeedBackup()) {
			try {
				AMTimelineIndexRepair.backup();
				logger.debug("타임라인의 백업 파일이 성공적으로 생성되었습니다.");
				
			} catch (IOException e) {
				e.printStackTrace();
				logger.error("타임라인의 백업 파일 생성에 실패하였습니다.", e);
			}
		}
	}

	@Override
	public int getIndexVersionNo() {
		return 1;
	}

	@Override
	public void rebuild() throws Exception {
		AMTimelineIndexRepair.repair();
	}
	
}
