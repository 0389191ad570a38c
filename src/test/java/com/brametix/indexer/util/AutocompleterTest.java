package com.brametix.indexer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brametix.TestHome;
import com.brametix.indexer.IndexType;
import com.brametix.indexer.crawler.DBFileCrawler;
import com.brametix.indexer.crawler.FileWriterTest;
import com.brametix.model.type.MediaType;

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
		TestHome.sql("INSERT INTO MovieFile (filePath, mediaType, title) VALUES (?, 'Adult', ?)", "/m/a.mkv", "Otome story ot");
		TestHome.sql("INSERT INTO MovieFile (filePath, mediaType, title) VALUES (?, 'Adult', ?)", "/m/b.mkv", "Motor otology");
		DBFileCrawler crawler = new DBFileCrawler(true);
		crawler.indexDocs(MediaType.Adult);
		crawler.close();

		Autocompleter autocompleter = new Autocompleter(true);
		autocompleter.reIndex(IndexType.DBFile, "title");
		assertEquals(List.of("otome", "otology"), autocompleter.suggestTermsFor("ot"));
		String out = TestHome.printed(() -> Autocompleter.main(new String[0]));
		assertTrue(out.contains("[otome, otology]"), out);
	}
}
