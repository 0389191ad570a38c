/*
 * Checks that FaceExtractEmbedding passes a pure red image to the copied model with channels in R,
 * G, B order and scaled by per-channel means and divisors.
 */
package com.brametix.indexer.vectorop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brametix.TestHome;
import com.brametix.indexer.service.VectorIndexerTest;

import java.awt.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FaceExtractEmbeddingTest {

	@BeforeAll
	static void home() throws Exception {
		VectorIndexerTest.modelIn(TestHome.create());
	}

	/** The stand-in model's 48 values are the 16 block means of R, then G, then B, normalised. */
	@Test
	void aRedImageReachesTheModelAsRgbWithoutAnEarlierNativeLoad() throws Exception {
		try (FaceExtractEmbedding extractor = new FaceExtractEmbedding()) {
			float[] v = extractor.extractEmbedding(VectorIndexerTest.image(Color.RED, false));
			assertEquals(48, v.length);
			// v[0] is the top-left red block mean, which is background only, so (1 − 0.485) /
			// 0.229 gives about 2.25.
			assertEquals((1 - 0.485) / 0.229, v[0], 0.01);
			// v[47] is the bottom-right blue block mean, also background, so (0 − 0.406) / 0.225
			// gives about −1.80.
			assertEquals((0 - 0.406) / 0.225, v[47], 0.01);
		}
	}
}
