/*
 * Checks that the database crawler turns MovieFile rows into Lucene documents, and that its main
 * removes documents whose file is missing from disk. One temporary home and its rows are set up
 * once. The tests run by @Order, and the second reads the index the first built, so neither can
 * run alone or reordered.
 */
package com.brametix.indexer.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brametix.TestHome;
import com.brametix.dbs.AMDB;
import com.brametix.entity.MovieFileEntity;
import com.brametix.indexer.Activator;
import com.brametix.indexer.IndexType;
import com.brametix.indexer.search.IndexSearchManager;
import com.brametix.indexer.search.SearchTool;
import com.brametix.model.type.MediaType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DBFileCrawlerTest {
	/**
	 * A path that is never created, so its row points at a file missing from disk.
	 */
	static final String GONE = "F:\\[Adu_Jap]\\Temp\\[Yama To Sora] SORA-071 (2015-07-07) Test Performer.mkv";
	static String a, m;

	@BeforeAll
	static void rows() throws Exception {
		Path home = TestHome.create();
		a = Files.write(home.resolve("a.mkv"), new byte[2048]).toString();
		m = Files.write(home.resolve("m.mkv"), new byte[10]).toString();
		String insert = "INSERT INTO MovieFile (filePath, mediaType, title, partNo, entName, category, maker, releasedDate, coverUrl, \"desc\", fileDate, fileSize) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
		TestHome.sql(insert, a, "Adult", "Otome story", "ABC-001", "~Kim~Lee~", "~Drama~Idol~", "Studio", "2015-07-07", "http://c/a.jpg", "first", "20150707100000", 2048);
		TestHome.sql(insert, GONE, "Adult", "Otoko", "SORA-071", null, null, null, null, null, null, null, 5);
		TestHome.sql(insert, m, "Movie", "Motor ot", "", "", "", "", "", "", "", "", 10);
		// Music and Image rows: the expected key set shows that neither gets a document.
		TestHome.sql(insert, home.resolve("c.mp3").toString(), "Music", "Song", "", "", "", "", "", "", "", "", 1);
		TestHome.sql(insert, home.resolve("d.jpg").toString(), "Image", "Pic", "", "", "", "", "", "", "", "", 1);
	}

	static Map<String, Document> index() throws Exception {
		Map<String, Document> docs = new HashMap<>();
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(Activator.getIndexDir(IndexType.DBFile, true))))) {
			// A null live-docs set means nothing was deleted. Otherwise deleted slots are skipped,
			// so pruned or replaced documents do not count.
			Bits live = MultiBits.getLiveDocs(reader);
			for (int i = 0; i < reader.maxDoc(); i++)
				if (live == null || live.get(i))
					docs.put(reader.document(i).get("path"), reader.document(i));
		}
		return docs;
	}

	@Test
	@Order(1)
	void adultAndMovieRowsBecomeOneDocumentEachInTheTestIndex() throws Exception {
		// Indexes every media type, then writes row a again with a new title. Finding a single
		// live document for a, titled "Otome again", shows that the rewrite replaced the first
		// one.
		DBFileCrawler crawler = new DBFileCrawler(true);
		for (MediaType type : MediaType.values())
			crawler.indexDocs(type);
		MovieFileEntity row = AMDB.getMovieFileDB().getMovieFileByColumn("filePath", a);
		row.setTitle("Otome again");
		crawler.indexDoc(row);
		crawler.close();

		Map<String, Document> docs = index();
		// GONE is indexed even though its file is absent, so indexing does not check the disk.
		assertEquals(Set.of(a, m, GONE), docs.keySet());
		Document doc = docs.get(a);
		// Traced from row a: entName ~Kim~Lee~ becomes Kim,Lee, desc lands in comments, fileDate
		// in modified, and 2048 bytes show as 2.0 KB.
		assertEquals("a.mkv|Otome again|ABC-001|Adult|Kim,Lee|Drama,Idol|Studio|2015-07-07|http://c/a.jpg|first|20150707100000|2.0 KB",
				String.join("|", doc.get("fileName"), doc.get("title"), doc.get("partNo"), doc.get("mediaType"), doc.get("entName"),
						doc.get("category"), doc.get("maker"), doc.get("releasedDate"), doc.get("coverUrl"), doc.get("comments"),
						doc.get("modified"), doc.get("fileSize")));
		IndexWriterManager manager = new IndexWriterManager(IndexType.DBFile, false, true);
		assertTrue(manager.isAlreadyIndexed(m));
		// A path that merely starts with m's path is not reported as indexed, so the check
		// compares whole paths.
		assertFalse(manager.isAlreadyIndexed(m + ".x"));
		manager.close();
	}

	@Test
	@Order(2)
	void mainFindsTheMissingFileAndPrunesItFromTheSameIndex() throws Throwable {
		String out = TestHome.printed(() -> DBFileCrawler.main(new String[0]));
		// main prints its single hit, GONE, and deletes that document from the same index.
		assertTrue(out.contains("1 total matching documents") && out.contains(GONE), out);
		assertEquals(Set.of(a, m), index().keySet());
		IndexWriterManager manager = new IndexWriterManager(IndexType.DBFile, false, true);
		// A writer can open again, so main let go of the index lock.
		assertNotNull(manager.getIndexWriter());
		manager.close();

		// Closing the cached searchers makes SearchTool open one that sees the pruned index. The
		// lowercase query still finds Kim,Lee.
		IndexSearchManager.closeAll();
		out = TestHome.printed(() -> new SearchTool(IndexType.DBFile, true).search("entName", "kim"));
		assertTrue(out.contains("1 total matching documents") && out.contains(a) && out.contains("entName=Kim,Lee, category=Drama,Idol"), out);
	}
}
