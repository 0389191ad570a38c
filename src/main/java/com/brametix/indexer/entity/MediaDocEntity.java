/*
 * Adds media columns to the fields inherited from DocEntity and reports DBFile as its index type
 * instead of DOC.
 */
package com.brametix.indexer.entity;

import com.brametix.indexer.IndexType;

import lombok.Getter;
import lombok.Setter;

/**
 * A media file of the DBFile index.
 */
@Getter
@Setter
public class MediaDocEntity extends DocEntity {
	private String partNo;
	private String mediaType;
	private String entName;
	private String category;
	private String maker;
	private String releasedDate;
	private String coverUrl;

	@Override
	public IndexType getIndexType() {
		return IndexType.DBFile;
	}

	@Override
	public String toString() {
		// Extends the inherited text instead of replacing it, so path, file name, title and user
		// still come first.
		return super.toString() + ", partNo=" + partNo + ", entName=" + entName + ", category=" + category;
	}
}
