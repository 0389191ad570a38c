/*
 * Exercises AMIndexService, which keeps movie files in the AMFile index and actors, categories,
 * nation groups and groups in the Master index. BeforeAll seeds two movie rows and one row of each
 * master kind. Tests poll with until after database events, since those changes may not be visible
 * at once. The ordered tests carry index state forward: test 2 relies on row b, and tests 3 and 4
 * damage the indexes that test 2 rebuilt.
 */
package com.brametix.indexer.service;

import static org.junit.jupiter.api.Assertions.*;

import com.brametix.TestHome;
import com.brametix.dbs.AMDB;
import com.brametix.entity.AMEntity;
import com.brametix.entity.CategoryEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.entity.NationGroupEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.helper.EntityMapper;
import com.brametix.indexer.operator.ARIndexSearcher;
import com.brametix.indexer.operator.ARIndexWriter;
import com.brametix.indexer.type.IndexEntityType;
import com.brametix.javacv.entity.TimelineEntity;
import com.brametix.model.listener.AMModelEvent;
import com.brametix.model.listener.AMModelEvent.EventType;
import com.brametix.model.type.MediaType;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AMIndexServiceTest {
	static Path home;
	static AMIndexService service;
	/**
	 * drama and korea hold only their key fields; searchCategory and searchNationGroupEntity fill
	 * in the rest from the index.
	 */
	static CategoryEntity drama = new CategoryEntity();
	static NationGroupEntity korea = new NationGroupEntity();

	@BeforeAll
	static void home() throws Exception {
		home = TestHome.create();
		for (String name : new String[] { "a", "b" }) {
			TestHome.sql("INSERT INTO MovieFile (filePath, fileName, mediaType, fileUUID, title) VALUES (?, ?, ?, ?, ?)",
					"/m/" + name + ".mp4", name + ".mp4", "Adult", "uuid-" + name, name + " title");
		}
		TestHome.sql("INSERT INTO Actor (entName, entNation) VALUES (?, ?)", "Kim", "KR");
		TestHome.sql("INSERT INTO CategoryNew (categoryType, categoryName, sortNo, myTag) VALUES (?, ?, ?, ?)", "Adult", "Drama", 3, 0);
		TestHome.sql("INSERT INTO NationGroup (mediaType, nationGroup, nationName) VALUES (?, ?, ?)", "Adult", "KR", "Korea");
		TestHome.sql("INSERT INTO MyGroup (groupId, groupName, sortNo) VALUES (?, ?, ?)", 7, "Best", 2);
		drama.setCategoryType("Adult");
		drama.setCategoryName("Drama");
		korea.setMediaType("Adult");
		korea.setNationGroup("KR");
		service = AMIndexService.getInstance();
	}

	/**
	 * Polls up to 100 times, 100 ms apart (about 10 s), then asserts once more, so a timeout fails
	 * with the condition's final value.
	 */
	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Opens a fresh searcher on the Master index for each lookup and closes it on return.
	 */
	static List<Document> master(String docId) throws Exception {
		try (ARIndexSearcher searcher = new ARIndexSearcher(IndexerType.Master)) {
			return searcher.searchById(docId);
		}
	}

	@Test
	@Order(1)
	void dbEventsIndexAndDeleteTheFiveEntityKinds() throws Exception {
		// Fires one Insert event per kind. Only the movie file, fired last, is waited for, and the
		// other four kinds are asserted after it.
		for (AMEntity row : List.of(AMDB.getCategoryDB().getMyGroupList().get(0),
				AMDB.getActorDB().getActorByName("Kim", null),
				AMDB.getCategoryDB().getCategoryList(MediaType.Adult, false, null).get(0),
				AMDB.getActorDB().getNationGroupList("Adult").get(0),
				AMDB.getMovieFileDB().getMovieFileOneFromUUID("uuid-a"))) {
			AMDB.fireModelChanged(new AMModelEvent(EventType.Insert, row));
		}
		until(() -> service.isExistIndexedMovieFile("uuid-a"));

		MovieFileEntity a = service.searchMovieFile("uuid-a");
		assertEquals("/m/a.mp4", a.getFilePath());
		assertEquals("a title", a.getTitle());
		assertEquals("a title", service.searchIndexedEntity(AMDB.getMovieFileDB().getMovieFileOneFromUUID("uuid-a")).getTitle());
		assertEquals("KR", service.searchActorEntity("Kim").getEntNation());
		assertEquals(3, service.searchCategory(drama).getSortNo());
		assertEquals("Korea", service.searchNationGroupEntity(korea).getNationName());
		assertEquals("Best", master("MyGroup_7").get(0).get("groupName"));
		// A TimelineEntity is a kind the service does not index, so addOrUpdateIndex returns -1.
		assertEquals(-1, service.addOrUpdateIndex(new TimelineEntity()));

		// Deleting the row publishes an event that removes its document, again after a wait.
		AMDB.getMovieFileDB().deleteMovieFile("/m/a.mp4");
		until(() -> !service.isExistIndexedMovieFile("uuid-a"));
		assertNull(service.searchMovieFile("uuid-a"));
	}

	@Test
	@Order(2)
	void duplicatesAreDroppedAndDeletesAreUndoneByReindexing() throws Exception {
		Document b = EntityMapper.toDoc(AMDB.getMovieFileDB().getMovieFileOneFromUUID("uuid-b"));
		// Writing b twice straight through the AMFile writer leaves two documents with one docId,
		// and both lookups treat that as not found.
		ARIndexWriter writer = (ARIndexWriter) ARIndexWriter.getInstance(IndexerType.AMFile);
		writer.addIndex(b);
		writer.addIndex(b);
		assertFalse(service.isExistIndexedMovieFile("uuid-b"));
		assertNull(service.searchMovieFile("uuid-b"));

		// The actor is removed by name, and the rest of Master by clearIndex, after which the
		// category searches as null.
		service.deleteActorIndex("Kim");
		assertNull(service.searchActorEntity("Kim"));
		service.clearIndex(IndexerType.Master);
		assertNull(service.searchCategory(drama));

		// Both reindex calls rebuild from the database, so b returns as a single document and the
		// master kinds come back.
		service.reIndexMaster();
		service.reIndexMovieFile();

		assertEquals("KR", service.searchActorEntity("Kim").getEntNation());
		assertEquals(3, service.searchCategory(drama).getSortNo());
		assertEquals("Korea", service.searchNationGroupEntity(korea).getNationName());
		assertEquals("b title", service.searchMovieFile("uuid-b").getTitle());

		((ARIndexWriter) ARIndexWriter.getInstance(IndexerType.Master)).deleteIndex(IndexEntityType.Actor, "Kim");
		assertNull(service.searchActorEntity("Kim"));
		assertEquals(3, service.searchCategory(drama).getSortNo());
	}

	/** the last commit's segments_N file of the index */
	static Path segments(String index) throws Exception {
		// Index folders live under home/index, for example home/index/master.
		Path dir = home.resolve("index").resolve(index);
		try (Directory d = FSDirectory.open(dir)) {
			return dir.resolve(SegmentInfos.getLastCommitSegmentsFileName(d));
		}
	}

	@Test
	@Order(3)
	void indexCheckRebuildsIndexesOfAnUnknownFormat() throws Exception {
		// Writers are closed first, so no open writer holds or rewrites the files being damaged.
		ARIndexWriter.closeAll();
		// A segments file of plain text is in no Lucene index format, and indexCheck must rebuild
		// both indexes from the database.
		Files.writeString(segments("amfile"), "garbage");
		Files.writeString(segments("master"), "garbage");

		service.indexCheck();

		assertEquals("KR", service.searchActorEntity("Kim").getEntNation());
		assertEquals("b title", service.searchMovieFile("uuid-b").getTitle());
	}

	@Test
	@Order(4)
	void indexCheckRebuildsACorruptIndex() throws Exception {
		ARIndexWriter.closeAll();
		// Flipping every bit of the final byte of the master commit breaks its checksum.
		try (RandomAccessFile f = new RandomAccessFile(segments("master").toFile(), "rw")) {
			f.seek(f.length() - 1);
			int last = f.read();
			f.seek(f.length() - 1);
			f.write(last ^ 0xff);
		}
		// Searching the damaged index yields null rather than an exception.
		assertNull(service.searchActorEntity("Kim"));

		service.indexCheck();

		assertEquals("KR", service.searchActorEntity("Kim").getEntNation());
		assertEquals("b title", service.searchMovieFile("uuid-b").getTitle());
		// close releases the service after the last ordered test.
		service.close();
	}
}
