/*
 * A Lombok bean that selectVideoInfos fills with three columns, or that toVideoInfoEntity copies
 * from a MovieFileEntity; fields it does not set keep "" or 0.
 */
package com.brametix.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * The video facts of one movie file.
 */
@Getter
@Setter
public class VideoInfoEntity {
	private String fileUUID = "";
	private String filePath = "";
	private String mediaType = "";
	private String videoCodec = "";
	private String audioCodec = "";
	private String screenSize = "";
	private long videoLengthFile;

	/** null for null */
	public static VideoInfoEntity toVideoInfoEntity(MovieFileEntity mFile) {
		if (mFile == null) {
			return null;
		}
		VideoInfoEntity info = new VideoInfoEntity();
		info.fileUUID = mFile.getFileUUID();
		info.filePath = mFile.getFilePath();
		info.mediaType = mFile.getMediaType();
		info.videoCodec = mFile.getMetaVideoCodec();
		info.audioCodec = mFile.getMetaAudioCodec();
		info.screenSize = mFile.getMetaScreenSize();
		// The int length widens to the long field; the codec and screen-size values come from the
		// meta columns.
		info.videoLengthFile = mFile.getVideoLengthFile();
		return info;
	}
}
