/*
 * Indexes two MovieFile rows through DBFileCrawler, builds autocomplete terms from the title field
 * of that index, and checks the suggestions for a typed prefix. A second rebuild must leave no
 * deleted index file mapped.
 */
package com.brametix.indexer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brametix.TestHome;
import com.brametix.indexer.Activator;
import com.brametix.indexer.IndexType;
import com.brametix.indexer.crawler.DBFileCrawler;
import com.brametix.indexer.crawler.FileWriterTest;
import com.brametix.model.type.MediaType;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AutocompleterTest {

	@BeforeAll
	static void home() throws Exception {
		TestHome.create();
	}

	@Test
	void reIndexedTitleWordsAreSuggestedForWhatWasTyped() throws Throwable {
		// For prefix "ot" the expected terms are lower-cased and exclude the bare word "ot" and
		// "Motor", which only contains the prefix.
		TestHome.sql("INSERT INTO MovieFile (filePath, mediaType, title) VALUES (?, 'Adult', ?)", "/m/a.mkv", "Otome story ot");
		TestHome.sql("INSERT INTO MovieFile (filePath, mediaType, title) VALUES (?, 'Adult', ?)", "/m/b.mkv", "Motor otology");
		DBFileCrawler crawler = new DBFileCrawler(true);
		crawler.indexDocs(MediaType.Adult);
		// The crawler is closed before the autocompleter reads the DBFile index.
		crawler.close();

		Autocompleter autocompleter = new Autocompleter(true);
		autocompleter.reIndex(IndexType.DBFile, "title");
		assertEquals(List.of("otome", "otology"), autocompleter.suggestTermsFor("ot"));
		// a rebuild closes the reader of the last one: none of its files stays mapped
		autocompleter.reIndex(IndexType.DBFile, "title");
		String dir = Activator.getIndexDir(IndexType.AutoComplete, true);
		// On Linux, a file that is still mapped after being deleted appears in /proc/self/maps
		// with a "(deleted)" suffix; elsewhere readAllLines throws.
		assertTrue(Files.readAllLines(Paths.get("/proc/self/maps")).stream().noneMatch(l -> l.contains(dir) && l.endsWith("(deleted)")));
		String out = TestHome.printed(() -> Autocompleter.main(new String[0]));
		assertTrue(out.contains("[otome, otology]"), out);
	}
}
