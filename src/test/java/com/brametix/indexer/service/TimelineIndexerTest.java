/*
 * Tests TimelineIndexer: timeline frames grabbed from generated videos at a chosen interval,
 * user-labelled frames, paging and counts per media type, hit counting, backup and rebuild, and
 * optimisation. The tests share one indexer singleton and one test home but no fixed order, so
 * each works on its own media ids. The static helpers movie, assertFrame and user are reused by
 * the other timeline test classes.
 */
package com.brametix.indexer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brametix.TestHome;
import com.brametix.dbs.AMDB;
import com.brametix.entity.MovieFileEntity;
import com.brametix.indexer.service.repair.AMTimelineIndexRepair;
import com.brametix.javacv.entity.TimelineEntity;
import com.brametix.javacv.type.TimelineType;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TimelineIndexerTest {
	static Path home;
	/**
	 * The indexer is taken once and shared by every test in the class.
	 */
	static TimelineIndexer indexer;

	@BeforeAll
	static void setUp() throws Exception {
		home = TestHome.create();
		indexer = TimelineIndexer.getInstance();
	}

	/** A video of the given length and its MovieFile row. */
	static MovieFileEntity movie(Path home, String name, int seconds, int seed, String uuid) throws Exception {
		Path video = TestHome.video(home.resolve(name), seconds, seed);
		TestHome.sql("INSERT INTO MovieFile (filePath, fileName, mediaType, fileUUID, metaVideoCodec) VALUES (?, ?, 'Adult', ?, 'h264')",
				video.toString(), name, uuid);
		return AMDB.getMovieFileDB().getMovieFileByColumn("filePath", video.toString());
	}

	/** Asserts the frame fits 350x300 and shows the picture TestHome.video draws at that second. */
	static void assertFrame(byte[] jpeg, int seed, int second) throws Exception {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
		// The frame must be scaled to fit 350x300 and stay wider than 300, which rules out a
		// thumbnail shrunk further.
		assertTrue(img.getWidth() <= 350 && img.getHeight() <= 300 && img.getWidth() > 300, img.getWidth() + "x" + img.getHeight());
		// Hue is (seed·0.37 + second·0.11) mod 1. For seed 1 at second 2 that gives 0.59, with
		// saturation 0.8 and brightness 0.9.
		Color want = Color.getHSBColor((seed * 0.37f + second * 0.11f) % 1f, 0.8f, 0.9f);
		Color got = new Color(img.getRGB(6, 6));
		// Red, green and blue differences at pixel (6,6) are summed. Under 60 allows for JPEG loss
		// while still telling one second's colour from the next.
		int diff = Math.abs(want.getRed() - got.getRed()) + Math.abs(want.getGreen() - got.getGreen()) + Math.abs(want.getBlue() - got.getBlue());
		assertTrue(diff < 60, "second " + second + ": " + want + " vs " + got);
	}

	static TimelineEntity user(MovieFileEntity mFile, long timeMs, String label) {
		TimelineEntity t = new TimelineEntity();
		// The entry is a User-type frame for mFile with no image data. Callers add the image
		// themselves, or extract it.
		t.injectInfo(mFile, TimelineType.User);
		t.setTimeMs(timeMs);
		t.setLabel(label);
		return t;
	}

	@Test
	void createTimelineGrabsAFrameEverySecondsAndKeepsUserFrames() throws Exception {
		MovieFileEntity mFile = movie(home, "a.mp4", 5, 1, "0f8a7dec3afa3afd8f1041bdf09fbbf3-1434170689");
		// At a 1-second interval, a 5-second video gives frames at 0, 1000, 2000, 3000 and 4000
		// ms.
		List<TimelineEntity> auto = indexer.createTimeline(new NullProgressMonitor(), mFile, 1, false);
		assertEquals(5, auto.size());
		for (int i = 0; i < 5; i++) {
			assertEquals(i * 1000, auto.get(i).getTimeMs());
			assertFrame(auto.get(i).getImageData(), 1, i);
		}
		// A user frame at 2500 ms shows the picture drawn for second 2.
		TimelineEntity mine = indexer.extractTimelineThumb(mFile.getFilePath(), user(mFile, 2500, "kiss"));
		assertFrame(mine.getImageData(), 1, 2);
		indexer.updateIndex(mine);
		// The test expects six entries from the false call, against four after the true call
		// below.
		assertEquals(6, indexer.createTimeline(new NullProgressMonitor(), mFile, 2, false).size());

		indexer.createTimeline(new NullProgressMonitor(), mFile, 2, true);
		List<TimelineEntity> list = indexer.getTimelineListByMediaId(mFile.getDocId());
		// The true call rebuilds the auto frames at a 2-second interval, 0, 2000 and 4000, and
		// keeps the user frame at 2500. The list comes back sorted by time.
		assertEquals(List.of(0L, 2000L, 2500L, 4000L), list.stream().map(TimelineEntity::getTimeMs).toList());
		assertEquals("kiss", list.get(2).getLabel());
		assertFrame(indexer.getTimelineEntity(list.get(1).getDocId()).getImageData(), 1, 2);

		// Thumbnails are made for the given entries, so the 3000 ms entry gets the picture for
		// second 3.
		List<TimelineEntity> again = indexer.makeTimelineThumb(mFile, List.of(user(mFile, 3000, "")));
		assertFrame(again.get(0).getImageData(), 1, 3);

		// Deleting the media timeline removes only the auto frames. The user frame survives and is
		// listed by both lookups.
		indexer.deleteMediaTimeline(mFile.getDocId());
		list = indexer.getTimelineListByMediaId(mFile.getDocId());
		assertEquals(1, list.size());
		assertEquals(TimelineType.User, list.get(0).getTimelineType());
		assertEquals(list.get(0).getDocId(), indexer.getUserTimelineList(mFile.getDocId()).get(0).getDocId());
	}

	@Test
	void listsPagesAndCountsUserFramesAndRefusesFramesWithoutImage() throws Exception {
		// This file has no path on disk. Each entry carries a one-byte image so that it can be
		// indexed without extraction.
		MovieFileEntity mFile = new MovieFileEntity();
		mFile.setFileUUID("media-b");
		mFile.setMediaType("Movie");
		List<TimelineEntity> list = new ArrayList<>();
		for (int i = 0; i < 30; i++) {
			TimelineEntity t = user(mFile, i, "");
			t.setImageData(new byte[] { 1 });
			list.add(t);
		}
		TimelineEntity noImage = user(mFile, 5000, "");
		list.add(noImage);
		indexer.updateIndex(list);
		// Entries without image data are refused, whether they come in a batch or alone, and the
		// total count does not change.
		indexer.updateIndex(noImage);
		int before = indexer.getTimelineTotalCount();
		indexer.updateIndex(user(mFile, 6000, ""));
		assertEquals(before, indexer.getTimelineTotalCount());
		assertNull(indexer.getTimelineEntity(noImage.getDocId()));

		assertEquals(30, indexer.getUserTimelineTotalNo("Movie"));
		// Page 2 with a page size of 20 holds the last 10 of the 30 user frames.
		assertEquals(10, indexer.getUserTimelineList("Movie", 2, 20).size());
		assertEquals(0, indexer.getUserTimelineTotalNo("Music"));
	}

	/** Paths of different lengths score apart, so a plain search would count only about a thousand. */
	@Test
	void countsEveryHitOfAWordInManyPaths() throws Exception {
		MovieFileEntity mFile = new MovieFileEntity();
		mFile.setFileUUID("media-many");
		List<TimelineEntity> list = new ArrayList<>();
		for (int i = 0; i < 1500; i++) {
			// Zero to six extra "x " words make the path lengths differ while every path keeps the
			// word clip.
			mFile.setFilePath("/movies/clip " + "x ".repeat(i % 7) + i + ".mp4");
			TimelineEntity t = user(mFile, i, "");
			t.setImageData(new byte[] { 1 });
			list.add(t);
		}
		indexer.updateIndex(list);
		Query clip = new TermQuery(new Term("filePath", "clip"));
		// Both overloads, a list of queries and a BooleanQuery builder, must count all 1500 hits.
		assertEquals(1500, indexer.getTotalHitsDoc(List.of(clip)));
		assertEquals(1500, indexer.getTotalHitsDoc(new BooleanQuery.Builder().add(clip, BooleanClause.Occur.MUST)));
		// The 1500 entries are removed again so that they do not change the counts of other tests.
		indexer.deleteIndex(new Term("mediaId", "media-many"));
	}

	@Test
	void backupThenRebuildRestoresUserFramesAndOptimizeDropsGoneMedia() throws Exception {
		MovieFileEntity mFile = movie(home, "c.mp4", 3, 2, "9a8a7dec3afa3afd8f1041bdf09fbbf3-1434170690");
		indexer.createTimeline(new NullProgressMonitor(), mFile, 1, true);
		// Adding a labelled user frame is what makes a backup needed.
		indexer.updateIndex(indexer.extractTimelineThumb(mFile.getFilePath(), user(mFile, 1000, "here")));
		assertTrue(AMTimelineIndexRepair.isNeedBackup());
		indexer.backupIfNeed();
		// The backup is a JSON file under index/backup that holds the user frames and their
		// labels.
		assertTrue(Files.readString(home.resolve("index/backup/userTimelineList.json")).contains("here"));
		assertFalse(AMTimelineIndexRepair.isNeedBackup());

		// After rebuild only the user frame is left, and its image again shows second 1 of the
		// seed-2 video.
		indexer.rebuild();
		List<TimelineEntity> list = indexer.getTimelineListByMediaId(mFile.getDocId());
		assertEquals(1, list.size());
		assertEquals("here", list.get(0).getLabel());
		assertFrame(list.get(0).getImageData(), 2, 1);

		MovieFileEntity gone = new MovieFileEntity();
		gone.setFileUUID("gone");
		gone.setFilePath(home.resolve("gone.mp4").toString());
		TimelineEntity t = user(gone, 0, "");
		t.setImageData(new byte[] { 1 });
		indexer.updateIndex(t);
		// optimizeTimeline returns the number of entries it dropped. Here that is 1, the entry
		// whose file is missing, while c's user frame stays.
		assertEquals(1, indexer.optimizeTimeline(new NullProgressMonitor()));
		assertNull(indexer.getTimelineEntity(t.getDocId()));
		assertEquals(1, indexer.getTimelineListByMediaId(mFile.getDocId()).size());
	}
}
