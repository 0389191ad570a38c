package com.brametix.indexer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brametix.TestHome;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IndexCheckerTest {

	@BeforeAll
	static void home() throws Exception {
		TestHome.create();
	}

	@Test
	void mainPrintsTheMasterIndexLastCommit() throws Exception {
		assertEquals("segments_1\n", TestHome.printed(() -> IndexChecker.main(new String[0])).replace("\r", ""));
	}
}
