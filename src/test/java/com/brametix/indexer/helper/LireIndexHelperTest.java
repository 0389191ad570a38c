/*
 * Checks that image indexing drops both the index document and the MovieFile row of a video
 * deleted from disk. It covers the case where that document lies in a merged segment and the case
 * where it lies past the live document count.
 */
package com.brametix.indexer.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brametix.TestHome;
import com.brametix.dbs.AMDB;
import com.brametix.indexer.service.LireService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.Test;

class LireIndexHelperTest {

	static Path row(Path video) throws Exception {
		// Registers the video as a Movie row, keyed by the same path that getLireEntity looks up.
		TestHome.sql("INSERT INTO MovieFile (filePath, fileName, mediaType) VALUES (?, ?, ?)", video.toString(), video.getFileName().toString(), "Movie");
		return video;
	}

	static void assertGone(LireService service, Path video) {
		assertNull(service.getLireEntity(video.toString()), video + " in the index");
		assertNull(AMDB.getMovieFileDB().getMovieFileByColumn("filePath", video.toString()), video + " in the database");
	}

	@Test
	void filesGoneFromDiskLoseTheirDocumentAndRow() throws Exception {
		Path home = TestHome.create();
		// twelve files make the index merge ten single-document segments into one
		for (int i = 0; i < 12; i++) {
			row(TestHome.video(home.resolve("v" + i + ".mp4"), 2, i));
		}
		LireService service = LireService.getInstance();
		service.imageIndexing(null);

		// one file of the merged segment is gone: one row more than documents
		String inMerged;
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(home.resolve("index/lire")))) {
			// The first leaf holding more than one document is the merged segment; its first
			// stored path names the file to delete.
			LeafReaderContext merged = reader.leaves().stream().filter(l -> l.reader().maxDoc() > 1).findFirst().orElseThrow();
			inMerged = merged.reader().storedFields().document(0).get("filePath");
		}
		Path gone = Path.of(inMerged);
		Files.delete(gone);
		// A second run finds that file missing and removes its document and its row.
		service.imageIndexing(null);
		assertGone(service, gone);

		// the merged segment keeps the deleted document, so the newest one lies past numDocs
		Path last = row(TestHome.video(home.resolve("last.mp4"), 2, 20));
		service.imageIndexing(null);
		// Proves the newest file has a document before its file goes away.
		assertNotNull(service.getLireEntity(last.toString()));
		Files.delete(last);
		service.imageIndexing(null);
		assertGone(service, last);
	}
}
