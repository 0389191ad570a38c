/*
 * Tests LireIndexer over four short generated videos that have MovieFile rows: two identical Movie
 * files, a different Movie file, and an identical copy filed as Adult. The tests run in order on
 * the one shared singleton index. They cover indexing and syncing rows, similarity search limited
 * to a media type, duplicate grouping with and without a score threshold, and finally deletion and
 * clearing.
 */
package com.brametix.indexer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brametix.TestHome;
import com.brametix.dbs.AMDB;
import com.brametix.entity.MovieFileEntity;
import com.brametix.indexer.entity.DuplicateEntity;
import com.brametix.indexer.entity.LireEntity;
import com.brametix.indexer.entity.LireEntity.LireType;
import com.brametix.indexer.type.AMLireExtractor;
import com.brametix.util.ImageUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** a.mp4 and its copy b.mp4 are one video, c.mp4 another; d.mp4 is a copy of a with another media type. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LireIndexerTest {
	static Path home;
	/**
	 * These hold the file paths written by the setup; the tests compare search hits against them.
	 */
	static String a, b, c, d;

	@BeforeAll
	static void home() throws Exception {
		home = TestHome.create();
		// TestHome.video takes a path, a length in seconds and a seed. a and c differ only in
		// seed, so b and d, as byte copies of a, show the same frames as a.
		a = TestHome.video(home.resolve("a.mp4"), 3, 1).toString();
		b = Files.copy(Path.of(a), home.resolve("b.mp4")).toString();
		c = TestHome.video(home.resolve("c.mp4"), 3, 2).toString();
		d = Files.copy(Path.of(a), home.resolve("d.mp4")).toString();
		row(a, "uuid-a", "Movie");
		row(b, "uuid-b", "Movie");
		row(c, "uuid-c", "Movie");
		// d shares a's frames but not its media type, which lets the tests tell grouping by media
		// type apart from grouping across types.
		row(d, "uuid-d", "Adult");
	}

	static void row(String path, String uuid, String mediaType) throws Exception {
		// The file name is taken from the last element of the path.
		TestHome.sql("INSERT INTO MovieFile (filePath, fileName, mediaType, fileUUID) VALUES (?, ?, ?, ?)", path, Path.of(path).getFileName().toString(), mediaType, uuid);
	}

	static Set<String> paths(DuplicateEntity group) {
		// The group's file paths are collected into a set, so the assertions do not depend on the
		// order of the group.
		return group.getDuplicatedList().stream().map(MovieFileEntity::getFilePath).collect(Collectors.toSet());
	}

	@Test
	@Order(1)
	void indexingAddsEveryRowAndSyncDropsRowsThatAreGone() throws Exception {
		LireIndexer indexer = LireIndexer.getInstance();
		// A null monitor is accepted.
		indexer.imageIndexing(null);

		// One document is expected per MovieFile row.
		assertEquals(4, indexer.numDoc());
		LireEntity entity = indexer.getLireEntity(LireType.Compare, "uuid-a");
		assertEquals(a, entity.getFilePath());
		// The stored frame is the one taken at 1000 ms.
		assertEquals(1000, entity.getTimeMs());
		assertNotNull(ImageUtil.toBufferedImage(entity.getImageData()));

		// a row added later is indexed by the next run; a row removed takes its document with it
		Path e = TestHome.video(home.resolve("e.mp4"), 2, 3);
		// The Image media type is still indexed by the plain run.
		row(e.toString(), "uuid-e", "Image");
		indexer.imageIndexing(new NullProgressMonitor());
		assertNotNull(indexer.getLireEntity(LireType.Compare, "uuid-e"));
		TestHome.sql("DELETE FROM MovieFile WHERE filePath = ?", e.toString());
		// Once the row is deleted, the next run removes e's document and the count falls back to
		// 4.
		indexer.imageIndexing(null);
		assertNull(indexer.getLireEntity(LireType.Compare, "uuid-e"));
		assertEquals(4, indexer.numDoc());
	}

	@Test
	@Order(2)
	void similarImagesAreOfTheMediaTypeBestFirstAndAboveTheScore() throws Exception {
		LireIndexer indexer = LireIndexer.getInstance();
		byte[] frame = indexer.getLireEntity("uuid-a").getImageData();

		List<LireEntity> hits = indexer.similarImageSearch(AMLireExtractor.CEDD, "Movie", frame);
		assertEquals(3, hits.size());
		// a and b have identical frames, so their order is a tie and they are compared as a set. c
		// comes third, and d is left out because it is Adult.
		assertEquals(Set.of(a, b), Set.of(hits.get(0).getFilePath(), hits.get(1).getFilePath()));
		assertEquals(c, hits.get(2).getFilePath());
		// An identical frame scores a distance of 0.
		assertEquals(0, hits.get(0).getHitScore());

		// With the ColorLayout extractor and a threshold of 90, only the two exact copies remain.
		List<LireEntity> close = indexer.search(AMLireExtractor.ColorLayout, "Movie", ImageUtil.toBufferedImage(frame), 90);
		assertEquals(Set.of(a, b), close.stream().map(LireEntity::getFilePath).collect(Collectors.toSet()));
		assertEquals(d, indexer.similarImageSearch(AMLireExtractor.CEDD, "Adult", frame).get(0).getFilePath());
	}

	@Test
	@Order(3)
	void duplicatesGroupTheCopiesOnce() throws Exception {
		LireIndexer indexer = LireIndexer.getInstance();

		// the library's exact scan groups every copy, whatever its media type
		List<DuplicateEntity> exact = indexer.findAllDuplicates(null);
		assertEquals(1, exact.size());
		assertEquals(Set.of(a, b, d), paths(exact.get(0)));

		// With a score threshold, d drops out of the group, unlike in the exact scan above.
		List<DuplicateEntity> scored = indexer.findAllDuplicates(null, 90);
		assertEquals(1, scored.size());
		assertEquals(Set.of(a, b), paths(scored.get(0)));

		// These are the non-Image rows from the database, and they give the same single group when
		// passed in explicitly.
		List<MovieFileEntity> targets = AMDB.getMovieFileDB().getMovieFileAllExceptImage(null);
		List<DuplicateEntity> listed = indexer.findAllDuplicates(new NullProgressMonitor(), 90, targets);
		assertEquals(1, listed.size());
		assertEquals(Set.of(a, b), paths(listed.get(0)));
	}

	@Test
	@Order(4)
	void deleteClearAndClose() throws Exception {
		LireIndexer indexer = LireIndexer.getInstance();
		// Deleting by uuid removes only c's document. clear then empties the whole index before
		// close releases it.
		indexer.deleteIndex("uuid-c");
		assertNull(indexer.getLireEntity("uuid-c"));
		indexer.clear();
		assertEquals(0, indexer.numDoc());
		indexer.close();
	}
}
