package com.brametix.indexer.entity;

import com.brametix.entity.AMEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * One image of a media file in the LIRE index. The time is kept in milliseconds.
 */
@Getter
@Setter
public class LireEntity extends AMEntity {
	public enum LireType {
		Compare
	}

	private String docId = "";
	private String filePath = "";
	private String fileName = "";
	private String mediaType = "";
	private String imageType = "";
	private String lireType = LireType.Compare.name();
	private String mediaId = "";
	private byte[] imageData;
	private double hitScore;
	private long timeMs;

	/** the id that was set, else the media id, else the file path */
	@Override
	public String getDocId() {
		if (!docId.isEmpty()) {
			return docId;
		}
		return mediaId.isEmpty() ? filePath : mediaId;
	}

	public long getTime() {
		return timeMs;
	}

	public void setTime(long timeMs) {
		this.timeMs = timeMs;
	}

	public void setTimeMicroSec(long timeMicroSec) {
		this.timeMs = timeMicroSec / 1000;
	}

	@Override
	public String toString() {
		return "LireEntity[" + getDocId() + ", " + filePath + ", " + hitScore + "]";
	}
}
