/*
 * Checks that EntityMapper's main indexes only Adult rows, and that search prints one line per
 * hit.
 */
package com.brametix.indexer.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brametix.TestHome;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EntityMapperTest {

	@BeforeAll
	static void home() throws Exception {
		TestHome.create();
		// An empty fileUUID and a Movie row are the edge cases.
		String[][] rows = { { "/m/a.mp4", "Adult", "uuid-a" }, { "/m/b.mp4", "Adult", "" }, { "/m/c.mp4", "Movie", "uuid-c" } };
		for (String[] row : rows) {
			TestHome.sql("INSERT INTO MovieFile (filePath, mediaType, fileUUID, title) VALUES (?, ?, ?, ?)", row[0], row[1], row[2], "t");
		}
	}

	@Test
	void mainReindexesTheAdultFilesThatASearchThenPrints() throws Exception {
		String indexed = TestHome.printed(() -> EntityMapper.main(new String[0]));
		// A printed key falls back to the file path when fileUUID is empty, and the Movie row
		// never appears.
		assertTrue(indexed.startsWith("0:uuid-a | ") && indexed.contains("\n1:/m/b.mp4 | ") && !indexed.contains("uuid-c"), indexed);
		String[] found = TestHome.printed(() -> {
			EntityMapper.getInstance().search("uuid-a");
			EntityMapper.getInstance().search("/m/b.mp4");
			EntityMapper.getInstance().search("uuid-c");
		}).split("\r?\n");
		// uuid-c prints nothing, so three searches yield two lines.
		assertEquals(2, found.length);
		assertTrue(found[0].startsWith("MovieFileEntity[uuid-a, /m/a.mp4,") && found[1].startsWith("MovieFileEntity[/m/b.mp4, /m/b.mp4,"));
	}
}
