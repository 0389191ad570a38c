/*
 * Checks the actor-face vector index through the indexer that AMIndexerManager hands out, run
 * against a fresh test home with a model and one actor row in place. The four tests run in a fixed
 * order and share that one index. The first builds the index from the database, the second adds a
 * single image, the third corrupts the index files and expects indexCheck to rebuild them, and the
 * last runs the indexer's main entry point.
 */
package com.brametix.indexer.service;

import static com.brametix.indexer.service.VectorIndexerTest.BLUE;
import static com.brametix.indexer.service.VectorIndexerTest.RED;
import static com.brametix.indexer.service.VectorIndexerTest.image;
import static com.brametix.indexer.service.VectorIndexerTest.ranked;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brametix.TestHome;
import com.brametix.indexer.entity.IndexerType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Ordering matters because each test works on the index as the one before it left it; the third
 * test deletes the index files, for example.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AMVectorIndexerTest {
	static Path home;

	@BeforeAll
	static void setUp() throws Exception {
		// The whole class shares one home, so all four tests see the same index folder and
		// database.
		home = TestHome.create();
		VectorIndexerTest.modelIn(home);
		VectorIndexerTest.actors("Sample Actor");
	}

	@Test
	@Order(1)
	void indexActorFaceIndexesEveryActorWithAnImageRankedByLikeness() throws Exception {
		// The same manager call is repeated across the tests, and the assertSame below checks that
		// it returns the instance registered for IndexerType.Vector.
		AMIndexerManager.getAMVectorIndexer().indexActorFace();

		// A red query image is expected to rank Sample Actor first, then Orange, then Blue.
		ranked(AMIndexerManager.getAMVectorIndexer().searchSimilarFaces(image(RED, false), 10), "Sample Actor", "Orange", "Blue");
		assertSame(AMIndexerManager.getAMVectorIndexer(), AMIndexerManager.getInstance(IndexerType.Vector));
	}

	@Test
	@Order(2)
	void oneImageIsIndexedAndFoundFromItsFile() throws Exception {
		// The image is indexed under the name Fringe, and the same bytes are written to a file so
		// that the path-based search overload can be exercised.
		AMIndexerManager.getAMVectorIndexer().indexActorFace(image(BLUE, true), "Fringe");
		Path file = Files.write(home.resolve("query.png"), image(BLUE, true));

		ranked(AMIndexerManager.getAMVectorIndexer().searchSimilarFaces(file.toString(), 2), "Fringe", "Blue");
		// A null byte array gives an empty result instead of an exception.
		assertTrue(AMIndexerManager.getAMVectorIndexer().searchSimilarFaces((byte[]) null, 5).isEmpty());
	}

	@Test
	@Order(3)
	void indexCheckRepairsABrokenIndexFromTheDatabase() throws Exception {
		// The indexers are closed first, so none of them holds the folder while its files are
		// deleted.
		AMIndexerManager.closeAll();
		Path dir = home.resolve("index/vector");
		for (Path f : Files.newDirectoryStream(dir)) {
			Files.delete(f);
		}
		// a commit file with the codec magic and a wrong codec name
		Files.write(dir.resolve("segments_1"), new byte[] { 0x3f, (byte) 0xd7, 0x6c, 0x17, 1, 'x', 0, 0, 0, 9 });

		// The unreadable commit file makes isBroken report true, and indexCheck must then rebuild
		// the index from the database, so the search below gives the same ranking as the first
		// test.
		assertTrue(AMIndexerManager.getAMVectorIndexer().isBroken());
		AMIndexerManager.indexCheck();

		ranked(AMIndexerManager.getAMVectorIndexer().searchSimilarFaces(image(RED, false), 10), "Sample Actor", "Orange", "Blue");
	}

	@Test
	@Order(4)
	void mainSearchesWithTheImageOfAnActorFromTheDatabase() throws Exception {
		// TestHome.printed captures what main writes, so its output can be checked.
		String out = TestHome.printed(() -> AMVectorIndexer.main(new String[0]));

		assertTrue(out.contains("searchSimilarFaces:Actor - Sample Actor"), out);
		// The actor's own image has to rank itself ahead of Orange.
		assertTrue(out.indexOf("Sample Actor") < out.indexOf("Orange"), out);
	}
}
