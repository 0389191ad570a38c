package com.brametix.model.type;

/**
 * Kinds of media; the mediaType columns hold name().
 */
public enum MediaType {
	Adult, Movie, Music, Image, Document
}
