package com.brametix.dbs;

import com.brametix.entity.MovieFileEntity;
import com.brametix.entity.VideoInfoEntity;
import com.brametix.model.listener.AMModelEvent;
import com.brametix.model.type.MediaType;

import java.util.List;
import java.util.Set;

/**
 * The MovieFile table.
 */
public class MovieFileDB {
	private static final Set<String> KEY_COLUMNS = Set.of("fileUUID", "filePath");

	/** every row of the media type, images included */
	public List<MovieFileEntity> getMovieFileAll(MediaType mediaType) {
		return AMDB.query(mapper -> mapper.selectMovieFiles(mediaType.name()));
	}

	/** every row of the media type, or of all types for null, without thumb and cover */
	public List<MovieFileEntity> getMovieFileAllExceptImage(MediaType mediaType) {
		List<MovieFileEntity> list = AMDB.query(mapper -> mapper.selectMovieFiles(mediaType == null ? null : mediaType.name()));
		for (MovieFileEntity entity : list) {
			entity.setThumb(null);
			entity.setCover(null);
		}
		return list;
	}

	/** the first row whose column (fileUUID or filePath) holds the value, else null */
	public MovieFileEntity getMovieFileByColumn(String column, String value) {
		if (!KEY_COLUMNS.contains(column)) {
			throw new IllegalArgumentException("not a key column of MovieFile: " + column);
		}
		List<MovieFileEntity> list = AMDB.query(mapper -> mapper.selectMovieFilesBy(column, value));
		return list.isEmpty() ? null : list.get(0);
	}

	public MovieFileEntity getMovieFileOneFromUUID(String uuid) {
		return getMovieFileByColumn("fileUUID", uuid);
	}

	public List<MovieFileEntity> getMovieFileFromUUID(String uuid) {
		return AMDB.query(mapper -> mapper.selectMovieFilesBy("fileUUID", uuid));
	}

	/** Deletes the row and tells the listeners to drop it from the indexes. */
	public int deleteMovieFile(String filePath) {
		List<MovieFileEntity> rows = AMDB.query(mapper -> mapper.selectMovieFilesBy("filePath", filePath));
		int count = AMDB.query(mapper -> mapper.deleteMovieFile(filePath));
		for (MovieFileEntity row : rows) {
			AMDB.fireModelChanged(new AMModelEvent(AMModelEvent.EventType.DeleteToIndex, row));
		}
		return count;
	}

	public List<VideoInfoEntity> getAllMovieUUIDBasicInfo() {
		return AMDB.query(AMDBMapper::selectVideoInfos);
	}

	public List<MovieFileEntity> getAllMovieFilePathAndUUIDList() {
		return AMDB.query(AMDBMapper::selectPathsAndUUIDs);
	}
}
