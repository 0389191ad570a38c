/*
 * Runs the pooled AMTimelineIndexer against movie files made by helpers shared with
 * TimelineIndexerTest. The tests cover making and storing frames, listing and counting them,
 * moving frames to a row's current id, filling frames from their rows, and repairing a broken
 * index from a backup. The tests have no set order and share one home and one indexer, so counts
 * are compared with values read at the start of the test. One test closes the indexer and then
 * fetches a fresh one from AMIndexerManager.
 */
package com.brametix.indexer.service;

import static com.brametix.indexer.service.TimelineIndexerTest.assertFrame;
import static com.brametix.indexer.service.TimelineIndexerTest.movie;
import static com.brametix.indexer.service.TimelineIndexerTest.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brametix.TestHome;
import com.brametix.dbs.AMDB;
import com.brametix.entity.MovieFileEntity;
import com.brametix.javacv.entity.TimelineEntity;
import com.brametix.javacv.type.TimelineType;
import com.brametix.model.persist.FileIDHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AMTimelineIndexerTest {
	static Path home;
	static AMTimelineIndexer indexer;

	@BeforeAll
	static void setUp() throws Exception {
		home = TestHome.create();
		indexer = AMIndexerManager.getAMTimelineIndexer();
	}

	@Test
	void makesListsCountsAndDeletesOnlyAutoFrames() throws Exception {
		MovieFileEntity mFile = movie(home, "a.mp4", 3, 1, "1f8a7dec3afa3afd8f1041bdf09fbbf3-1434170689");
		// Totals are read first, so the later checks stay relative to whatever other tests stored.
		int count = indexer.getTimelineTotalCount(), users = indexer.getUserTimelineTotalNo("Adult");
		// makeTimelineThumb returns three automatic frames for this movie; they are stored next.
		List<TimelineEntity> auto = indexer.makeTimelineThumb(mFile, 1);
		assertEquals(3, auto.size());
		assertFrame(auto.get(2).getImageData(), 1, 2);
		indexer.updateIndex(auto);
		TimelineEntity mine = indexer.extractTimelineThumb(mFile.getFilePath(), user(mFile, 1500, "mine"));
		indexer.updateIndex(mine);
		// A frame made from a user list is only returned, not stored, so the media holds 3
		// automatic frames plus the one user frame: 4 in all.
		assertFrame(indexer.makeTimelineThumb(mFile, List.of(user(mFile, 2000, ""))).get(0).getImageData(), 1, 2);

		assertEquals(4, indexer.getTimelineListByMediaId(mFile.getDocId()).size());
		// The total grows by those 4, and the Adult user count by 1.
		assertEquals(count + 4, indexer.getTimelineTotalCount());
		assertEquals(users + 1, indexer.getUserTimelineTotalNo("Adult"));
		assertEquals("mine", indexer.getTimelineEntity(mine.getDocId()).getLabel());
		assertEquals("mine", indexer.getUserTimelineList(mFile.getDocId()).get(0).getLabel());
		assertTrue(indexer.getUserTimelineList("Adult", 1, 10).stream().anyMatch(t -> t.getLabel().equals("mine")));
		assertTrue(indexer.getUserTimelineExceptImageList().stream().anyMatch(t -> t.getLabel().equals("mine") && t.getImageData() == null));
		// deleteMediaTimeline removes only automatic frames: 4 become 1, the user frame.
		indexer.deleteMediaTimeline(mFile.getDocId());
		List<TimelineEntity> left = indexer.getTimelineListByMediaId(mFile.getDocId());
		assertEquals(1, left.size());
		assertEquals(TimelineType.User, left.get(0).getTimelineType());

		// No user frames exist for the Movie media type.
		assertEquals(0, indexer.getUserTimelineTotalNo("Movie"));
	}

	@Test
	void totalHitsCountEveryMatchBeyondAThousand() throws Exception {
		// All 2000 frames share one filePath, each at a different time.
		List<TimelineEntity> many = new ArrayList<>();
		for (int i = 0; i < 2000; i++) {
			TimelineEntity t = new TimelineEntity();
			t.setMediaId("many");
			t.setFilePath("/m/many.mp4");
			t.setTimeMs(i);
			t.setImageData(new byte[] { 1 });
			many.add(t);
		}
		indexer.updateIndex(many);
		// getTotalHitsDoc counts all 2000 matches, not just the first page of hits.
		assertEquals(2000, indexer.getTotalHitsDoc(List.of(new TermQuery(new Term("filePath", "/m/many.mp4")))));
		// Removes the 2000 frames again by their shared mediaId.
		indexer.deleteIndex(new Term("mediaId", "many"));
	}

	@Test
	void getMovieFileDropsTheRowOfAMissingFileUnlessFreezing() throws Exception {
		// A real file in the home, while /gone/x.mp4 does not exist on disk.
		Path here = Files.createFile(home.resolve("x.mp4"));
		TestHome.sql("INSERT INTO MovieFile (filePath, fileName, mediaType, fileUUID) VALUES ('/gone/x.mp4', 'x.mp4', 'Adult', 'uuid-x')");
		TimelineEntity t = new TimelineEntity();
		t.setMediaId("uuid-x");
		t.setFilePath("/gone/x.mp4");
		// With Freezing_Mode=true in am.properties, getMovieFile returns the row although its file
		// is missing.
		Files.writeString(home.resolve("am.properties"), "Freezing_Mode=true\n");
		assertEquals("/gone/x.mp4", indexer.getMovieFile(t).getFilePath());
		// Without that setting, getMovieFile returns null for the missing file, and its row is
		// deleted from the database.
		Files.delete(home.resolve("am.properties"));
		assertNull(indexer.getMovieFile(t));
		assertNull(AMDB.getMovieFileDB().getMovieFileByColumn("filePath", "/gone/x.mp4"));

		// Two rows share uuid-x, one with a missing path and one with the real file; the row whose
		// file exists is returned.
		TestHome.sql("INSERT INTO MovieFile (filePath, fileName, mediaType, fileUUID) VALUES ('/gone/y.mp4', 'x.mp4', 'Adult', 'uuid-x')");
		TestHome.sql("INSERT INTO MovieFile (filePath, fileName, mediaType, fileUUID) VALUES (?, 'x.mp4', 'Adult', 'uuid-x')", here.toString());
		assertEquals(here.toString(), indexer.getMovieFile(t).getFilePath());
	}

	@Test
	void checkAndOptimizeSyncFramesWithTheirRows() throws Exception {
		MovieFileEntity mFile = movie(home, "o.mp4", 1, 2, "2f8a7dec3afa3afd8f1041bdf09fbbf3-1434170689");
		// The frame is stored under the id that FileIDHelper.getOldId gives for this file.
		TimelineEntity old = new TimelineEntity();
		old.setMediaId(FileIDHelper.getOldId(new File(mFile.getFilePath())));
		old.setFilePath(mFile.getFilePath());
		old.setImageData(new byte[] { 1 });
		indexer.updateIndex(old);
		// optimizeTimeline moves the frame to the row's current docId: one frame there, none left
		// under the old id.
		indexer.optimizeTimeline(new NullProgressMonitor());
		List<TimelineEntity> moved = indexer.getTimelineListByMediaId(mFile.getDocId());
		assertEquals(1, moved.size());
		assertEquals(0, indexer.getTimelineListByMediaId(old.getMediaId()).size());

		// checkTimelineEntity may finish filling frames from their rows after it returns, so the
		// test polls up to about 10 s until createDate is set.
		indexer.checkTimelineEntity(moved);
		for (int i = 0; i < 100 && indexer.getTimelineListByMediaId(mFile.getDocId()).get(0).getCreateDate() < 1; i++) {
			Thread.sleep(100);
		}
		TimelineEntity synced = indexer.getTimelineListByMediaId(mFile.getDocId()).get(0);
		assertTrue(synced.getCreateDate() > 0);
		// mediaType is taken from the row.
		assertEquals("Adult", synced.getMediaType());
	}

	@Test
	void backupIfNeedThenIndexCheckRepairsABrokenIndex() throws Exception {
		MovieFileEntity mFile = movie(home, "r.mp4", 3, 3, "3f8a7dec3afa3afd8f1041bdf09fbbf3-1434170689");
		indexer.updateIndex(indexer.extractTimelineThumb(mFile.getFilePath(), user(mFile, 2000, "restore-me")));
		// backupIfNeed writes the user frames to index/backup/userTimelineList.json.
		indexer.backupIfNeed();
		assertTrue(Files.readString(home.resolve("index/backup/userTimelineList.json")).contains("restore-me"));

		// The indexer is closed before one bit in the last byte of each segments file of
		// index/timeline2 is flipped.
		indexer.close();
		for (File f : home.resolve("index/timeline2").toFile().listFiles((d, n) -> n.startsWith("segments_"))) {
			byte[] b = Files.readAllBytes(f.toPath());
			b[b.length - 1] ^= 1;
			Files.write(f.toPath(), b);
		}
		// indexCheck rebuilds the broken timeline index, and the user frame is back with its
		// label, and its image data passes assertFrame.
		AMIndexerManager.indexCheck();
		List<TimelineEntity> list = AMIndexerManager.getAMTimelineIndexer().getTimelineListByMediaId(mFile.getDocId());
		assertEquals(1, list.size());
		assertEquals("restore-me", list.get(0).getLabel());
		assertFrame(list.get(0).getImageData(), 3, 2);
	}
}
