package com.brametix.entity;

/**
 * A media file as the document indexers read it.
 */
public interface MediaFileEntity {
	String getMediaType();
	String getPartNo();
	String getFilePath();
	String getFileDate();
	String getFileFullName();
	String getTitle();
	String getEntName();
	String getCategory();
	String getMaker();
	String getReleasedDate();
	String getCoverUrl();
	String getDesc();
	long getFileSize();
}
