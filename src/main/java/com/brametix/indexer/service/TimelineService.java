/*
 * Reads and maintains timeline thumbnail entries in the Timeline2 Lucene index and keeps them in
 * step with movie file rows in the database. Reads open their own ARIndexSearcher and close it
 * before returning, while writes go through the writer from ARIndexWriter.getInstance, which
 * close() shuts. getMovieFile and checkTimelineEntity find entries that differ from, or lack data
 * from, their movie file and pass them to updateTimelineIndex on a cached thread pool, which
 * copies file fields in through syncTimelineInfo before writing. optimizeTimeline and
 * upgradeTimeline walk up to 1,000,000 indexed documents to delete or rewrite entries, and
 * upgradeTime runs the latter under a progress dialog.
 */
package com.brametix.indexer.service;

import com.brametix.config.AMPropService;
import com.brametix.config.PropType;
import com.brametix.dbs.AMDB;
import com.brametix.entity.MovieFileEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.helper.EntityMapper;
import com.brametix.indexer.operator.ARIndexSearcher;
import com.brametix.indexer.operator.ARIndexWriter;
import com.brametix.indexer.operator.IARIndexSearcher;
import com.brametix.indexer.operator.IARIndexWriter;
import com.brametix.javacv.entity.TimelineEntity;
import com.brametix.javacv.operator.ImageExtractor;
import com.brametix.javacv.type.TimelineGenerateType;
import com.brametix.javacv.type.TimelineType;
import com.brametix.util.Utils;
import com.brametix.util.thread.ThreadUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimelineService {
	private static final Logger logger = LoggerFactory.getLogger(TimelineService.class);

	/**
	 * Thumbnail size in pixels that makeTimelineThumb passes to ImageExtractor; these fields are
	 * public and not final, so other code can change them before thumbnails are made.
	 */
	public static int THUMB_TIMELINE_WIDTH = 350;
	public static int THUMB_TIMELINE_HEIGHT = 300;
	
	/**
	 * Index field holding the timeline type, matched against "User" by getUserTimelineList.
	 */
	final static private String STR_TimelineType = "timelineType";
	
	private TimelineService() {
	}
	private static TimelineService INSTANCE;

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static TimelineService getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new TimelineService();
		}
		return INSTANCE;
	}

	/**
	 * Closes the Timeline2 writer; any failure is printed and not thrown.
	 */
	public void close() {
		try {
			ARIndexWriter.getInstance(IndexerType.Timeline2).close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
		
	/**
	 * If the search throws, the caller gets an empty list; otherwise the hits are sorted by
	 * TimelineEntity's natural order.
	 */
	public List<TimelineEntity> search(String mediaDocId) {
		List<TimelineEntity> thumbList = new ArrayList<>();
		IARIndexSearcher searcher = null;
		try {
			searcher = new ARIndexSearcher(IndexerType.Timeline2);
			thumbList = searcher.search(mediaDocId);
			Collections.sort(thumbList);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (searcher != null) {
				searcher.close();
			}
		}
		return thumbList;
	}
	
	/**
	 * Returns null when the lookup throws; the searcher is closed on both paths.
	 */
	public TimelineEntity getTimelineEntity(String docId) {
		IARIndexSearcher searcher = null;
		try {
			searcher = new ARIndexSearcher(IndexerType.Timeline2);
			return searcher.getTimelineEntity(docId);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (searcher != null) {
				searcher.close();
			}
		}
		return null;
	}
	
	/**
	 * Builds one term query for timelineType "User" and one for the given mediaType;
	 * searchBooleanQuery decides how they combine and how large a page is.
	 */
	public List<TimelineEntity> getUserTimelineList(String mediaType, int pageNo) {
		List<TimelineEntity> thumbList = new ArrayList<>();
		try (IARIndexSearcher searcher = new ARIndexSearcher(IndexerType.Timeline2)) {
			List<Query> queryList = new ArrayList<>();
			queryList.add(new TermQuery(new Term(STR_TimelineType, "User")));
			queryList.add(new TermQuery(new Term("mediaType", mediaType)));
			List<Document> docList = searcher.searchBooleanQuery(queryList, pageNo);
			for (Document doc : docList) {
				TimelineEntity entity = EntityMapper.toTimelineEntity(doc);
				thumbList.add(entity);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return thumbList;
	}
	
	/**
	 * Finds the movie file row whose fileUUID equals the entry's media id.
	 */
	public MovieFileEntity getMovieFile(TimelineEntity entity) {
		MovieFileEntity mFile = AMDB.getMovieFileDB().getMovieFileByColumn("fileUUID", entity.getMediaId());
		if (mFile != null) {
			// With freezing mode off, a row whose file is missing is deleted and the lookup
			// repeats, one row per pass, until a row that exists or null is found; with freezing
			// mode on, the missing file's row is returned as is.
			if (!mFile.isExist()) {
				boolean isFreezingMode = AMPropService.getInstance().getBoolean(PropType.Freezing_Mode);
				if (!isFreezingMode) {
					AMDB.getMovieFileDB().deleteMovieFile(mFile.getFilePath());
					logger.warn("not exist moviefile delete : " + mFile.getFilePath());
					// The caller gets the next row with this fileUUID, or null.
					return getMovieFile(entity);
				}
			}

			// A name or part number mismatch starts a background update and returns at once, so
			// the passed entity is changed by that task after this method has returned.
			if (mFile != null && 
					(!entity.getFileName().equals(mFile.getFileName()) 
							|| !entity.getPartNo().equals(mFile.getPartNo()))) {
				logger.debug("sync timeline and moviefile .. : " + mFile.getFilePath());
				ThreadUtil.createCachedThreadPool().execute(() -> {
					updateTimelineIndex(mFile, entity);
				});
			}
		}
		return mFile;
	}
		
	/**
	 * Schedules a background sync for each entry whose createDate is below 1 or whose mediaType is
	 * empty; for example, createDate 0 qualifies. The method does not wait for these tasks.
	 */
	public void checkTimelineEntity(List<TimelineEntity> timelineList) {
		try {
			ExecutorService executor = ThreadUtil.createCachedThreadPool();
			for (TimelineEntity tEntity : timelineList) {
				if (tEntity.getCreateDate() < 1 || Utils.isEmpty(tEntity.getMediaType())) {
					executor.execute( () -> {
						MovieFileEntity mFile = AMDB.getMovieFileDB().getMovieFileByColumn("fileUUID", tEntity.getMediaId());
						// An entry with no movie file row keeps its old createDate; only a matched
						// entry is stamped with the current time and rewritten.
						if (mFile != null) {
							tEntity.setCreateDate(System.currentTimeMillis());
							updateTimelineIndex(mFile, tEntity);
							logger.debug("sync timeline and moviefile : " + tEntity.toString());
						}
					});
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Copies five fields from the movie file onto the same entity object and returns it; mediaId
	 * takes the file's docId here, while getMovieFile looks rows up by fileUUID.
	 */
	public TimelineEntity syncTimelineInfo(MovieFileEntity mFile, TimelineEntity tEntity) {
		tEntity.setMediaType(mFile.getMediaType());
		tEntity.setMediaId(mFile.getDocId());
		tEntity.setFileName(mFile.getFileName());
		tEntity.setPartNo(mFile.getPartNo());
		tEntity.setMyRate(mFile.getMyRate());
		return tEntity;
	}
	
	/**
	 * Synchronized on the service, so background syncs from getMovieFile and checkTimelineEntity
	 * write one at a time.
	 */
	public synchronized void updateTimelineIndex(MovieFileEntity mFile, TimelineEntity tEntity) {
		try {
			IARIndexWriter indexWriter = ARIndexWriter.getInstance(IndexerType.Timeline2);
			tEntity = syncTimelineInfo(mFile, tEntity);
			indexWriter.updateIndex(tEntity);
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Each entry is changed in place by syncTimelineInfo, so reassigning the loop variable has no
	 * effect on the list; the whole list is then written in one updateIndex call.
	 */
	public void updateTimelineIndex(MovieFileEntity entity, List<TimelineEntity> timelineList) {
		IARIndexWriter indexWriter = null;
		try {
			indexWriter = ARIndexWriter.getInstance(IndexerType.Timeline2);
			for (TimelineEntity tEntity : timelineList) {
				tEntity = syncTimelineInfo(entity, tEntity);
			}
			indexWriter.updateIndex(timelineList);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public List<TimelineEntity> makeTimelineThumb(MovieFileEntity entity, long sec) {
		return ImageExtractor.getTimelineImage(TimelineGenerateType.TIME, entity, sec, 
				THUMB_TIMELINE_WIDTH, THUMB_TIMELINE_HEIGHT);
	}
	
	/**
	 * Returns -1 whether or not the delete succeeded.
	 */
	public long deleteIndex(TimelineEntity entity) {
		IARIndexWriter indexWriter = null;
		try {
			indexWriter = ARIndexWriter.getInstance(IndexerType.Timeline2);
			indexWriter.deleteIndex(entity.getDocId());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * If the search fails, the list stays empty and nothing is deleted; entries whose timeline
	 * type name is "User" are always kept.
	 */
	public void deleteMediaTimeline(String mediaId) {
		List<TimelineEntity> thumbList = new ArrayList<>();
		try (IARIndexSearcher searcher = new ARIndexSearcher(IndexerType.Timeline2)) {
			thumbList = searcher.search(mediaId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			IARIndexWriter indexWriter = ARIndexWriter.getInstance(IndexerType.Timeline2);
			for (TimelineEntity entity : thumbList) {
				if ("User".equals(entity.getTimelineType().getName())) {
					continue;
				}
				indexWriter.deleteIndex(entity.getDocId());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public int getTimelineTotalCount() {
		IARIndexSearcher searcher = null;
		try {
			searcher = new ARIndexSearcher(IndexerType.Timeline2);
			Query query = new MatchAllDocsQuery();
			// The count is capped at 1,000,000 hits; on failure 0 is returned.
			TopDocs hits = searcher.getIndexSearcher().search(query, 1000000);
			return hits.scoreDocs.length;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (searcher != null) {
				searcher.close();
			}
		}
		return 0;
	}
	
	public void optimizeTimeline(IProgressMonitor monitor) {
		logger.debug("DB File UUID 추출 Start..");
		// Only non-empty fileUUIDs go into the list, and each lookup on it is a linear contains
		// check.
		List<MovieFileEntity> filePathAndUUIDList = AMDB.getMovieFileDB().getAllMovieFilePathAndUUIDList();
		List<String> dbUUIDList = new ArrayList<>();
		for (MovieFileEntity entity : filePathAndUUIDList) {
			String uuid = entity.getFileUUID();
			if (Utils.isNotEmpty(uuid)) {
				dbUUIDList.add(uuid);
			} else {
				logger.debug("fileUUID empty : " + entity.getFilePath());
			}
		}
		logger.debug("DB File UUID 추출 End..");
		
		IARIndexSearcher searcher = null;
		IARIndexWriter indexWriter = null;
		try {
			searcher = new ARIndexSearcher(IndexerType.Timeline2);
			indexWriter = ARIndexWriter.getInstance(IndexerType.Timeline2);
			
			Query query = new MatchAllDocsQuery();
			TopDocs hits = searcher.getIndexSearcher().search(query, 1000000);
			int total = hits.scoreDocs.length;
			monitor.beginTask("타임라인 최적화중..", total);
			logger.debug("Total timeline index no : " + total);

			List<String> distinctList = new ArrayList<>();
			String taskName = null;
			int docCount = 0;
			for (ScoreDoc scoreDoc : hits.scoreDocs) {
				++docCount;
				// Cancelling returns at once; deletes and updates already issued stay in place,
				// and the finally block still closes the searcher.
				if (monitor.isCanceled()) {
					//canceled.. 
					return;
				}
				Document doc = searcher.getIndexSearcher().doc(scoreDoc.doc);		
				// Only the first stored docId value of each document is used.
				String[] docIdArr = doc.getValues("docId"); 
				taskName = "[" + docCount + "/" + total + "]" + docIdArr[0];
				monitor.setTaskName(taskName);
				
				String docId = docIdArr[0];
				if (Utils.isEmpty(docId)) {
					//docId 없을 때 인덱스 삭제
					monitor.setTaskName("타임라인 삭제(ID값 오류 - 값없음).." + ":" + taskName);
					indexWriter.deleteIndex(docId);
					logger.debug("타임라인 삭제(ID값 오류 - 값없음).." + ":" + taskName);
					continue;
				} 
				// The first occurrence of a docId is kept. A later occurrence of an already seen
				// docId rewrites it, which leaves one document with that docId.
				if (!distinctList.contains(docId)) {
					//중복필터 리스트에 없는것..
					distinctList.add(docId);
					// For docIds A, A, B where only A is a database fileUUID: the first A is
					// recorded and skipped, the second A is rewritten through updateIndex, and B
					// is recorded and only counted as worked.
					if (dbUUIDList.contains(docId)) {
						continue;
					}
				} else {
					//중복된값 삭제
					indexWriter.updateIndex(EntityMapper.toTimelineEntity(doc));
					taskName = "[" + docCount + "/" + total + "]" + docId;
					monitor.setTaskName("이중으로 존재하는 항목 삭제.." + ":" + taskName);
					logger.debug("이중으로 존재하는 항목 삭제 : " + docId);
				}
				monitor.worked(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (searcher != null) {
				searcher.close();
			}
		}
	}
	
	/**
	 * Runs upgradeTimeline with the dialog's progress monitor.
	 */
	public void upgradeTime() {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.setTaskName("타임라인의 인덱싱을 업그레이드 합니다..");
				upgradeTimeline(monitor);
			}
		};
		ThreadUtil.runProgressDialog(runnable, false);
	}
	
	protected void upgradeTimeline(IProgressMonitor monitor) {
		// A null monitor, as from main, is replaced so the progress calls below need no null
		// checks.
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		IARIndexWriter indexWriter = null;
		try (IARIndexSearcher searcher = new ARIndexSearcher(IndexerType.Timeline2)){
			indexWriter = ARIndexWriter.getInstance(IndexerType.Timeline2);
			Query query = new MatchAllDocsQuery();
			TopDocs hits = searcher.getIndexSearcher().search(query, 1000000);
			int docsNum = hits.scoreDocs.length;
			// The task total comes from the reader's document count, while the loop covers at most
			// 1,000,000 hits, so the two figures can differ; both are printed at the end.
			int numDocs = searcher.getIndexReader().numDocs();
			monitor.beginTask("인덱싱 업그레이드 중..", numDocs);
			for (ScoreDoc scoreDoc : hits.scoreDocs) {
				Document doc = searcher.getIndexSearcher().doc(scoreDoc.doc);
				TimelineEntity entity = EntityMapper.toTimelineEntity(doc);
				// Entries below the version marker get timeMs multiplied by 1000, for example 12
				// becomes 12000, and are stamped with the marker so a rerun does not multiply them
				// again.
				if (entity.getVersion() < 20230103) {
					entity.setTimeMs(entity.getTimeMs() * 1000);
					entity.setVersion(20230103);
					Document updateDoc = EntityMapper.toDoc(entity);
					indexWriter.updateIndex(updateDoc, false);
					System.out.println("Old update:" + entity.toString());
				}
				monitor.worked(1);
			}
			// Updates are written with false and committed once after the loop.
			indexWriter.commit();
			System.out.println("docNum : " + docsNum + " , numDocs : " + numDocs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			monitor.done();
			if (indexWriter != null) {
				try {
					// Committing again here also keeps updates issued before an exception.
					indexWriter.commit();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Runs the upgrade without a progress monitor.
	 */
	public static void main(String[] args) {
		getInstance().upgradeTimeline(null);
	}
}
