/*
 * Builds and queries an image-similarity index of video files and groups files whose frames look
 * alike. imageIndexing first cleans the index and syncs it with the database. It then extracts one
 * frame per not-yet-indexed file on four worker threads and writes it to the index through the
 * shared LireIndexWriter. Each findAllDuplicates variant runs imageIndexing first and then groups
 * matching index documents. convertResult maps those groups back to database rows. Every operation
 * gets the writer with getInstance and closes it in its own finally block or try-with-resources.
 */
package com.brametix.indexer.service;

import com.brametix.dbs.AMDB;
import com.brametix.entity.MovieFileEntity;
import com.brametix.indexer.entity.DuplicateEntity;
import com.brametix.indexer.entity.LireEntity;
import com.brametix.indexer.helper.EntityMapper;
import com.brametix.indexer.helper.IndexDBHelper;
import com.brametix.indexer.helper.LireIndexHelper;
import com.brametix.indexer.lire.LireIndexSearcher;
import com.brametix.indexer.lire.LireIndexWriter;
import com.brametix.indexer.type.AMLireExtractor;
import com.brametix.javacv.entity.TimelineEntity;
import com.brametix.javacv.operator.ImageExtractor;
import com.brametix.model.persist.FileIDHelper;
import com.brametix.model.type.ImageViewType;
import com.brametix.util.ImageUtil;
import com.brametix.util.Utils;
import com.brametix.util.thread.ThreadUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.ibatis.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LireService {
	private static final Logger logger = LoggerFactory.getLogger(LireService.class);

	/**
	 * Frame size passed to ImageExtractor.getTimelineImage by both the bulk indexing tasks and the
	 * on-demand extraction in findAllDuplicates; the fields are public and non-final, so a change
	 * applies to every later extraction.
	 */
	public static int IMAGE_WIDTH = 400;
	public static int IMAGE_HEIGHT = 300;

	/**
	 * Created lazily on the first getInstance call and returned unchanged afterwards.
	 */
	private static LireService INSTANCE;

	private LireService() {
	}

	public static LireService getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new LireService();
		}

		return INSTANCE;
	}

	/**
	 * Exceptions are printed, not thrown, so callers cannot tell whether the writer actually
	 * closed.
	 */
	public void close() {
		try {
			LireIndexWriter.getInstance().close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If clear throws, the catch skips close, so the writer stays open.
	 */
	public void clear() {
		try {
			LireIndexWriter.getInstance().clear();
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each target file, looks up its index document, indexing a fresh frame if there is none,
	 * then searches for frames at or above the score threshold. The monitor must not be null here:
	 * imageIndexing swaps in a NullProgressMonitor only for its own local copy, and this method
	 * then calls the parameter directly.
	 */
	public List<DuplicateEntity> findAllDuplicates(IProgressMonitor monitor, double score,
			List<MovieFileEntity> findTargetList) {

		imageIndexing(monitor);

		Map<Integer, List<LireEntity>> hashMap = new HashMap<>();
		monitor.beginTask("중복 의심 파일 검사중..", findTargetList.size());

		LireIndexSearcher searcher = null;
		LireIndexWriter indexWriter = null;

		try {

			searcher = LireIndexSearcher.create(AMLireExtractor.ColorLayout);
			indexWriter = LireIndexWriter.getInstance();

			for (MovieFileEntity movieEntity : findTargetList) {

				if (monitor.isCanceled()) {
					break;
				}

				monitor.worked(1);

				// A null mapping means the file yields no index entity, so the file is skipped
				// without searching.
				LireEntity ownEntity = EntityMapper.toLireEntity(movieEntity, ImageViewType.Thumbnail);
				if (ownEntity == null) {
					continue;
				}

				List<Document> searchResult = searcher.searchTerm("ImageIdentifier", ownEntity.getDocId());

				if (searchResult.size() < 1) {
					TimelineEntity imgEntity = ImageExtractor.getTimelineImage(movieEntity.getFilePath(),
							movieEntity.getMediaType(), IMAGE_WIDTH, IMAGE_HEIGHT);

					if (imgEntity == null) {
						logger.error("Lire image generate error : " + ownEntity.getFilePath());
						continue;
					}

					ownEntity.setImageData(imgEntity.getImageData());
					ownEntity.setTime(imgEntity.getTimeMs());

					indexWriter.updateIndex(ownEntity);

				} else {
					// The stored document replaces the mapped entity, so the comparison uses the
					// image data already in the index.
					ownEntity = EntityMapper.toLireEntity(searchResult.get(0));
				}

				monitor.setTaskName("분석중 : " + ownEntity.getFilePath());

				if (ownEntity.getImageData() == null) {
					logger.error("image is null : " + ownEntity.getFilePath());
					continue;
				}

				BufferedImage bufferImage = ImageUtil.toBufferedImage(ownEntity.getImageData());
				List<LireEntity> dupResult = searcher.search(ownEntity.getMediaType(), bufferImage, score);

				List<LireEntity> dupList = new ArrayList<>();

				for (var entity : dupResult) {

					// The search can return the file's own document, which is dropped by docId so
					// a file never counts as its own duplicate.
					if (ownEntity.getDocId().equals(entity.getDocId())) {
						continue;
					}

					dupList.add(entity);
				}

				// A group forms only when at least one other file matches; the file itself goes
				// last. Example: A matching B and C gives [B, C, A].
				if (dupList.isEmpty() == false) {
					dupList.add(ownEntity);
					// Keys run 0, 1, 2... in insertion order. A group with a file already in an
					// earlier group is dropped, so each file is in one group.
					if (LireIndexHelper.isNewGroup(hashMap.values(), dupList)) {
						hashMap.put(hashMap.size(), dupList);
					}
				}
			}

			// Reached only on normal completion; after an exception the monitor is left open.
			monitor.done();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			// The commit makes frames added during the loop persistent; convertResult then gets
			// the writer again with getInstance.
			if (searcher != null) {
				searcher.close();
			}

			if (indexWriter != null) {
				try {
					indexWriter.commit();
					indexWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		// Runs even after an exception, so the groups collected before the failure are still
		// returned.
		return convertResult(hashMap);
	}

	public List<DuplicateEntity> findAllDuplicates(IProgressMonitor monitor) {

		imageIndexing(monitor);

		List<DuplicateEntity> resultList = new ArrayList<>();

		// Try-with-resources closes the searcher; the searcher's own findAllDuplicates does the
		// grouping.
		try (LireIndexSearcher searcher = LireIndexSearcher.create(AMLireExtractor.ColorLayout)) {
			Map<Integer, List<LireEntity>> mapResult = searcher.findAllDuplicates();
			resultList = convertResult(mapResult);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultList;
	}

	/**
	 * Resolves each docId to a database row, using the fileUUID column for UUIDs and the filePath
	 * column otherwise. Groups with fewer than two resolved files are dropped, and the kept groups
	 * get seq numbers from 1 in map iteration order. Example: groups [A, B], [C, missing] and [D,
	 * E] become seq 1 and seq 2.
	 */
	private List<DuplicateEntity> convertResult(Map<Integer, List<LireEntity>> mapResult) {

		List<DuplicateEntity> retList = new ArrayList<>();
		LireIndexWriter indexWriter = null;

		try {

			indexWriter = LireIndexWriter.getInstance();

			int i = 1;

			for (Map.Entry<Integer, List<LireEntity>> entry : mapResult.entrySet()) {

				List<LireEntity> dupList = entry.getValue();

				DuplicateEntity dupEntity = new DuplicateEntity();

				for (var iEntity : dupList) {

					MovieFileEntity mEntity = null;
					String docId = iEntity.getDocId();

					if (FileIDHelper.isUUID(docId)) {
						mEntity = AMDB.getMovieFileDB().getMovieFileByColumn("fileUUID", docId);
					} else {
						mEntity = AMDB.getMovieFileDB().getMovieFileByColumn("filePath", docId);
					}

					if (mEntity == null || Utils.isNotEmpty(mEntity.getFilePath()) == false) {

						logger.debug("MovieFile null : " + docId);

						// 없는 파일은 삭제
						if (FileIDHelper.isUUID(docId) == false) {
							indexWriter.deleteIndex(docId);
							logger.debug(
									"delete image index (MovieFile null) : " + docId + "," + iEntity.getFilePath());
						}

					} else {

						dupEntity.addDuplicateFile(mEntity);
					}

				}

				// After unresolved files are removed, a group left with one file no longer shows a
				// duplicate.
				if (!dupEntity.isEmpty() && dupEntity.size() > 1) {

					dupEntity.setSeq(i++);
					retList.add(dupEntity);
				}

			}

			return retList;

		} catch (Exception e) {
			// On an exception, the groups built so far are returned by the final return.
			e.printStackTrace();

		} finally {
			if (indexWriter != null) {
				indexWriter.close();
			}
		}

		return retList;
	}

	/**
	 * The 100 units are split 20/20/60 across index cleanup, database sync and frame extraction.
	 */
	public void imageIndexing(IProgressMonitor monitor) {

		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

		try {

			SubMonitor child1 = subMonitor.split(20);
			LireIndexHelper.notExistIndexClean(child1);

			SubMonitor child2 = subMonitor.split(20);
			LireIndexHelper.syncAndDbFileCheck(child2);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Split outside the try, so extraction still runs when cleanup or sync throws.
		SubMonitor child3 = subMonitor.split(60);

		_imageIndexing(child3);
	}

	public List<DuplicateEntity> findAllDuplicates(IProgressMonitor monitor, double score) {

		imageIndexing(monitor);

		List<DuplicateEntity> resultList = new ArrayList<>();

		try (LireIndexSearcher searcher = LireIndexSearcher.create(AMLireExtractor.ColorLayout)) {
			Map<Integer, List<LireEntity>> mapResult = searcher.findAllDuplicates(monitor, score);
			resultList = convertResult(mapResult);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultList;
	}

	/**
	 * Files missing on disk are skipped before submission. Each task extracts a frame, updates the
	 * index and sets the file's database status to 1. A task returns its entity even when
	 * extraction fails, so the collecting loop counts every submitted task.
	 */
	private void _imageIndexing(SubMonitor monitor) {

		ExecutorService executorService = ThreadUtil.createThreadExecutor(4);

		CompletionService<LireEntity> completeService = new ExecutorCompletionService<>(executorService);
		List<Future<LireEntity>> futures = new ArrayList<>();
		LireIndexWriter indexWriter = null;

		try {

			indexWriter = LireIndexWriter.getInstance();
			final LireIndexWriter iw = indexWriter;

			List<LireEntity> notIndexedList = IndexDBHelper.getNotLireIndexedFileList();
			logger.debug("imageIndexing - required index total count  : " + notIndexedList.size());

			for (var entity : notIndexedList) {

				var file = new File(entity.getFilePath());

				if (file.exists() == false) {
					continue;
				}

				futures.add(completeService.submit(() -> {

					TimelineEntity imgEntity = ImageExtractor.getTimelineImage(entity.getFilePath(),
							entity.getMediaType(), IMAGE_WIDTH, IMAGE_HEIGHT);

					if (imgEntity == null) {
						logger.error("Lire image extract error : " + entity.getFilePath());
					} else {
						entity.setImageData(imgEntity.getImageData());
						entity.setTime(imgEntity.getTimeMs());

						if (iw != null) {
							iw.updateIndex(entity, false);

							// db에도 기록
							IndexDBHelper.updateLireIndexStatus(entity.getFilePath(), 1);
						}
					}

					return entity;
				}));

			}

			// Counts only submitted tasks, so progress covers existing files only.
			int total = futures.size();
			monitor.setWorkRemaining(total);
			monitor.setTaskName("영상 색인화 작업중..");

			for (int i = 0; i < total; i++) {

				// shutdownNow interrupts running tasks; the finally block still commits whatever
				// was indexed before the cancel.
				if (monitor.isCanceled()) {
					executorService.shutdownNow();
					break;
				}

				try {
					// take yields tasks in completion order, not submission order, so the file
					// name shown can jump around.
					LireEntity tEntity = completeService.take().get();

					monitor.setTaskName((i + 1) + "/" + total + " - " + tEntity.getFilePath());

				} catch (InterruptedException e) {

					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}

				// Progress advances even when a task failed, keeping the loop aligned with total.
				monitor.worked(1);
			}

			logger.debug("lire index complte : " + total);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (indexWriter != null) {
				try {
					// A single commit after all tasks makes the per-task updateIndex calls
					// persistent; close runs even if the commit throws.
					indexWriter.commit();
				} catch (IOException e) {
					e.printStackTrace();
				}
				indexWriter.close();
			}

			executorService.shutdown();
			monitor.done();
		}
	}

	public LireEntity getLireEntity(String docId) {
		LireIndexSearcher searcher = null;
		try {
			searcher = LireIndexSearcher.create(AMLireExtractor.ColorLayout);
			// Returns whatever the searcher finds for docId; any exception is printed and null is
			// returned.
			return searcher.getImageIndexEntity(docId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (searcher != null) {
				searcher.close();
			}
		}

		return null;
	}

	public long delete(String docId) {

		try {

			try (LireIndexWriter indexWriter = LireIndexWriter.getInstance()) {
				// Returns the count from deleteIndex, or -1 when any exception occurs; the writer
				// is closed before returning.
				return indexWriter.deleteIndex(docId);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	public List<LireEntity> similarImageSearch(AMLireExtractor type, String mediaType, byte[] img) {

		LireIndexSearcher searcher = null;
		List<LireEntity> docList = new ArrayList<>();
		try {

			// Only IOException is caught, giving an empty list; other exceptions propagate after
			// the searcher is closed.
			searcher = LireIndexSearcher.create(type);

			docList = searcher.search(mediaType, img);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (searcher != null) {
				searcher.close();
			}
		}

		return docList;
	}

	// test
	public void searchTest() throws IOException {

		// Prints every indexed entity and compares the number of hits with the reader's live
		// document count.
		LireIndexSearcher searcher = LireIndexSearcher.create(AMLireExtractor.ColorLayout);

		try {
			Query query = new MatchAllDocsQuery();

			// Hits are capped at 1,000,000, so docsNum is below numDocs only when the index holds
			// more documents than that.
			TopDocs hits = searcher.getIndexSearcher().search(query, 1000000);

			int docsNum = hits.scoreDocs.length;
			int numDocs = searcher.getIndexReader().numDocs();

			for (ScoreDoc scoreDoc : hits.scoreDocs) {
				Document doc = searcher.getIndexSearcher().doc(scoreDoc.doc);
				LireEntity entity = EntityMapper.toLireEntity(doc);
				System.out.println(entity.toString());
			}

			System.out.println("docNum : " + docsNum + " , numDocs : " + numDocs);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			searcher.close();
		}
	}

	public static void main(String[] args) {
		// Only switches MyBatis logging off; nothing else runs.
		LogFactory.useNoLogging();
	}

}
