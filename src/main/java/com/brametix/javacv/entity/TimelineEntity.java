package com.brametix.javacv.entity;

import com.brametix.entity.AMEntity;
import com.brametix.entity.MovieFileEntity;
import com.brametix.entity.VideoInfoEntity;
import com.brametix.javacv.type.TimelineType;

import lombok.Getter;
import lombok.Setter;

/**
 * One frame of a movie file at a time, with its JPEG image.
 */
@Getter
@Setter
public class TimelineEntity extends AMEntity implements Comparable<TimelineEntity> {
	private String docId = "";
	private String mediaId = "";
	private String mediaType = "";
	private String filePath = "";
	private String fileName = "";
	private String partNo = "";
	private String label = "";
	private String videoCodec = "";
	private String audioCodec = "";
	private String screenSize = "";
	private TimelineType timelineType = TimelineType.Auto;
	private byte[] imageData;
	private byte[] imageDataEnd;
	private long timeMs;
	private long timeMsEnd;
	private long thumbFrame;
	private long totalFrame;
	private long createDate;
	/** the time format's date: since 20230103 times are in ms (older entries are read as 0) */
	private long version = 20230103;
	private long videoLengthFile;
	private double fps;
	private int myRate;
	private int versionNo;

	/** the id that was set, else one made of the media id, the type and the time; "" without media id */
	@Override
	public String getDocId() {
		if (!docId.isEmpty() || mediaId.isEmpty()) {
			return docId;
		}
		return mediaId + "_" + timelineType.name() + "_" + timeMs;
	}

	public void setTimelineType(TimelineType timelineType) {
		this.timelineType = timelineType;
	}

	/** the type's name; "" keeps the current type */
	public void setTimelineType(String name) {
		if (!name.isEmpty()) {
			this.timelineType = TimelineType.valueOf(name);
		}
	}

	public String getTimeStr() {
		return toTimeStr(timeMs);
	}

	public String getTimeEndStr() {
		return toTimeStr(timeMsEnd);
	}

	private static String toTimeStr(long ms) {
		long sec = ms / 1000;
		return String.format("%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
	}

	public void injectInfo(VideoInfoEntity info) {
		videoCodec = info.getVideoCodec();
		audioCodec = info.getAudioCodec();
		screenSize = info.getScreenSize();
		videoLengthFile = info.getVideoLengthFile();
	}

	public void injectInfo(MovieFileEntity mFile, TimelineType type) {
		mediaId = mFile.getDocId();
		mediaType = mFile.getMediaType();
		filePath = mFile.getFilePath();
		fileName = mFile.getFileName();
		partNo = mFile.getPartNo();
		myRate = mFile.getMyRate();
		timelineType = type;
		createDate = System.currentTimeMillis();
		injectInfo(VideoInfoEntity.toVideoInfoEntity(mFile));
	}

	@Override
	public int compareTo(TimelineEntity other) {
		return Long.compare(timeMs, other.timeMs);
	}

	@Override
	public String toString() {
		return "TimelineEntity[" + getDocId() + ", " + timelineType + ", " + getTimeStr() + ", " + filePath + "]";
	}
}
