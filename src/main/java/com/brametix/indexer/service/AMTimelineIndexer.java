/*
 * Stores timeline thumbnail images of media files in a Lucene index and reads them back,
 * converting between TimelineEntity and Document through EntityMapper and relying on the inherited
 * AMIndexer helpers for search, write, delete, commit and searcher handling. Timelines are either
 * Auto or User: deleting by media removes only Auto ones, while the user listings keep only User
 * ones. Several paths copy media type, file path and rating from a MovieFileEntity onto a timeline
 * before re-indexing it, sometimes on a background executor. optimizeTimeline walks every indexed
 * timeline, remaps media ids that are not hash-format to current movie file ids, and commits once
 * at the end.
 */
package com.brametix.indexer.service;

import com.brametix.conf.ConfigManager;
import com.brametix.dbs.AMDB;
import com.brametix.entity.AMEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.service.impl.AMIndexer;
import com.brametix.indexer.service.impl.EntityMapper;
import com.brametix.indexer.service.repair.AMTimelineIndexRepair;
import com.brametix.javacv.entity.TimelineEntity;
import com.brametix.javacv.operator.ImageExtractor;
import com.brametix.javacv.type.TimelineGenerateType;
import com.brametix.javacv.type.TimelineType;
import com.brametix.model.persist.FileIDHelper;
import com.brametix.model.type.MediaType;
import com.brametix.util.Utils;
import com.brametix.util.thread.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AMTimelineIndexer extends AMIndexer {
	private static final Logger logger = LoggerFactory.getLogger(AMTimelineIndexer.class);
	public static final IndexerType INDEXER_TYPE = IndexerType.Timeline2;
	/**
	 * Width and height handed to ImageExtractor for every generated thumbnail; they are mutable
	 * statics, so a change affects every later extraction.
	 */
	public static int THUMB_TIMELINE_WIDTH = 350;
	public static int THUMB_TIMELINE_HEIGHT = 300;
	
	
	protected AMTimelineIndexer() {
	}
	
	@Override
	public String getDocIDFieldName() {
		return "docId";
	}

	@Override
	public IndexerType getIndexerType() {
		return INDEXER_TYPE;
	}
	
	@Override
	public Document toDoc(AMEntity entity) {
		if(entity instanceof TimelineEntity) {
			return EntityMapper.toDoc((TimelineEntity) entity);
		}
		return null;
	}
	
	/**
	 * Returns the first document whose docId term matches, or null when nothing matches or the
	 * search throws.
	 */
	public TimelineEntity getTimelineEntity(String timelineId) {
		try {
			List<Document> docList = searchTerm("docId", timelineId);
			for(Document doc : docList) {
				return EntityMapper.toTimelineEntity(doc);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public List<TimelineEntity> getTimelineListByMediaId(String mediaId) {
		List<TimelineEntity> thumbList = new ArrayList<TimelineEntity>();
		List<Document> docList = searchTerm("mediaId", mediaId);
		for(Document doc : docList) {
			TimelineEntity entity = EntityMapper.toTimelineEntity(doc);
			thumbList.add(entity);
		}
		return thumbList;
	}
	
	/**
	 * Only Auto timelines are deleted, so User timelines of the same media survive. If the lookup
	 * fails the list stays empty and nothing is deleted; if a deletion fails, the remaining
	 * entries are skipped.
	 */
	public void deleteMediaTimeline(String mediaId) {
		List<TimelineEntity> thumbList = new ArrayList<TimelineEntity>();
		try {
			thumbList = getTimelineListByMediaId(mediaId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			for(TimelineEntity entity : thumbList) {
				if(entity.getTimelineType() != TimelineType.Auto) continue;
				deleteIndex(entity.getDocId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	public void updateIndex(TimelineEntity entity) {
		updateIndex(entity, true);
	}
	
	public void updateIndex(TimelineEntity entity, boolean autoCommit) {
		try {
			// Timelines without image data are not indexed; a warning is logged instead.
			if(entity.getImageData() == null) {
				logger.warn("Can not update timelineindex : image is null - " + entity.getMediaId());
				return;
			}
			Document document = EntityMapper.toDoc(entity);
			updateIndex(document, autoCommit);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * syncTimelineInfo changes each entity in place and returns it, so the list already holds the
	 * synced values when the batch update writes them with a single commit.
	 */
	public void updateIndexAfterSync(MovieFileEntity entity, List<TimelineEntity> timelineList) {
		try {
			for(TimelineEntity tEntity : timelineList) {
				tEntity = syncTimelineInfo(entity, tEntity);
			}
			updateIndex(timelineList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized on the indexer, so background syncs started by getMovieFile and
	 * checkTimelineEntity re-index one at a time; each call commits through updateIndex(entity).
	 */
	public synchronized void updateIndexAfterSync(MovieFileEntity mFile, TimelineEntity tEntity) {
		try {
			tEntity = syncTimelineInfo(mFile, tEntity);
			updateIndex(tEntity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private TimelineEntity syncTimelineInfo(MovieFileEntity mFile, TimelineEntity tEntity) {
		tEntity.setMediaType(mFile.getMediaType());
		tEntity.setFilePath(mFile.getFilePath());
		tEntity.setMyRate(mFile.getMyRate());
		return tEntity;
	}
	
	/**
	 * Each document is written without a commit, then one commit follows the loop. Entries without
	 * image data are skipped, and a failed write of one entry does not stop the rest.
	 */
	public void updateIndex(List<TimelineEntity> thumbList) {
		for(TimelineEntity entity : thumbList) {
			if(entity.getImageData() == null) {
				System.err.println("Can not update timelineindex : image is null - " + entity.getMediaId());
				continue;
			}
			Document doc = EntityMapper.toDoc(entity);
			try {
				updateIndex(doc, false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public TimelineEntity extractTimelineThumb(String mediaPath, TimelineEntity timelineEntity) {
		timelineEntity.setFilePath(mediaPath);
		return ImageExtractor.extractTimelineImage(mediaPath, timelineEntity, THUMB_TIMELINE_WIDTH, THUMB_TIMELINE_HEIGHT);
	}
	
	/**
	 * Finds the movie file whose fileUUID equals the timeline's media id. If the file is gone from
	 * disk and freezing mode is off, its DB row is deleted and the lookup repeats, returning any
	 * other matching row or null.
	 */
	public MovieFileEntity getMovieFile(TimelineEntity entity) {
		MovieFileEntity mFile = AMDB.getMovieFileDB().getMovieFileByColumn("fileUUID", entity.getMediaId());
		
		if(mFile != null) {
			if(!mFile.isExist()) {
				boolean isFreezingMode = ConfigManager.instance().appConfig().freezingMode;
				if(!isFreezingMode) {
					// 파일이 디스크에 존재하지 않는 경우 DB 에서 삭제
					AMDB.getMovieFileDB().deleteMovieFile(mFile.getFilePath());
					logger.warn("not exist moviefile delete : " + mFile.getFilePath());
					// getMovieFile 를 다시 호출
					return getMovieFile(entity);
				}
			}
			
			// A path mismatch is resolved on a cached executor, so the caller gets the movie file
			// without waiting for the index write; the timeline's file path must not be null here.
			if(!entity.getFilePath().equals(mFile.getFilePath())) {
				// 타임라인의 파일위치 싱크를 위해 -  Sync 정보 업데이트
				logger.debug("sync timeline and moviefile .. : " + mFile.getFilePath());
				ExecutorService executor = ThreadUtil.getCacheExecutor();
				executor.execute(()-> {
						updateIndexAfterSync(mFile, entity);
				});
			}
		}
		return mFile;
	}

	/**
	 * Auto entries are removed through the iterator, so only User timelines of this media are
	 * returned.
	 */
	public List<TimelineEntity> getUserTimelineList(String mediaDocId) {
		List<TimelineEntity> timelineList = getTimelineListByMediaId(mediaDocId);
		Iterator<TimelineEntity> it = timelineList.iterator();
		while(it.hasNext()) {
			TimelineEntity entity = it.next();
			if(entity.getTimelineType() == TimelineType.Auto) it.remove();
		}
		
		return timelineList;
	}
	
	/**
	 * Matches User timelines of the given media type, paged by searchBooleanQuery; an exception
	 * yields whatever entries were mapped before it.
	 */
	public List<TimelineEntity> getUserTimelineList(String mediaType, int pageNo, int pageSize) {
		List<TimelineEntity> thumbList = new ArrayList<TimelineEntity>();
		try {
			List<Query> queryList = new ArrayList<Query>();
			queryList.add(new TermQuery(new Term("timelineType", "User")));
			queryList.add(new TermQuery(new Term("mediaType", mediaType)));
			List<Document> docList = searchBooleanQuery(queryList, pageNo, pageSize);
			for(Document doc : docList) {
				TimelineEntity entity = EntityMapper.toTimelineEntity(doc);
				thumbList.add(entity);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return thumbList;
	}
	
	/**
	 * The query text is parsed with the indexer's analyzer on the timelineType field, and
	 * documents are mapped without their images, which keeps the list small for the backup check.
	 */
	public List<TimelineEntity> getUserTimelineExceptImageList() {
		List<TimelineEntity> thumbList = new ArrayList<TimelineEntity>();
		try {
			QueryParser parser = new QueryParser("timelineType", analyzer);
			org.apache.lucene.search.Query query = parser.parse("User");
			List<Document> docList = doSearchAll(query);
			for(Document doc : docList) {
				TimelineEntity entity = EntityMapper.toTimelineEntityExceptImage(doc);
				thumbList.add(entity);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return thumbList;
	}

	/**
	 * Counts the hits of a match-all search capped at 1,000,000, so a larger index reports
	 * 1,000,000; the searcher is released in finally, and an exception yields 0.
	 */
	public int getTimelineTotalCount() {
		IndexSearcher searcher  = acquireSearcher();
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
	 * Extracts thumbnails by time from the movie file, passing sec to the TIME generation mode.
	 */
	public List<TimelineEntity> makeTimelineThumb(MovieFileEntity entity, long sec) {		
		return ImageExtractor.getTimelineImage(TimelineGenerateType.TIME, entity, sec, THUMB_TIMELINE_WIDTH, THUMB_TIMELINE_HEIGHT);
	}
	
	/**
	 * Fills the given timeline entries with thumbnails taken from the movie file's path.
	 */
	public List<TimelineEntity> makeTimelineThumb(MovieFileEntity entity, List<TimelineEntity> timelineList) {
		return ImageExtractor.getTimelineImage(entity.getFilePath(), timelineList, THUMB_TIMELINE_WIDTH, THUMB_TIMELINE_HEIGHT);
	}
	
	/**
	 * Uses the same two terms as the paged user listing and returns their hit count, or 0 on an
	 * exception.
	 */
	public int getUserTimelineTotalNo(String mediaType) {
		try {
			List<Query> queryList = new ArrayList<Query>();
			queryList.add(new TermQuery(new Term("timelineType", "User")));
			queryList.add(new TermQuery(new Term("mediaType", mediaType)));
			return getTotalHitsDoc(queryList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * A timeline with createDate below 1 or an empty media type is repaired asynchronously: its
	 * movie file is looked up, createDate is set to now, and the entity is synced and re-indexed.
	 * The caller's entities are therefore changed by executor threads after this method returns.
	 */
	public void checkTimelineEntity(List<TimelineEntity> timelineList) {
		try {
			ExecutorService executor = ThreadUtil.getCacheExecutor();
			for(TimelineEntity tEntity : timelineList) {
				if(tEntity.getCreateDate() < 1 || Utils.isEmpty(tEntity.getMediaType())) {
					executor.execute(()-> {
						MovieFileEntity mFile = AMDB.getMovieFileDB().getMovieFileByColumn("fileUUID", tEntity.getMediaId());
						if(mFile != null) {
							tEntity.setCreateDate(System.currentTimeMillis());
							updateIndexAfterSync(mFile, tEntity);
							logger.debug("sync timeline and moviefile : "+ tEntity.toString());
						}
					});
		
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the index from the backup of user timelines, through this indexer.
	 */
	@Override
	public void repair() {
		AMTimelineIndexRepair.repair(this::close, this::openIndex, this::updateIndex);
	}
	
	/**
	 * Builds three lookups over all Adult and Movie files: by UUID for every file, and by old id
	 * and by path only for files that exist on disk.
	 */
	public void optimizeTimeline(IProgressMonitor monitor) {
		logger.debug("DB File UUID 추출");
		
		monitor.setTaskName("1/2) 타임라인 파일 모두 가져오는 중 - Adult..");
		List<MovieFileEntity> fileList = AMDB.getMovieFileDB().getMovieFileAllExceptImage(MediaType.Adult);
		monitor.setTaskName("2/2) 타임라인 파일 모두 가져오는 중 - Movie..");
		fileList.addAll( AMDB.getMovieFileDB().getMovieFileAllExceptImage(MediaType.Movie));
		
		monitor.setTaskName("모든 비디오 파일 분석 중...");
		Map<String, MovieFileEntity> newIdMap = new HashMap<String, MovieFileEntity>();
		Map<String, MovieFileEntity> oldIdMap = new HashMap<String, MovieFileEntity>();
		Map<String, MovieFileEntity> filePathMap = new HashMap<String, MovieFileEntity>();
		
		for(MovieFileEntity entity : fileList) {
			String uuid = entity.getFileUUID();
			String filePath = entity.getFilePath();
			monitor.setTaskName("분석중 - " + entity.getFileName());
			newIdMap.put(uuid, entity);
		    File file = new File(filePath);
		    if(file.exists()) {
		    	String oldId = FileIDHelper.getOldId(file);
		    	// An empty old id is replaced by the path, so a timeline whose media id is that
		    	// path still finds its file through oldIdMap.
		    	if(Utils.isEmpty(oldId)) oldId = filePath;
		    	oldIdMap.put(oldId, entity);
		    	filePathMap.put(filePath, entity);
		    }
		}
		
		IndexSearcher searcher  = acquireSearcher();
		try {
			Query query = new MatchAllDocsQuery();
		    TopDocs hits = searcher.search(query, 1000000);
		    int total = hits.scoreDocs.length;
			monitor.beginTask("타임라인 정비 및 최적화중..", total);
			logger.info("Total timeline 개수 : " + total);
			int i = 0;
			// Cancelling breaks out of the loop, but the commit after it still saves the rewrites
			// made so far.
			for(ScoreDoc scoreDoc: hits.scoreDocs) {
				i++;
				if(monitor.isCanceled()) break;
				Document doc = searcher.doc(scoreDoc.doc);
				TimelineEntity timeline = EntityMapper.toTimelineEntity(doc);
				String docId = timeline.getDocId();
				String taskName = "[" + i + "/" + total + "]" + docId;
				monitor.setTaskName(taskName);

				// A timeline without a docId is deleted at once and not examined further.
				if(Utils.isEmpty(docId)) {
					monitor.setTaskName("타임라인 삭제(ID값 오류 - 값없음).." + ":" + taskName);

					deleteIndex(docId);
					logger.info("타임라인 삭제(ID값 오류 - 값없음)..:" + taskName);
					continue;
				}
				
				String mediaId = timeline.getMediaId();
				String filePath = timeline.getFilePath();
				
				// old format 처리
				if(!FileIDHelper.isAMHash(mediaId)) {
					// ID 중 BrameTix 형식이 아닌 경우 old id도 있는지 확인 (추적)
					MovieFileEntity mFile = oldIdMap.get(mediaId);
					if(mFile == null) {
						// OldId가 없는 경우 filePath로 다시 추적한다.
						mFile = filePathMap.get(filePath);
					}
					// With a match whose doc id differs, the old document is removed and the
					// timeline is re-added under the new id and current path, both uncommitted
					// until the final commit. Example: mediaId "/v/a.mp4" with no old id on disk
					// matches via oldIdMap and takes that file's docId.
					if(mFile != null) {
						String newId = mFile.getDocId();
						if(!mediaId.equals(newId)) {
							deleteIndex(docId, false);
							
							timeline.setFilePath(mFile.getFilePath());
							timeline.setMediaId(newId);
							updateIndex(timeline, false);
							System.out.println("새로운 타임라인 체계로 변경 - " + mFile.getFilePath());
						}
					}
				}
				else {
					// A hash-format id with no matching movie file is only logged; the timeline
					// stays in the index.
					MovieFileEntity mFile = newIdMap.get(mediaId);
					if(mFile == null) {
						logger.info("삭제 대상 : " + docId);
					} 
				}
				monitor.worked(1);
			}
		    commit();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			release(searcher);
		}
	}
	
	/**
	 * Writes a backup of User timelines (without images) only when
	 * AMTimelineIndexRepair.isNeedBackup accepts the list; a write failure is logged, not thrown.
	 */
	public void backupIfNeed() {
		List<TimelineEntity> list = getUserTimelineExceptImageList();
		if(AMTimelineIndexRepair.isNeedBackup(list)) {
			try {
				AMTimelineIndexRepair.backup(list);
				logger.debug("타임라인의 백업 파일이 성공적으로 생성되었습니다.");
			} catch (IOException e) {
				e.printStackTrace();
				logger.error("타임라인의 백업 파일 생성에 실패하였습니다.", e);
			}
		}
	}
	
	public static void main(String[] args) {
	}
	
}
