/*
 * Names the twelve LIRE global image features, each constant holding the feature class of the same
 * simple name. getExtractor returns that class.
 */
package com.brametix.indexer.type;

import net.semanticmetadata.lire.imageanalysis.features.GlobalFeature;
import net.semanticmetadata.lire.imageanalysis.features.global.AutoColorCorrelogram;
import net.semanticmetadata.lire.imageanalysis.features.global.BinaryPatternsPyramid;
import net.semanticmetadata.lire.imageanalysis.features.global.CEDD;
import net.semanticmetadata.lire.imageanalysis.features.global.ColorLayout;
import net.semanticmetadata.lire.imageanalysis.features.global.EdgeHistogram;
import net.semanticmetadata.lire.imageanalysis.features.global.FCTH;
import net.semanticmetadata.lire.imageanalysis.features.global.FuzzyOpponentHistogram;
import net.semanticmetadata.lire.imageanalysis.features.global.JCD;
import net.semanticmetadata.lire.imageanalysis.features.global.JpegCoefficientHistogram;
import net.semanticmetadata.lire.imageanalysis.features.global.LocalBinaryPatterns;
import net.semanticmetadata.lire.imageanalysis.features.global.PHOG;
import net.semanticmetadata.lire.imageanalysis.features.global.ScalableColor;

/**
 * The LIRE global features indexed for each image.
 */
public enum AMLireExtractor {
	/**
	 * Inside this enum each constant shares its name with an imported class. CEDD.class is a class
	 * literal, so it still names the LIRE class.
	 */
	CEDD(CEDD.class),
	FCTH(FCTH.class),
	PHOG(PHOG.class),
	JCD(JCD.class),
	AutoColorCorrelogram(AutoColorCorrelogram.class),
	ColorLayout(ColorLayout.class),
	EdgeHistogram(EdgeHistogram.class),
	BinaryPatternsPyramid(BinaryPatternsPyramid.class),
	FuzzyOpponentHistogram(FuzzyOpponentHistogram.class),
	JpegCoefficientHistogram(JpegCoefficientHistogram.class),
	LocalBinaryPatterns(LocalBinaryPatterns.class),
	/**
	 * Declaration order fixes ordinal() and the order of values(), so reordering changes any code
	 * that relies on either.
	 */
	ScalableColor(ScalableColor.class);

	/**
	 * The bound limits this to LIRE GlobalFeature types.
	 */
	private final Class<? extends GlobalFeature> extractor;

	AMLireExtractor(Class<? extends GlobalFeature> extractor) {
		this.extractor = extractor;
	}

	public Class<? extends GlobalFeature> getExtractor() {
		// Returns the class itself, so creating feature instances is left to the caller.
		return extractor;
	}
}
