/*
 * Lombok supplies accessors for every column; strings start as "" and the two image arrays as
 * null. The index id, file name and existence check all derive from filePath, and the list getters
 * split the tilde-delimited columns.
 */
package com.brametix.entity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the MovieFile table. Multi-valued columns (entName, category, myGroup) hold "~a~b~".
 */
@Getter
@Setter
public class MovieFileEntity extends AMEntity implements MediaFileEntity {
	private String filePath = "";
	private String fileName = "";
	private String mediaType = "";
	private String mediaGroup = "";
	private String region = "";
	private String partNo = "";
	private String coverUrl = "";
	private String title = "";
	private String releasedDate = "";
	private String maker = "";
	private String label = "";
	private String director = "";
	private String desc = "";
	private String refUrl = "";
	private String metaAudioCodec = "";
	private String metaVideoCodec = "";
	private String metaScreenSize = "";
	private String metaEncoder = "";
	private String metaCreationTime = "";
	private String metaTitle = "";
	private String metaComment = "";
	private String partGubun = "";
	private String fileUUID = "";
	private String regDate = "";
	private String entName = "";
	private String category = "";
	private String myTag = "";
	private String myGroup = "";
	private String volumeSN = "";
	private String folderPath = "";
	private String fileDate = "";
	private long fileSize;
	private int myRate;
	private int netRate;
	private int videoLengthFile;
	private int indexStatus;
	private byte[] thumb;
	private byte[] cover;

	/** fileUUID, or the file path when there is none */
	@Override
	public String getDocId() {
		// An empty fileUUID falls back to the path, e.g. a row with no UUID at /m/a.mp4 gets the
		// id /m/a.mp4.
		return fileUUID.isEmpty() ? filePath : fileUUID;
	}

	@Override
	public String getFileFullName() {
		// Takes only the last path segment, e.g. /m/a.mp4 gives a.mp4; the file need not exist.
		return new File(filePath).getName();
	}

	public List<String> getEntNameList() {
		return split(entName);
	}

	public List<String> getCategoryList() {
		return split(category);
	}

	public List<String> getMyGroupList() {
		return split(myGroup);
	}

	public boolean isExist() {
		// Checks the file system on each call, so the answer can change between calls.
		return new File(filePath).exists();
	}

	/** the values of a "~a~b~" column */
	private static List<String> split(String values) {
		List<String> list = new ArrayList<>();
		// Empty pieces from the leading and trailing tildes are dropped, e.g. "~a~b~" gives [a, b]
		// and "" gives an empty list; a null value set through the setter throws
		// NullPointerException here.
		for (String value : values.split("~")) {
			if (!value.isEmpty()) {
				list.add(value);
			}
		}
		return list;
	}

	@Override
	public String toString() {
		return "MovieFileEntity[" + getDocId() + ", " + filePath + ", " + mediaType + ", " + title + "]";
	}
}
