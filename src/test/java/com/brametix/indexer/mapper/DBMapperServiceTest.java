/*
 * Checks that DBMapperService.mappingValue prints one "name - class" line for each column of a
 * MovieFile row's table, and prints nothing for an entity of another kind; TestHome.printed
 * captures the output of each call.
 */
package com.brametix.indexer.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brametix.TestHome;
import com.brametix.dbs.AMDB;
import com.brametix.dbs.IDBConnection;
import com.brametix.entity.MovieFileEntity;
import com.brametix.javacv.entity.TimelineEntity;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DBMapperServiceTest {

	@BeforeAll
	static void home() throws Exception {
		TestHome.create();
	}

	@Test
	void mappingValueReadsEachColumnOfTheEntitysTable() throws Exception {
		TestHome.sql("INSERT INTO MovieFile (filePath, title, fileSize) VALUES (?, ?, ?)", "/movies/a.mp4", "A", 5L);
		MovieFileEntity row = AMDB.getMovieFileDB().getMovieFileByColumn("filePath", "/movies/a.mp4");

		// TestHome.printed returns what the call printed as one string, so the assertions below
		// can count its lines and search it.
		String out = TestHome.printed(() -> DBMapperService.getInstance().mappingValue(row));

		// The expected line count comes from the table's column info, so the check follows the
		// schema: with N columns, exactly N lines must be printed.
		int columns = AMDB.getConnection(IDBConnection.DBType.AMDB).getColumnInfo("MovieFile").size();
		assertEquals(columns, out.lines().count(), out);
		assertTrue(out.contains("title - class java.lang.String"), out);
		assertTrue(out.contains("fileSize - class java.lang.Long"), out);
		// The insert gave no cover, yet its line is still expected, so columns without a value are
		// printed too.
		assertTrue(out.contains("cover - "), out);
	}

	@Test
	void entitiesOfOtherKindsAreSkipped() throws Exception {
		// A TimelineEntity is not mapped, so the captured output must be the empty string.
		assertEquals("", TestHome.printed(() -> DBMapperService.getInstance().mappingValue(new TimelineEntity())));
	}
}
