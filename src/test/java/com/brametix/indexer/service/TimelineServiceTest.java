/*
 * Tests TimelineService, the service-level API for timeline frames: making thumbnails, writing
 * them to the index, searching by media id, looking up movie files, backfilling create dates,
 * removing duplicates and upgrading old time values. It reuses the video and frame helpers from
 * TimelineIndexerTest. Several tests write documents straight through the Timeline2 ARIndexWriter,
 * which bypasses the service's own checks, to set up states the service has to handle.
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
import com.brametix.indexer.entity.IndexerType;
import com.brametix.indexer.helper.EntityMapper;
import com.brametix.indexer.operator.ARIndexWriter;
import com.brametix.javacv.entity.TimelineEntity;
import com.brametix.javacv.operator.ImageExtractor;
import com.brametix.javacv.type.TimelineType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TimelineServiceTest {
	static Path home;
	/**
	 * All tests share one service singleton and one test home.
	 */
	static TimelineService service;

	@BeforeAll
	static void setUp() throws Exception {
		home = TestHome.create();
		service = TimelineService.getInstance();
	}

	@Test
	void makesIndexesListsAndDeletesOnlyAutoFrames() throws Exception {
		MovieFileEntity mFile = movie(home, "a.mp4", 3, 1, "4f8a7dec3afa3afd8f1041bdf09fbbf3-1434170689");
		// A 3-second video at a 1-second interval gives three frames. The list is copied into an
		// ArrayList because a user frame is appended to it next.
		List<TimelineEntity> list = new ArrayList<>(service.makeTimelineThumb(mFile, 1));
		assertEquals(3, list.size());
		assertFrame(list.get(1).getImageData(), 1, 1);
		// The user frame is extracted at 1500 ms with the same 350x300 bounds that assertFrame
		// checks.
		list.add(ImageExtractor.extractTimelineImage(mFile.getFilePath(), user(mFile, 1500, "mine"), 350, 300));
		int count = service.getTimelineTotalCount();
		service.updateTimelineIndex(mFile, list);

		List<TimelineEntity> found = service.search(mFile.getDocId());
		// Results come back sorted by time, with the user frame at 1500 ms between the auto
		// frames.
		assertEquals(List.of(0L, 1000L, 1500L, 2000L), found.stream().map(TimelineEntity::getTimeMs).toList());
		assertEquals("mine", found.get(2).getLabel());
		// The file name is filled in from the movie file even though the user entry never had it
		// set.
		assertEquals("a.mp4", found.get(2).getFileName());
		assertEquals(count + 4, service.getTimelineTotalCount());
		assertTrue(service.getUserTimelineList("Adult", 1).stream().anyMatch(t -> t.getLabel().equals("mine")));
		assertFrame(service.getTimelineEntity(found.get(3).getDocId()).getImageData(), 1, 2);

		// As in the indexer, only the auto frames are deleted.
		service.deleteMediaTimeline(mFile.getDocId());
		found = service.search(mFile.getDocId());
		assertEquals(1, found.size());
		assertEquals(TimelineType.User, found.get(0).getTimelineType());
	}

	@Test
	void getMovieFileDropsTheRowOfAMissingFileUnlessFreezing() throws Exception {
		TestHome.sql("INSERT INTO MovieFile (filePath, fileName, mediaType, fileUUID) VALUES ('/gone/x.mp4', 'x.mp4', 'Adult', 'uuid-x')");
		TimelineEntity t = new TimelineEntity();
		t.setMediaId("uuid-x");
		t.setFileName("x.mp4");
		// Freezing_Mode is read from am.properties in the home. The test relies on the file being
		// read again on each call, since it changes between the two lookups.
		Files.writeString(home.resolve("am.properties"), "Freezing_Mode=true\n");
		assertEquals("/gone/x.mp4", service.getMovieFile(t).getFilePath());
		Files.delete(home.resolve("am.properties"));
		// Without freezing, a row whose file is missing is deleted, and null is returned.
		assertNull(service.getMovieFile(t));
		assertNull(AMDB.getMovieFileDB().getMovieFileByColumn("filePath", "/gone/x.mp4"));
	}

	@Test
	void checkTimelineEntityBackfillsInTheBackgroundWhileOtherWritesGoOn() throws Exception {
		TestHome.sql("INSERT INTO MovieFile (filePath, fileName, mediaType, fileUUID) VALUES ('/m/c.mp4', 'c.mp4', 'Movie', 'uuid-c')");
		MovieFileEntity mFile = AMDB.getMovieFileDB().getMovieFileByColumn("fileUUID", "uuid-c");
		List<TimelineEntity> undated = new ArrayList<>(), auto = new ArrayList<>();
		for (int i = 0; i < 40; i++) {
			// These user entries have no create date, which checkTimelineEntity is expected to
			// fill in.
			undated.add(new TimelineEntity());
			undated.get(i).setMediaId("uuid-c");
			undated.get(i).setTimelineType(TimelineType.User);
			undated.get(i).setTimeMs(i);
			undated.get(i).setImageData(new byte[] { 1 });
			auto.add(user(mFile, 1000 + i, ""));
			auto.get(i).setTimelineType(TimelineType.Auto);
			auto.get(i).setImageData(new byte[] { 1 });
		}
		// checkTimelineEntity returns before the backfill is done. Writing the auto entries right
		// afterwards checks that other writes are not blocked meanwhile.
		service.checkTimelineEntity(undated);
		service.updateTimelineIndex(mFile, auto);
		// The test polls for up to about 10 seconds (100 × 100 ms) until all 40 entries carry a
		// create date.
		for (int i = 0; i < 100 && service.getUserTimelineList("Movie", 1).stream().filter(t -> t.getCreateDate() > 0).count() < 40; i++) {
			Thread.sleep(100);
		}
		assertEquals(40, service.getUserTimelineList("Movie", 1).stream().filter(t -> t.getCreateDate() > 0).count());
		// The result is 40 user plus 40 auto entries for uuid-c.
		assertEquals(80, service.search("uuid-c").size());
	}

	@Test
	void optimizeKeepsOneOfDuplicatesAndMainUpgradesSecondsOnce() throws Exception {
		MovieFileEntity mFile = new MovieFileEntity();
		mFile.setFileUUID("uuid-d");
		TimelineEntity t = user(mFile, 12, "old");
		t.setVersion(0);
		t.setImageData(new byte[] { 1 });
		ARIndexWriter writer = (ARIndexWriter) ARIndexWriter.getInstance(IndexerType.Timeline2);
		// The same document is written twice straight to the writer, giving two copies for
		// optimizeTimeline to reduce to one.
		writer.addIndex(EntityMapper.toDoc(t));
		writer.addIndex(EntityMapper.toDoc(t));
		service.optimizeTimeline(new NullProgressMonitor());
		assertEquals(1, service.search("uuid-d").size());

		TimelineEntity now = user(mFile, 3000, "now");
		now.setImageData(new byte[] { 1 });
		// This entry keeps its default version, so its time is already in milliseconds.
		writer.addIndex(EntityMapper.toDoc(now));

		// main and then upgradeTime both run. old is multiplied by 1000 only once (12 to 12000),
		// and now is left at 3000.
		TimelineService.main(new String[0]);
		service.upgradeTime();
		// toMap throws on duplicate labels, so this also relies on the optimisation above having
		// removed the second old.
		Map<String, Long> times = service.search("uuid-d").stream().collect(Collectors.toMap(TimelineEntity::getLabel, TimelineEntity::getTimeMs));
		assertEquals(Map.of("old", 12000L, "now", 3000L), times);
	}

	@Test
	void mainLeavesEntriesOfTheCurrentIndexerAlone() throws Exception {
		MovieFileEntity mFile = new MovieFileEntity();
		mFile.setFileUUID("uuid-e");
		TimelineEntity t = user(mFile, 4000, "current");
		t.setImageData(new byte[] { 1 });
		((ARIndexWriter) ARIndexWriter.getInstance(IndexerType.Timeline2)).addIndex(com.brametix.indexer.util.EntityMapper.toDoc(t));

		TimelineService.main(new String[0]);
		// An entry at the current version keeps its 4000 ms through main.
		assertEquals(4000, service.search("uuid-e").get(0).getTimeMs());
	}

	@Test
	void countAndUpgradeLeaveNoIndexFileOpen() throws Exception {
		MovieFileEntity mFile = new MovieFileEntity();
		mFile.setFileUUID("uuid-f");
		TimelineEntity t = user(mFile, 5000, "");
		t.setImageData(new byte[] { 1 });
		((ARIndexWriter) ARIndexWriter.getInstance(IndexerType.Timeline2)).addIndex(EntityMapper.toDoc(t));
		service.getTimelineTotalCount();
		TimelineService.main(new String[0]);
		// After counting, running main and closing, no file of index/timeline2 may stay mapped.
		service.close();
		assertEquals(0, LireServiceTest.openFiles(home.resolve("index/timeline2")));
	}
}
