package com.brametix.indexer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.brametix.TestHome;
import com.brametix.dbs.AMDB;
import com.brametix.entity.MovieFileEntity;
import com.brametix.model.listener.AMModelEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AMDBIndexerTest {

	@BeforeAll
	static void home() throws Exception {
		TestHome.create();
	}

	@Test
	void insertEventIndexesTheRowThatIsFoundAgain() throws Exception {
		TestHome.sql("INSERT INTO MovieFile (filePath, fileName, mediaType, fileUUID, title, entName) VALUES (?, ?, ?, ?, ?, ?)",
				"/movies/a.mp4", "a.mp4", "Adult", "0f8a7dec3afa3afd8f1041bdf09fbbf3-1434170689", "A title", "~Kim~Lee~");
		MovieFileEntity row = AMDB.getMovieFileDB().getMovieFileByColumn("filePath", "/movies/a.mp4");
		AMDBIndexer indexer = AMDBIndexer.getInstance();

		AMDB.fireModelChanged(new AMModelEvent(AMModelEvent.EventType.Insert, row));

		MovieFileEntity found = indexer.searchIndexedEntity(row.getDocId());
		assertNotNull(found);
		assertEquals("A title", found.getTitle());
		assertEquals("~Kim~Lee~", found.getEntName());
		indexer.close();
	}
}
