/*
 * Reads frames from video files with FFmpeg through JavaCV, scales each to fit a width by height
 * box and stores it as JPEG bytes on TimelineEntity objects. Every public entry point ends in the
 * list variant, which opens one grabber for the whole list and seeks to each entity's time in
 * turn. Timelines are built either every given number of seconds or once at a tenth of the file's
 * length, and that length comes from a separate grabber opened by getLengthMs.
 */
package com.brametix.javacv.operator;

import com.brametix.entity.MovieFileEntity;
import com.brametix.javacv.entity.TimelineEntity;
import com.brametix.javacv.type.TimelineGenerateType;
import com.brametix.javacv.util.JavaCVUtil;
import com.brametix.util.ImageUtil;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frames of video files, through FFmpeg, as JPEG images scaled to fit a given size.
 */
public class ImageExtractor {
	private static final Logger logger = LoggerFactory.getLogger(ImageExtractor.class);

	static {
		// Runs once when the class loads, so FFmpeg's own log is silenced before any grabber here
		// is created.
		JavaCVUtil.setLogLevelQuiet();
	}

	/**
	 * Sets the frame at the entity's time (and at its end time into imageDataEnd); the image stays
	 * null when the video can't be read.
	 */
	public static TimelineEntity extractTimelineImage(String mediaPath, TimelineEntity timeline, int width, int height) {
		getTimelineImage(mediaPath, List.of(timeline), width, height);
		return timeline;
	}

	/** One frame every sec seconds of the file, from its start. */
	public static List<TimelineEntity> getTimelineImage(TimelineGenerateType type, MovieFileEntity mFile, long sec, int width, int height) {
		List<TimelineEntity> list = new ArrayList<>();
		long lengthMs = getLengthMs(mFile.getFilePath());
		// With sec at zero or below, or a length of 0 from an unreadable file, no timeline is
		// made; a 25000 ms file with sec 10 gives times 0, 10000 and 20000.
		for (long ms = 0; sec > 0 && ms < lengthMs; ms += sec * 1000) {
			TimelineEntity timeline = new TimelineEntity();
			timeline.setMediaId(mFile.getDocId());
			timeline.setMediaType(mFile.getMediaType());
			timeline.setFilePath(mFile.getFilePath());
			timeline.setTimeMs(ms);
			list.add(timeline);
		}
		return getTimelineImage(mFile.getFilePath(), list, width, height);
	}

	/** Sets the frames at the given timelines' times; returns the same list. */
	public static List<TimelineEntity> getTimelineImage(String filePath, List<TimelineEntity> timelineList, int width, int height) {
		// Any exception ends the loop, so later entities keep null images, but the list is still
		// returned.
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(filePath);
				Java2DFrameConverter converter = new Java2DFrameConverter()) {
			grabber.start();
			double fps = grabber.getVideoFrameRate();
			for (TimelineEntity timeline : timelineList) {
				timeline.setFps(fps);
				timeline.setTotalFrame(grabber.getLengthInVideoFrames());
				// The frame number at the entity's time, e.g. 12500 ms at 24 fps gives 300.
				timeline.setThumbFrame(Math.round(timeline.getTimeMs() * fps / 1000));
				timeline.setImageData(grab(grabber, converter, timeline.getTimeMs(), width, height));
				// The end frame is grabbed only when the end time lies after the start time.
				if (timeline.getTimeMsEnd() > timeline.getTimeMs()) {
					timeline.setImageDataEnd(grab(grabber, converter, timeline.getTimeMsEnd(), width, height));
				}
			}
			grabber.stop();
		} catch (Exception e) {
			logger.warn("frames can't be read from " + filePath + ": " + e);
		}
		return timelineList;
	}

	/** One frame that stands for the file, a tenth into it; null when none can be read. */
	public static TimelineEntity getTimelineImage(String filePath, String mediaType, int width, int height) {
		TimelineEntity timeline = new TimelineEntity();
		timeline.setFilePath(filePath);
		timeline.setMediaType(mediaType);
		// An unreadable file has length 0, so the frame is then sought at time 0.
		timeline.setTimeMs(getLengthMs(filePath) / 10);
		extractTimelineImage(filePath, timeline, width, height);
		return timeline.getImageData() == null ? null : timeline;
	}

	private static long getLengthMs(String filePath) {
		try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(filePath)) {
			grabber.start();
			// FFmpeg reports the length in microseconds; dividing by 1000 gives milliseconds.
			long lengthMs = grabber.getLengthInTime() / 1000;
			grabber.stop();
			return lengthMs;
		} catch (Exception e) {
			logger.warn("length can't be read from " + filePath + ": " + e);
			return 0;
		}
	}

	private static byte[] grab(FFmpegFrameGrabber grabber, Java2DFrameConverter converter, long timeMs, int width, int height) throws Exception {
		// The grabber takes its timestamp in microseconds.
		grabber.setTimestamp(timeMs * 1000, true);
		// grabImage returns only video frames and null at the end of the stream, which yields null
		// bytes.
		Frame frame = grabber.grabImage();
		BufferedImage img = frame == null ? null : converter.convert(frame);
		return img == null ? null : ImageUtil.toByteArray(fit(img, width, height));
	}

	private static BufferedImage fit(BufferedImage img, int width, int height) {
		// The smaller ratio keeps the aspect and fits both sides, e.g. 1920x1080 into 320x240
		// gives min(0.1667, 0.2222), so 320x180; smaller images are enlarged.
		double ratio = Math.min((double) width / img.getWidth(), (double) height / img.getHeight());
		// At least one pixel per side, so extreme aspect ratios still produce an image.
		int w = Math.max(1, (int) (img.getWidth() * ratio));
		int h = Math.max(1, (int) (img.getHeight() * ratio));
		// A BGR image has no alpha, so ImageUtil can write it as JPEG as it is.
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return scaled;
	}
}
