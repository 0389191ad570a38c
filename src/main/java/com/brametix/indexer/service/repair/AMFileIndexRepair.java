/*
 * Rebuilds the movie-file index from scratch out of database rows. repair gathers the rows of
 * every media type and hands them to rebuild, which the master repair also calls. rebuild releases
 * the indexer's searcher, writer and directory, deletes the index folder, reopens the index, then
 * re-adds each row in a progress dialog and commits once.
 */
package com.brametix.indexer.service.repair;

import com.brametix.dbs.AMDB;
import com.brametix.entity.AMEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.indexer.service.AMIndexerManager;
import com.brametix.indexer.service.IAMIndexer;
import com.brametix.indexer.service.impl.AMIndexHelper;
import com.brametix.model.type.MediaType;
import com.brametix.util.file.FileUtil;
import com.brametix.util.thread.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rebuilds a broken AMFile index from the MovieFile table.
 */
public class AMFileIndexRepair {
	private static final Logger logger = LoggerFactory.getLogger(AMFileIndexRepair.class);

	public static void repair() {
		List<MovieFileEntity> rows = new ArrayList<>();
		for (MediaType mediaType : MediaType.values()) {
			// Rows of all media types go into one list, so a single rebuild covers every type.
			rows.addAll(AMDB.getMovieFileDB().getMovieFileAll(mediaType));
		}
		rebuild(AMIndexerManager.getAMFileIndexer(), rows);
	}

	/** Deletes the index folder, reopens the indexer and indexes the rows in a progress dialog. */
	static void rebuild(IAMIndexer indexer, List<? extends AMEntity> rows) {
		try {
			// All three are closed before the folder is deleted, since they still refer to its
			// files.
			indexer.closeSearcher();
			indexer.closeWriter();
			indexer.closeDirectory();
			FileUtil.delete(AMIndexHelper.getIndexDirPath(indexer.getIndexerType()));
			indexer.openIndex();
		} catch (Exception e) {
			logger.error(indexer.getIndexerType() + " index can't be cleared", e);
			// Any failure while clearing ends the repair here, so no rows are indexed.
			return;
		}
		ThreadUtil.runProgressDialog(monitor -> {
			monitor.beginTask(indexer.getIndexerType() + " index repair..", rows.size());
			try {
				for (AMEntity row : rows) {
					indexer.updateIndex(indexer.toDoc(row), false);
					// Each row advances the monitor by one of rows.size() units.
					monitor.worked(1);
				}
				// The single commit runs only if every row indexed. On an exception the error is
				// logged, and monitor.done still runs.
				indexer.commit();
			} catch (Exception e) {
				logger.error(indexer.getIndexerType() + " index repair failed", e);
			}
			monitor.done();
		}, false);
	}
}
