/*
 * Checks that TimelineIndexer upgrades entries written by TimelineService and by AMTimelineIndexer
 * when it reads them. Each index is closed before the next one is opened. Freezing mode holds back
 * the upgrade, and deleting a media timeline also works on upgraded entries.
 */
package com.brametix.indexer.service;

import static com.brametix.indexer.service.TimelineIndexerTest.user;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brametix.TestHome;
import com.brametix.dbs.AMDB;
import com.brametix.entity.MovieFileEntity;
import com.brametix.javacv.entity.TimelineEntity;
import com.brametix.javacv.type.TimelineType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class TimelineUpgradeTest {

	static MovieFileEntity row(String path, String uuid) throws Exception {
		// Every row gets file name a.mp4 and codec h264, which the upgrade is expected to copy
		// into the entries.
		TestHome.sql("INSERT INTO MovieFile (filePath, fileName, mediaType, fileUUID, metaVideoCodec) VALUES (?, 'a.mp4', 'Adult', ?, 'h264')", path, uuid);
		return AMDB.getMovieFileDB().getMovieFileByColumn("fileUUID", uuid);
	}

	static TimelineEntity entry(MovieFileEntity mFile, long time, String label) {
		TimelineEntity t = user(mFile, time, label);
		t.setImageData(new byte[] { 1 });
		t.setVersion(0); // written before times were kept in ms
		return t;
	}

	@Test
	void currentIndexerUpgradesEntriesOfOlderGenerationsOnReadUnlessFreezing() throws Exception {
		Path home = TestHome.create();
		// a and c are written through TimelineService as Auto entries, and b through
		// AMTimelineIndexer, which also deletes c's timeline.
		MovieFileEntity a = row("/m/a.mp4", "uuid-a"), b = row("/m/b.mp4", "uuid-b"), c = row("/m/c.mp4", "uuid-c");
		List<TimelineEntity> old = List.of(entry(a, 12, "from-service"), entry(c, 7, ""));
		old.forEach(t -> t.setTimelineType(TimelineType.Auto));
		TimelineService.getInstance().updateTimelineIndex(a, old.subList(0, 1));
		TimelineService.getInstance().updateTimelineIndex(c, old.subList(1, 2));
		TimelineService.main(new String[0]);
		// The service is closed before the next indexer opens the index, and that indexer is
		// closed in turn before TimelineIndexer opens it.
		TimelineService.getInstance().close();
		AMTimelineIndexer middle = AMIndexerManager.getAMTimelineIndexer();
		middle.updateIndex(entry(b, 5000, "from-am"));
		middle.deleteMediaTimeline(c.getDocId());
		assertEquals(0, middle.getTimelineListByMediaId(c.getDocId()).size());
		middle.close();

		TimelineIndexer current = TimelineIndexer.getInstance();
		Files.writeString(home.resolve("am.properties"), "Freezing_Mode=true\n");
		// While freezing is on, reading leaves a's entry at version 0.
		current.getTimelineListByMediaId(a.getDocId());
		assertEquals(0, current.getTimelineListByMediaId(a.getDocId()).get(0).getVersionNo());
		Files.delete(home.resolve("am.properties"));
		// The first read after freezing is switched off performs the upgrade, and the second read
		// checks the result.
		current.getTimelineListByMediaId(a.getDocId());
		List<TimelineEntity> list = current.getTimelineListByMediaId(a.getDocId());
		assertEquals(1, list.size());
		assertEquals(TimelineIndexer.TIMELINE_VERSION_NO, list.get(0).getVersionNo());
		assertEquals("h264", list.get(0).getVideoCodec());
		// The old value 12 is read as seconds and becomes 12000 ms.
		assertEquals(12000, list.get(0).getTimeMs());
		assertEquals("from-service", list.get(0).getLabel());
		TimelineEntity fromMiddle = current.getTimelineListByMediaId(b.getDocId()).get(0);
		assertEquals("from-am", fromMiddle.getLabel());
		// b's entry, written by AMTimelineIndexer, is also brought to TIMELINE_VERSION_NO.
		assertEquals(TimelineIndexer.TIMELINE_VERSION_NO, fromMiddle.getVersionNo());

		// Deleting works on the upgraded entries too.
		current.deleteMediaTimeline(a.getDocId());
		assertEquals(0, current.getTimelineListByMediaId(a.getDocId()).size());
	}
}
