/*
 * Checks face-vector indexing and similarity search against a fresh home holding a copied ONNX
 * model and four Actor rows. The tests run in @Order sequence and share the one VectorIndexer
 * instance and its index, so each depends on the state left by the ones before it: test 2 adds
 * "Fringe" to the index built by test 1, test 4 rebuilds from the database, and test 6 inserts a
 * broken row last so that no earlier test reads it. The generated PNGs differ only in background
 * colour and fringe, which fixes the ranking each assertion expects.
 */
package com.brametix.indexer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brametix.TestHome;
import com.brametix.indexer.entity.VectorEntity;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class VectorIndexerTest {
	/**
	 * ORANGE lies between RED and BLUE in colour, so a red query is expected to rank the red,
	 * orange and blue actors in that order.
	 */
	static final Color RED = new Color(200, 30, 30), ORANGE = new Color(220, 130, 20), BLUE = new Color(30, 40, 200);
	static Path home;

	/** Copies the stand-in model to where DNNModelHelper looks for it. */
	public static void modelIn(Path home) throws Exception {
		Files.createDirectories(home.resolve("models"));
		// Files.copy throws FileAlreadyExistsException if the target exists, so this runs once per
		// home.
		Files.copy(Paths.get("stubs/models/arcface.onnx"), home.resolve("models/arcface.onnx"));
	}

	/** A PNG of a face-like oval on the given background, optionally with a dark fringe. */
	public static byte[] image(Color background, boolean fringe) throws Exception {
		// The oval spans x 25 to 75 and y 25 to 100, and the fringe covers x 25 to 75 and y 20 to
		// 40, overlapping the top of the oval.
		BufferedImage img = new BufferedImage(100, 130, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, 100, 130);
		g.setColor(new Color(230, 190, 160));
		g.fillOval(25, 25, 50, 75);
		if (fringe) {
			g.setColor(Color.DARK_GRAY);
			g.fillRect(25, 20, 50, 20);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Actor rows: three with images, one without. */
	static void actors(String first) throws Exception {
		TestHome.sql("INSERT INTO Actor (entName, entImage) VALUES (?, ?)", first, image(RED, false));
		TestHome.sql("INSERT INTO Actor (entName, entImage) VALUES (?, ?)", "Orange", image(ORANGE, false));
		TestHome.sql("INSERT INTO Actor (entName, entImage) VALUES (?, ?)", "Blue", image(BLUE, false));
		// This row has no image, and test 1 expects exactly three hits, so indexing must skip it.
		TestHome.sql("INSERT INTO Actor (entName) VALUES (?)", "No Image");
	}

	static List<String> names(List<VectorEntity> found) {
		return found.stream().map(VectorEntity::getDocId).collect(Collectors.toList());
	}

	/** Names ranked, the given one first, scores falling, all of type Actor. */
	static void ranked(List<VectorEntity> found, String... names) {
		assertEquals(List.of(names), names(found));
		for (int i = 0; i < found.size(); i++) {
			assertEquals("Actor", found.get(i).getType());
			// Scores must fall strictly, so two equal scores fail the test.
			assertTrue(i == 0 || found.get(i - 1).getScore() > found.get(i).getScore(), found.toString());
		}
	}

	@BeforeAll
	static void setUp() throws Exception {
		home = TestHome.create();
		modelIn(home);
		actors("Test Actor");
	}

	@Test
	@Order(1)
	void indexActorFaceIndexesEveryActorWithAnImageRankedByLikeness() throws Exception {
		VectorIndexer.getInstance().indexActorFace();

		ranked(VectorIndexer.getInstance().searchSimilarFaces(image(RED, false), 10), "Test Actor", "Orange", "Blue");
	}

	@Test
	@Order(2)
	void oneImageIsIndexedAndFoundFromItsFile() throws Exception {
		// The same bytes are written to a file so that the path overload of searchSimilarFaces is
		// exercised; with a limit of 2 the fringe-less red actor comes second.
		VectorIndexer.getInstance().indexActorFace(image(RED, true), "Fringe");
		Path file = Files.write(home.resolve("query.png"), image(RED, true));

		ranked(VectorIndexer.getInstance().searchSimilarFaces(file.toString(), 2), "Fringe", "Test Actor");
	}

	@Test
	@Order(3)
	void noImageGivesAnEmptyList() {
		// A null image and a path to a file that does not exist must both give an empty list, not
		// an exception.
		assertTrue(VectorIndexer.getInstance().searchSimilarFaces((byte[]) null, 5).isEmpty());
		assertTrue(VectorIndexer.getInstance().searchSimilarFaces(home.resolve("missing.png").toString(), 5).isEmpty());
	}

	@Test
	@Order(4)
	void rebuildIndexesTheActorsOfTheDatabaseAgain() throws Exception {
		VectorIndexer.getInstance().rebuild();

		// Exactly three hits means the rebuild drops "Fringe", which was only in the index and
		// never in the Actor table.
		ranked(VectorIndexer.getInstance().searchSimilarFaces(image(RED, true), 10), "Test Actor", "Orange", "Blue");
	}

	@Test
	@Order(5)
	void mainSearchesWithTheImageOfAnActorFromTheDatabase() throws Exception {
		String out = TestHome.printed(() -> VectorIndexer.main(new String[0]));

		assertTrue(out.contains("searchSimilarFaces:Actor - Test Actor"), out);
		// Test Actor must appear before Orange in the printed results.
		assertTrue(out.indexOf("Test Actor") < out.indexOf("Orange"), out);
	}

	@Test
	@Order(6)
	void anActorImageThatCannotBeReadStopsIndexingWithItsError() throws Exception {
		// Three bytes are not a readable image, and indexing must throw rather than skip the row;
		// the row stays in the table, so this test runs last.
		TestHome.sql("INSERT INTO Actor (entName, entImage) VALUES (?, ?)", "Unreadable", new byte[] { 1, 2, 3 });

		assertThrows(Exception.class, () -> VectorIndexer.getInstance().indexActorFace());
	}
}
