/*
 * String constants naming index fields for LIRE, mapping each constant to its stored field name.
 */
package com.brametix.indexer.lire;

/**
 * for LIRE
 *
 */
public interface IndexField {
	public static final String DOC_ID = "imageUniqueId";
	public static final String FILEPATH = "filePath";
	public static final String IMAGE_TYPE = "imageType";
	public static final String MEDIA_TYPE = "mediaType";
	public static final String IMAGE_DATA = "imageData";
}
