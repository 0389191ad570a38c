/*
 * Tests LireService on generated videos with MovieFile rows. It covers indexing, the status each
 * row is given, similarity search by media type, duplicate grouping, whether index files stay
 * open, and duplicates found by a chosen extractor. The rows are two identical Movie files, a
 * different Movie file, an Adult copy and a row whose file does not exist. The tests run in order
 * on the service singleton and its index under index/lire. Three rows have no UUID, so those are
 * looked up by file path.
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
import com.brametix.indexer.lire.LireIndexSearcher;
import com.brametix.indexer.type.AMLireExtractor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** a.mp4 and its copy b.mp4 are one video, c.mp4 another; d.mp4 is a copy of a with another media type; gone.mp4 is missing. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LireServiceTest {
	/**
	 * Only a and b get UUIDs. The other entries are fetched by path, as with getLireEntity(c).
	 */
	static final String UUID_A = "0f8a7dec3afa3afd8f1041bdf09fbbf3-1434170689";
	static final String UUID_B = "1f8a7dec3afa3afd8f1041bdf09fbbf3-1434170690";
	static String a, b, c, d, gone;
	static Path home;

	@BeforeAll
	static void home() throws Exception {
		home = TestHome.create();
		a = TestHome.video(home.resolve("a.mp4"), 3, 1).toString();
		b = Files.copy(Path.of(a), home.resolve("b.mp4")).toString();
		c = TestHome.video(home.resolve("c.mp4"), 3, 2).toString();
		d = Files.copy(Path.of(a), home.resolve("d.mp4")).toString();
		String sql = "INSERT INTO MovieFile (filePath, fileName, mediaType, fileUUID) VALUES (?, ?, ?, ?)";
		TestHome.sql(sql, a, "a.mp4", "Movie", UUID_A);
		TestHome.sql(sql, b, "b.mp4", "Movie", UUID_B);
		TestHome.sql(sql, c, "c.mp4", "Movie", null);
		TestHome.sql(sql, d, "d.mp4", "Adult", null);
		gone = home.resolve("gone.mp4").toString();
		// gone has a row but no file on disk, and the first indexing run is expected to drop it.
		TestHome.sql(sql, gone, "gone.mp4", "Movie", null);
	}

	static int status(String path) {
		// The row's indexStatus is read by path, and 1 is what an indexed row is expected to hold.
		return AMDB.getMovieFileDB().getMovieFileByColumn("filePath", path).getIndexStatus();
	}

	/** files of the index folder that the process still maps, that is, holds open */
	static long openFiles(Path index) throws Exception {
		// /proc/self/maps lists the files this process has mapped into memory, one per line. A
		// count of 0 means no file of the folder is mapped. The check only works on Linux.
		return Files.readAllLines(Path.of("/proc/self/maps")).stream().filter(l -> l.contains(index.toString())).count();
	}

	static Set<String> paths(DuplicateEntity group) {
		return group.getDuplicatedList().stream().map(MovieFileEntity::getFilePath).collect(Collectors.toSet());
	}

	@Test
	@Order(1)
	void indexingMarksEveryRowAndReindexesAMarkedRowWithoutDocument() throws Exception {
		LireService service = LireService.getInstance();
		// Null is accepted as the monitor.
		service.imageIndexing(null);

		for (String path : List.of(a, b, c, d)) {
			assertEquals(1, status(path), path);
		}
		assertNull(AMDB.getMovieFileDB().getMovieFileByColumn("filePath", gone), "the first run drops the row of a missing file");
		LireEntity entity = service.getLireEntity(UUID_A);
		assertEquals(a, entity.getFilePath());
		// The frame time is read through getTime here, and the test expects 300 for a.
		assertEquals(300, entity.getTime());
		assertNotNull(service.getLireEntity(c).getImageData());

		// LireIndexSearcher.main prints the document count. It is 4 because gone was never
		// indexed.
		assertEquals("4", TestHome.printed(() -> LireIndexSearcher.main(new String[0])).trim());

		// a row still marked as indexed whose document is gone is unmarked and indexed again
		service.delete(UUID_A);
		assertNull(service.getLireEntity(UUID_A));
		service.imageIndexing(new NullProgressMonitor());
		assertNotNull(service.getLireEntity(UUID_A));
		assertEquals(1, status(a));
	}

	@Test
	@Order(2)
	void similarImagesAreOfTheMediaTypeBestFirst() throws Exception {
		LireService service = LireService.getInstance();
		byte[] frame = service.getLireEntity(UUID_A).getImageData();

		List<LireEntity> hits = service.similarImageSearch(AMLireExtractor.CEDD, "Movie", frame);
		assertEquals(3, hits.size());
		assertEquals(Set.of(a, b), Set.of(hits.get(0).getFilePath(), hits.get(1).getFilePath()));
		assertEquals(c, hits.get(2).getFilePath());
		// An Adult search returns d alone, even though its frame matches a and b exactly.
		assertEquals(List.of(d), service.similarImageSearch(AMLireExtractor.CEDD, "Adult", frame).stream().map(LireEntity::getFilePath).toList());
	}

	@Test
	@Order(3)
	void duplicatesGroupTheCopiesOnce() throws Exception {
		LireService service = LireService.getInstance();

		List<DuplicateEntity> exact = service.findAllDuplicates(null);
		assertEquals(1, exact.size());
		// The exact scan groups d with a and b across media types. The scored scan below does not.
		assertEquals(Set.of(a, b, d), paths(exact.get(0)));

		List<DuplicateEntity> scored = service.findAllDuplicates(null, 90);
		assertEquals(1, scored.size());
		assertEquals(Set.of(a, b), paths(scored.get(0)));

		List<MovieFileEntity> targets = AMDB.getMovieFileDB().getMovieFileAllExceptImage(null);
		// A non-null monitor and an explicit target list give the same result as the scored scan.
		List<DuplicateEntity> listed = service.findAllDuplicates(new NullProgressMonitor(), 90, targets);
		assertEquals(1, listed.size());
		assertEquals(Set.of(a, b), paths(listed.get(0)));
	}

	@Test
	@Order(4)
	void duplicateSearchesLeaveNoIndexFileOpen() throws Exception {
		LireService service = LireService.getInstance();
		// Each kind of duplicate search has to release its index files when it returns.
		service.findAllDuplicates(null);
		assertEquals(0, openFiles(home.resolve("index/lire")));
		service.findAllDuplicates(null, 90);
		assertEquals(0, openFiles(home.resolve("index/lire")));
	}

	@Test
	@Order(5)
	void duplicatesOfASearcherUseItsExtractor() throws Exception {
		// c's frame is near a's by its edges (about 90), far by its colour layout
		try (LireIndexSearcher searcher = LireIndexSearcher.create(AMLireExtractor.EdgeHistogram)) {
			Map<Integer, List<LireEntity>> groups = searcher.findAllDuplicates(null, 80);
			assertEquals(Set.of(a, b, c), groups.get(1).stream().map(LireEntity::getFilePath).collect(Collectors.toSet()));
		}
	}

	@Test
	@Order(6)
	void clearAndClose() throws Exception {
		LireService service = LireService.getInstance();
		// After clear, even a path lookup finds nothing.
		service.clear();
		assertNull(service.getLireEntity(c));
		service.close();
	}
}
