/*
 * Drives the AMDBIndexer singleton through database events and direct calls, and reads the results
 * back from its index. Each test fires AMModelEvents with AMDB.fireModelChanged, or calls the
 * indexer itself, and searches right after. Changes are therefore expected to be searchable as
 * soon as the call returns. One home from TestHome.create and one indexer serve every test, and
 * state carries over between them. The row stored under UUID in test 1 is looked up again by the
 * grouping, rebuild, main and broken-index tests, so the Order values must be kept.
 */
package com.brametix.indexer.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brametix.TestHome;
import com.brametix.dbs.AMDB;
import com.brametix.dbs.IDBConnection;
import com.brametix.entity.AMEntity;
import com.brametix.entity.ActorEntity;
import com.brametix.entity.CategoryEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.entity.MyGroupEntity;
import com.brametix.entity.NationGroupEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.service.impl.AMIndexHelper;
import com.brametix.indexer.type.IndexEntityType;
import com.brametix.indexer.util.EntityMapper;
import com.brametix.javacv.entity.TimelineEntity;
import com.brametix.model.listener.AMModelEvent;
import com.brametix.model.listener.AMModelEvent.EventType;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One AMDBIndexer per JVM: the rebuild, close, main and broken index come last, in that order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AMDBIndexerTest {
	/**
	 * The fileUUID of the first movie row; test 1 asserts that it also becomes that row's docId.
	 */
	static final String UUID = "0f8a7dec3afa3afd8f1041bdf09fbbf3-1434170689";

	@BeforeAll
	static void home() throws Exception {
		TestHome.create();
	}

	/**
	 * Publishes the event the same way the database layer does, so the indexer receives it as a
	 * listener.
	 */
	static void fire(EventType type, AMEntity entity) {
		AMDB.fireModelChanged(new AMModelEvent(type, entity));
	}

	/**
	 * Inserts a MovieFile row with fixed media type, category and group lists, and takes fileName
	 * from the path ("/movies/a.mp4" gives "a.mp4"). It then reads the row back so the entity
	 * carries the database's values. Rows made with an empty uuid are later searched by their file
	 * path.
	 */
	static MovieFileEntity movieRow(String path, String uuid, String title, String actors) throws Exception {
		TestHome.sql("INSERT INTO MovieFile (filePath, fileName, mediaType, fileUUID, title, entName, category, myGroup) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				path, Paths.get(path).getFileName().toString(), "Adult", uuid, title, actors, "~Drama~", "~1~2~");
		return AMDB.getMovieFileDB().getMovieFileByColumn("filePath", path);
	}

	@Test
	@Order(1)
	void insertEventIndexesTheRowThatIsFoundAgain() throws Exception {
		MovieFileEntity row = movieRow("/movies/a.mp4", UUID, "A title", "~Kim~Lee~");
		AMDBIndexer indexer = AMDBIndexer.getInstance();

		AMDB.fireModelChanged(new AMModelEvent(AMModelEvent.EventType.Insert, row));

		MovieFileEntity found = indexer.searchIndexedEntity(row.getDocId());
		assertNotNull(found);
		assertEquals("A title", found.getTitle());
		assertEquals("~Kim~Lee~", found.getEntName());
		assertEquals("~Drama~", found.getCategory());
		assertEquals("~1~2~", found.getMyGroup());
		assertEquals(UUID, found.getDocId());
	}

	@Test
	@Order(2)
	void insertEventsOfEachKindAreReadBack() throws Exception {
		// desc is quoted because it is an SQL keyword; the four rows give one entity of each
		// further kind the indexer holds.
		TestHome.sql("INSERT INTO Actor (entName, entNameKor, height, \"desc\", myRate) VALUES (?, ?, ?, ?, ?)", "Park", "박", "170", "an actor", 4);
		TestHome.sql("INSERT INTO CategoryNew (categoryType, categoryName, categoryGroup, \"desc\", sortNo) VALUES (?, ?, ?, ?, ?)", "Adult", "Comedy", "Genre", "funny", 3);
		TestHome.sql("INSERT INTO NationGroup (mediaType, nationGroup, nationName, icon, sortNo) VALUES (?, ?, ?, ?, ?)", "Adult", "KR", "Korea", "kr.png", 2);
		TestHome.sql("INSERT INTO MyGroup (groupId, parentGroupId, sortNo, groupName) VALUES (?, ?, ?, ?)", 7, 1, 5, "Best");
		AMDBIndexer indexer = AMDBIndexer.getInstance();
		// This class inserts a single row into each of these tables, so get(0) returns the row
		// just added.
		ActorEntity actor = AMDB.getActorDB().getActorByName("Park", IDBConnection.DBType.AMDB);
		CategoryEntity cate = AMDB.getCategoryDB().getCategoryList(IDBConnection.DBType.AMDB).get(0);
		NationGroupEntity nation = AMDB.getActorDB().getNationGroupList(null).get(0);
		MyGroupEntity group = AMDB.getCategoryDB().getMyGroupList().get(0);

		for (AMEntity entity : new AMEntity[] { actor, cate, nation, group }) {
			fire(EventType.Insert, entity);
		}

		ActorEntity foundActor = indexer.searchActorEntity("Park");
		assertEquals("박", foundActor.getEntNameKor());
		assertEquals("an actor", foundActor.getDesc());
		assertEquals(4, foundActor.getMyRate());
		CategoryEntity foundCate = indexer.searchCategory(cate);
		assertEquals("Genre", foundCate.getCategoryGroup());
		assertEquals("funny", foundCate.getDesc());
		assertEquals(3, foundCate.getSortNo());
		NationGroupEntity foundNation = indexer.searchNationGroupEntity(nation);
		assertEquals("Korea", foundNation.getNationName());
		assertEquals("kr.png", foundNation.getIcon());
		assertEquals(2, foundNation.getSortNo());
		// MyGroup documents are found by "MyGroup_" plus the group id, here 7, and are read as raw
		// documents.
		assertEquals("Best", indexer.searchById("MyGroup_7").get(0).get("groupName"));

		// Deleting one actor by type and name must leave the category document untouched.
		indexer.deleteIndex(IndexEntityType.Actor, "Park");
		assertNull(indexer.searchActorEntity("Park"));
		assertEquals(3, indexer.searchCategory(cate).getSortNo());
	}

	@Test
	@Order(3)
	void updateDeleteAndIgnoredEvents() throws Exception {
		// With an empty uuid, the row is searched by its file path below.
		MovieFileEntity row = movieRow("/movies/b.mp4", "", "Old title", "~Choi~");
		AMDBIndexer indexer = AMDBIndexer.getInstance();
		fire(EventType.Insert, row);
		row.setTitle("New title");
		// Update replaces the indexed document, so the new title is read back.
		fire(EventType.Update, row);
		assertEquals("New title", indexer.searchIndexedEntity("/movies/b.mp4").getTitle());

		// kinds the indexer does not hold, and event types it does not act on
		TimelineEntity timeline = new TimelineEntity();
		timeline.setMediaId(row.getDocId());
		assertDoesNotThrow(() -> fire(EventType.Insert, timeline));
		row.setTitle("Ignored");
		// Neither UpdateExceptImage nor a plain Delete event changes the index, so the "Ignored"
		// title is never stored and "New title" stays.
		fire(EventType.UpdateExceptImage, row);
		fire(EventType.Delete, row);
		assertEquals("New title", indexer.searchIndexedEntity("/movies/b.mp4").getTitle());

		// deleting the row publishes DeleteToIndex
		assertEquals(1, AMDB.getMovieFileDB().deleteMovieFile("/movies/b.mp4"));
		assertNull(indexer.searchIndexedEntity("/movies/b.mp4"));
	}

	@Test
	@Order(4)
	void aDocIdFoundTwiceIsDeletedAndNullReturned() throws Exception {
		AMDBIndexer indexer = AMDBIndexer.getInstance();
		MovieFileEntity mFile = new MovieFileEntity();
		mFile.setFilePath("/movies/c.mp4");
		mFile.setTitle("C");
		// updateIndex writes one document however often it is called
		indexer.updateIndex(mFile);
		indexer.updateIndex(mFile);
		assertEquals("C", indexer.searchIndexedEntity(mFile).getTitle());

		// addIndex writes a second document with the same docId. The search then finds two,
		// returns null and removes both, so searchById comes back empty.
		indexer.addIndex(EntityMapper.toDoc(mFile));
		assertNull(indexer.searchIndexedEntity(mFile));
		assertTrue(indexer.searchById("/movies/c.mp4").isEmpty());

		// Actors and categories behave the same way: two copies lead to null and an empty lookup
		// by docId.
		ActorEntity actor = new ActorEntity();
		actor.setEntName("Twice");
		indexer.addIndex(EntityMapper.toDoc(actor));
		indexer.addIndex(EntityMapper.toDoc(actor));
		assertNull(indexer.searchActorEntity("Twice"));
		assertTrue(indexer.searchById("Twice").isEmpty());

		CategoryEntity cate = new CategoryEntity();
		cate.setCategoryName("Twice");
		indexer.addIndex(EntityMapper.toDoc(cate));
		indexer.addIndex(EntityMapper.toDoc(cate));
		assertNull(indexer.searchCategory(cate));
		assertTrue(indexer.searchById(cate.getDocId()).isEmpty());
	}

	@Test
	@Order(5)
	void groupingQueryPrintsFilesByActor() throws Exception {
		// Row d joins row a from test 1; a row is listed under the actor names in its tilde list,
		// so each group checked holds one path.
		fire(EventType.Insert, movieRow("/movies/d.mp4", "", "D", "~Yoon~"));

		// groupingQuery must not throw; its printed groups are captured for the checks below.
		String out = TestHome.printed(() -> assertDoesNotThrow(() -> AMDBIndexer.getInstance().groupingQuery()));

		assertTrue(out.contains("Group: Kim (1 docs)\n\t/movies/a.mp4"), out);
		assertTrue(out.contains("Group: Yoon (1 docs)\n\t/movies/d.mp4"), out);
	}

	@Test
	@Order(6)
	void rebuildIndexesTheDatabaseAndTheIndexerWorksOn() throws Exception {
		AMDBIndexer indexer = AMDBIndexer.getInstance();
		// indexed, then removed from the database without an event: the rebuild drops it
		fire(EventType.Insert, movieRow("/movies/gone.mp4", "", "Gone", ""));
		TestHome.sql("DELETE FROM MovieFile WHERE filePath = ?", "/movies/gone.mp4");
		// in the database only: the rebuild adds it
		movieRow("/movies/e.mp4", "", "E", "~Han~");
		TestHome.sql("INSERT INTO Actor (entName) VALUES (?)", "Han");

		// rebuild reindexes from the database. The stale row is dropped, e.mp4 and the actor added
		// only by SQL appear, and the earlier rows, nation groups, categories and groups are still
		// found.
		indexer.rebuild();

		assertNull(indexer.searchIndexedEntity("/movies/gone.mp4"));
		assertEquals("~Han~", indexer.searchIndexedEntity("/movies/e.mp4").getEntName());
		assertEquals("A title", indexer.searchIndexedEntity(UUID).getTitle());
		assertNotNull(indexer.searchActorEntity("Han"));
		assertNotNull(indexer.searchActorEntity("Park"));
		assertEquals("Korea", indexer.searchNationGroupEntity(AMDB.getActorDB().getNationGroupList(null).get(0)).getNationName());
		assertNotNull(indexer.searchCategory(AMDB.getCategoryDB().getCategoryList(IDBConnection.DBType.AMDB).get(0)));
		assertEquals("Best", indexer.searchById("MyGroup_7").get(0).get("groupName"));
		// The rebuild also writes an index_build_info document whose amdb_version field reads 3.
		assertEquals("3", indexer.searchById("index_build_info").get(0).get("amdb_version"));

		// The scheduler keeps running after a rebuild, so a later Insert event is indexed as
		// before.
		assertFalse(indexer.scheduler.isShutdown());
		fire(EventType.Insert, movieRow("/movies/f.mp4", "", "F", ""));
		assertEquals("F", indexer.searchIndexedEntity("/movies/f.mp4").getTitle());
	}

	@Test
	@Order(7)
	void closeCommitsPendingChangesAndStopsTheScheduler() throws Exception {
		AMDBIndexer indexer = AMDBIndexer.getInstance();
		fire(EventType.Insert, movieRow("/movies/g.mp4", "", "G", ""));

		// close must commit what the last event wrote before it stops the scheduler.
		indexer.close();

		assertTrue(indexer.scheduler.isShutdown());
		String dir = AMIndexHelper.getIndexDirPath(IndexerType.AMDB);
		// A fresh Lucene reader on the index folder sees only committed data, so one hit for g.mp4
		// shows that the commit happened.
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(dir)))) {
			assertEquals(1, new IndexSearcher(reader).count(new TermQuery(new Term("docId", "/movies/g.mp4"))));
		}
	}

	@Test
	@Order(8)
	void mainLooksUpItsDocId() throws Exception {
		// main runs after close and prints the entity found for UUID as MovieFileEntity[docId,
		// path, mediaType, title].
		String out = TestHome.printed(() -> AMDBIndexer.main(new String[0]));

		assertTrue(out.contains("MovieFileEntity[" + UUID + ", /movies/a.mp4, Adult, A title]"), out);
	}

	@Test
	@Order(9)
	void rebuildMendsABrokenIndex() throws Exception {
		AMDBIndexer indexer = AMDBIndexer.getInstance();
		Path dir = Paths.get(AMIndexHelper.getIndexDirPath(IndexerType.AMDB));
		// Damages every segments_N file of the index by flipping one bit of its final byte.
		try (DirectoryStream<Path> commits = Files.newDirectoryStream(dir, "segments_*")) {
			for (Path commit : commits) {
				byte[] bytes = Files.readAllBytes(commit);
				bytes[bytes.length - 1] ^= 1; // checksum
				Files.write(commit, bytes);
			}
		}
		// Reopening reads the damaged commit, and the indexer reports itself broken rather than
		// throwing.
		indexer.openIndex();
		assertTrue(indexer.isBroken());

		// rebuild recreates the index from the database, so row a is found by UUID again; the
		// close below ends the last test.
		indexer.rebuild();

		assertEquals("A title", indexer.searchIndexedEntity(UUID).getTitle());
		indexer.close();
	}
}
