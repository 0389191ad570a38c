package com.brametix.indexer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brametix.TestHome;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IndexCheckerTest {

	@BeforeAll
	static void home() throws Exception {
		TestHome.create();
	}

	@Test
	void mainPrintsTheMasterIndexLastCommit() {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			IndexChecker.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("segments_1\n", bytes.toString().replace("\r", ""));
	}
}
