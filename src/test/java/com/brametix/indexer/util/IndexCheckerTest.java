/*
 * Runs IndexChecker.main against a fresh home and checks its printed output.
 */
package com.brametix.indexer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brametix.TestHome;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IndexCheckerTest {

	@BeforeAll
	static void home() throws Exception {
		TestHome.create();
	}

	@Test
	void mainPrintsTheMasterIndexLastCommit() throws Exception {
		// Carriage returns are stripped so that the expected line ending matches on Windows.
		assertEquals("segments_1\n", TestHome.printed(() -> IndexChecker.main(new String[0])).replace("\r", ""));
	}

	@Test
	void mainEndsWhenTheIndexFolderCannotBeMade() throws Exception {
		String old = System.getProperty("am.home");
		// A plain file named "index" stops the index folder from being created.
		Files.writeString(TestHome.create().resolve("index"), "a file, not a folder");
		try {
			assertEquals("", TestHome.printed(() -> IndexChecker.main(new String[0])));
		} finally {
			// Restores am.home so that later tests in the same JVM use the earlier home.
			System.setProperty("am.home", old);
		}
	}
}
