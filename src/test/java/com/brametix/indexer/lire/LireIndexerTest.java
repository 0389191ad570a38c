/*
 * Checks the Lire cover index: main picks only Adult rows whose cover decodes as an image, and an
 * indexer can then update, add, delete and clear entries. Each change is read back with a fresh
 * reader on index/lire_cover.
 */
package com.brametix.indexer.lire;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brametix.TestHome;
import com.brametix.dbs.AMDB;
import com.brametix.entity.MovieFileEntity;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.junit.jupiter.api.Test;

class LireIndexerTest {
	/**
	 * Set by the test before indexed() reads the folder under it.
	 */
	static Path home;

	/**
	 * Draws a 64x48 picture in the given colour with a white circle and returns it as PNG bytes;
	 * type decides whether it carries alpha.
	 */
	static byte[] cover(Color color, int type) throws Exception {
		BufferedImage img = new BufferedImage(64, 48, type);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 64, 48);
		g.setColor(Color.WHITE);
		g.fillOval(10, 10, 20, 20);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static List<String> indexed() throws Exception {
		List<String> paths = new ArrayList<>();
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(home.resolve("index/lire_cover")))) {
			Bits live = MultiBits.getLiveDocs(reader);
			// Only live documents count, so deleted entries drop out. Sorting makes the list
			// independent of storage order.
			for (int i = 0; i < reader.maxDoc(); i++)
				if (live == null || live.get(i))
					paths.add(reader.document(i).get(LireIndexer.DOC_ID));
		}
		paths.sort(null);
		return paths;
	}

	@Test
	void mainIndexesAdultCoversThenEntriesAreReplacedRemovedAndCleared() throws Exception {
		home = TestHome.create();
		String insert = "INSERT INTO MovieFile (filePath, mediaType, cover) VALUES (?, ?, ?)";
		// bytes that are no image are skipped; a cover with an alpha channel is indexed
		TestHome.sql(insert, "/m/0.mkv", "Adult", "not an image".getBytes());
		TestHome.sql(insert, "/m/a.mkv", "Adult", cover(Color.RED, BufferedImage.TYPE_INT_ARGB));
		TestHome.sql(insert, "/m/b.mkv", "Adult", null);
		TestHome.sql(insert, "/m/c.mkv", "Movie", cover(Color.BLUE, BufferedImage.TYPE_INT_RGB));
		LireIndexer.main(new String[0]);
		// Traced: the bytes of 0.mkv do not decode, b has no cover and c is a Movie, which leaves
		// a alone.
		assertEquals(List.of("/m/a.mkv"), indexed());

		MovieFileEntity a = AMDB.getMovieFileDB().getMovieFileByColumn("filePath", "/m/a.mkv");
		MovieFileEntity c = AMDB.getMovieFileDB().getMovieFileByColumn("filePath", "/m/c.mkv");
		LireIndexer indexer = new LireIndexer();
		// Updating a leaves it listed only once, and addIndex takes c even though main skipped its
		// media type. Each of these checks reads the index after close.
		indexer.updateIndex(a);
		indexer.addIndex(c);
		indexer.close();
		assertEquals(List.of("/m/a.mkv", "/m/c.mkv"), indexed());

		indexer = new LireIndexer();
		indexer.deleteIndex(a);
		indexer.close();
		assertEquals(List.of("/m/c.mkv"), indexed());

		new LireIndexer().clear();
		assertEquals(List.of(), indexed());
	}
}
