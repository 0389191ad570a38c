package com.brametix.model.type;

/**
 * Which image of a media file is meant.
 */
public enum ImageViewType {
	Thumbnail
}
