/*
 * Tests AMIndexerManager, which hands out one pooled indexer per IndexerType and checks, rebuilds
 * and closes them. Damaged index folders are made with a plain Lucene IndexWriter plus a one-byte
 * edit, then repaired by indexCheck from the seeded database rows. Model events wait for a batch;
 * closeAll applies them with a single commit, and a later getter opens a new indexer. The ordered
 * tests share one home and its indexes, and the last test switches am.home to a second home and
 * back.
 */
package com.brametix.indexer.service;

import static org.junit.jupiter.api.Assertions.*;

import com.brametix.TestHome;
import com.brametix.dbs.AMDB;
import com.brametix.entity.ActorEntity;
import com.brametix.entity.CategoryEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.entity.NationGroupEntity;
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.type.IndexEntityType;
import com.brametix.model.listener.AMModelEvent;
import com.brametix.model.listener.AMModelEvent.EventType;

import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AMIndexerManagerTest {
	/**
	 * Home folder from TestHome.create; index folders sit under home/index plus the type's
	 * directory name.
	 */
	static Path home;

	@BeforeAll
	static void home() throws Exception {
		home = TestHome.create();
		movie("/m/a.mp4", "uuid-a", "A title");
		movie("/m/b.mp4", "uuid-b", "B title");
		TestHome.sql("INSERT INTO Actor (entName, entNation) VALUES (?, ?)", "홍길동", "KR");
		TestHome.sql("INSERT INTO CategoryNew (categoryType, categoryName, sortNo, myTag) VALUES (?, ?, ?, ?)", "Adult", "Drama", 3, 0);
		TestHome.sql("INSERT INTO NationGroup (mediaType, nationGroup, nationName) VALUES (?, ?, ?)", "Adult", "KR", "Korea");
		TestHome.sql("INSERT INTO MyGroup (groupId, groupName) VALUES (?, ?)", 7, "Best");
	}

	/**
	 * Inserts a movie row whose fileName drops the first three characters of the path: "/m/a.mp4"
	 * gives "a.mp4".
	 */
	static void movie(String path, String uuid, String title) throws Exception {
		TestHome.sql("INSERT INTO MovieFile (filePath, fileName, mediaType, fileUUID, title) VALUES (?, ?, ?, ?, ?)",
				path, path.substring(3), "Adult", uuid, title);
	}

	/** An index with one commit whose segments file is then damaged at the given byte. */
	static void damagedIndex(IndexerType type, boolean magic) throws Exception {
		// Opening a writer and committing with no documents creates a valid, empty commit to
		// damage.
		try (Directory dir = FSDirectory.open(home.resolve("index").resolve(type.getDirName()));
				IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(new StandardAnalyzer()))) {
			w.commit();
		}
		damage(home.resolve("index").resolve(type.getDirName()), magic);
	}

	/**
	 * Edits one byte of the last commit's segments file: the first byte when magic is set,
	 * otherwise the last.
	 */
	static void damage(Path dir, boolean magic) throws Exception {
		String name;
		try (Directory d = FSDirectory.open(dir)) {
			name = SegmentInfos.getLastCommitSegmentsFileName(d);
		}
		try (RandomAccessFile f = new RandomAccessFile(dir.resolve(name).toFile(), "rw")) {
			// zeroed magic: IndexFormatTooOldException; a changed checksum: CorruptIndexException
			long pos = magic ? 0 : f.length() - 1;
			f.seek(pos);
			// The read moves the file pointer forward, so the code seeks back to overwrite the
			// same byte.
			int b = f.read();
			f.seek(pos);
			f.write(magic ? 0 : b ^ 0xff);
		}
	}

	@Test
	@Order(1)
	void indexCheckRebuildsDamagedIndexesFromTheDatabase() throws Exception {
		// Each index gets a different kind of damage, so indexCheck is shown to handle both.
		damagedIndex(IndexerType.AMFile, true);
		damagedIndex(IndexerType.Master, false);

		AMIndexerManager.indexCheck();

		AMFileIndexer files = AMIndexerManager.getAMFileIndexer();
		AMMasterIndexer master = AMIndexerManager.getAMMasterIndexer();
		assertFalse(files.isBroken());
		assertFalse(master.isBroken());
		// Both indexes come back with the seeded rows, and the movie is found by its UUID.
		MovieFileEntity a = files.searchIndexedEntity("uuid-a");
		assertEquals("A title", a.getTitle());
		assertEquals("uuid-a", a.getFileUUID());
		assertEquals("KR", master.searchActorEntity("홍길동").getEntNation());
		CategoryEntity cat = new CategoryEntity();
		cat.setCategoryType("Adult");
		cat.setCategoryName("Drama");
		assertEquals(3, master.searchCategory(cat).getSortNo());
		NationGroupEntity nation = new NationGroupEntity();
		nation.setMediaType("Adult");
		nation.setNationGroup("KR");
		assertEquals("Korea", master.searchNationGroupEntity(nation).getNationName());
		// The group with id 7 is indexed as a single document under MyGroup_7.
		assertEquals(1, master.searchById("MyGroup_7").size());
	}

	@Test
	@Order(2)
	void poolHandsOutOneOpenIndexerPerTypeToConcurrentCallers() throws Exception {
		// The named getter and getInstance return the same pooled object.
		assertSame(AMIndexerManager.getAMFileIndexer(), AMIndexerManager.getInstance(IndexerType.AMFile));
		ExecutorService threads = Executors.newFixedThreadPool(4);
		// The latch holds all four threads until countDown, so they ask for the Vector indexer at
		// once, half by type and half through the named getter.
		CountDownLatch start = new CountDownLatch(1);
		List<Future<IAMIndexer>> got = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			boolean byType = i % 2 == 0;
			Callable<IAMIndexer> call = () -> {
				start.await();
				return byType ? AMIndexerManager.getInstance(IndexerType.Vector) : AMIndexerManager.getAMVectorIndexer();
			};
			got.add(threads.submit(call));
		}
		start.countDown();
		// IdentityHashMap compares by reference, so its size counts distinct objects: a size of 1
		// means every caller got the same indexer.
		IdentityHashMap<IAMIndexer, Boolean> distinct = new IdentityHashMap<>();
		for (Future<IAMIndexer> f : got) {
			distinct.put(f.get(), true);
		}
		threads.shutdown();
		assertEquals(1, distinct.size());
		assertTrue(distinct.keySet().iterator().next().isOpen());
	}

	@Test
	@Order(3)
	void fileIndexerUpdatesDropsDuplicatesAndMainsRun() throws Exception {
		AMFileIndexer files = AMIndexerManager.getAMFileIndexer();
		MovieFileEntity b = AMDB.getMovieFileDB().getMovieFileOneFromUUID("uuid-b");
		b.setTitle("B new");
		// updateIndex returns a non-negative value on success, and the new title is read back.
		assertTrue(files.updateIndex(b) >= 0);
		assertEquals("B new", files.searchIndexedEntity(b).getTitle());

		// Adding b's document again makes two documents with one docId; the lookup returns null,
		// and searchById is empty afterward.
		files.addIndex(files.toDoc(b));
		assertNull(files.searchIndexedEntity("uuid-b"));
		assertTrue(files.searchById("uuid-b").isEmpty());

		// The file indexer's main is expected to print 1 and the master's the seeded actor entity;
		// carriage returns are removed so the check holds with either line separator.
		String out = TestHome.printed(() -> {
			AMFileIndexer.main(new String[0]);
			AMMasterIndexer.main(new String[0]);
		});
		assertEquals("1\nActorEntity[홍길동]\n", out.replace("\r", ""));
		// Row a is left untouched by the duplicate handling of b.
		assertEquals("A title", files.searchIndexedEntity("uuid-a").getTitle());
	}

	@Test
	@Order(4)
	void eventsWaitForTheBatchAndCloseAllAppliesThemWithOneCommit() throws Exception {
		movie("/m/c.mp4", "uuid-c", "C title");
		movie("/m/d.mp4", "uuid-d", "D title");
		// c is only inserted, so it must end up indexed.
		AMDB.fireModelChanged(new AMModelEvent(EventType.Insert, AMDB.getMovieFileDB().getMovieFileOneFromUUID("uuid-c")));
		// updated, then deleted within one period: ends deleted
		AMDB.fireModelChanged(new AMModelEvent(EventType.Insert, AMDB.getMovieFileDB().getMovieFileOneFromUUID("uuid-d")));
		AMDB.getMovieFileDB().deleteMovieFile("/m/d.mp4");
		// deleted, then inserted again: ends indexed
		MovieFileEntity a = AMDB.getMovieFileDB().getMovieFileOneFromUUID("uuid-a");
		AMDB.fireModelChanged(new AMModelEvent(EventType.DeleteToIndex, a));
		AMDB.fireModelChanged(new AMModelEvent(EventType.Update, a));
		ActorEntity actor = AMDB.getActorDB().getActorByName("홍길동", null);
		actor.setEntNation("JP");
		AMDB.fireModelChanged(new AMModelEvent(EventType.Update, actor));

		AMFileIndexer files = AMIndexerManager.getAMFileIndexer();
		// Before the batch runs, c is not yet searchable.
		assertNull(files.searchIndexedEntity("uuid-c"));
		Path fileDir = home.resolve("index").resolve("amfile");
		// The commit generation before closeAll; exactly one more commit must follow.
		long generation = generation(fileDir);

		// closeAll applies every pending event, closes the indexers and commits once.
		AMIndexerManager.closeAll();

		assertFalse(files.isOpen());
		assertEquals(generation + 1, generation(fileDir));
		// The getter now opens a new indexer that reads the committed result of every event.
		files = AMIndexerManager.getAMFileIndexer();
		assertEquals("C title", files.searchIndexedEntity("uuid-c").getTitle());
		assertNull(files.searchIndexedEntity("uuid-d"));
		assertEquals("A title", files.searchIndexedEntity("uuid-a").getTitle());
		assertEquals("JP", AMIndexerManager.getAMMasterIndexer().searchActorEntity("홍길동").getEntNation());
		AMIndexerManager.closeAll();
	}

	@Test
	@Order(5)
	void deleteByTypeAndNameDropsOnlyThatDocument() throws Exception {
		AMMasterIndexer master = AMIndexerManager.getAMMasterIndexer();
		// One name is a prefix of the other; deleting the longer must leave the shorter, so the
		// delete matches the whole name.
		for (String name : new String[] { "Kim", "Kim Lee" }) {
			ActorEntity actor = new ActorEntity();
			actor.setEntName(name);
			master.updateIndex(master.toDoc(actor));
		}
		master.deleteIndex(IndexEntityType.Actor, "Kim Lee");
		assertNull(master.searchActorEntity("Kim Lee"));
		assertEquals("Kim", master.searchActorEntity("Kim").getEntName());
	}

	@Test
	@Order(6)
	void aDamagedIndexSearchesEmptyAndOneThatCannotOpenFailsTheGetter() throws Exception {
		// Indexers are closed so the master files can be damaged, here by a changed checksum.
		AMIndexerManager.closeAll();
		damage(home.resolve("index").resolve("master"), false);
		AMMasterIndexer master = AMIndexerManager.getAMMasterIndexer();
		// A damaged index opens as broken, and its searches return empty lists.
		assertTrue(master.isBroken());
		assertTrue(master.searchById("홍길동").isEmpty());
		AMIndexerManager.closeAll();

		// TestHome.create points am.home at a new home, so the old value is kept and restored in
		// finally.
		String old = System.getProperty("am.home");
		// With a plain file where the index folder should be, opening the file indexer fails with
		// UncheckedIOException.
		Files.writeString(TestHome.create().resolve("index"), "a file, not a folder");
		try {
			assertThrows(UncheckedIOException.class, AMIndexerManager::getAMFileIndexer);
		} finally {
			System.setProperty("am.home", old);
		}
	}

	/**
	 * Returns generation N of the last segments_N commit file in the folder.
	 */
	static long generation(Path dir) throws Exception {
		try (Directory d = FSDirectory.open(dir)) {
			return SegmentInfos.getLastCommitGeneration(d);
		}
	}
}
