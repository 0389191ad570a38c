/*
 * Grabs one still frame from a video with FFmpeg at IMAGE_WIDTH by IMAGE_HEIGHT and stores it as
 * bytes, with its timestamp, in a LireEntity. extractImageForCompare asks getFixedSnapTime for a
 * seek point based on the video length, seeks there, grabs a frame, converts it to a BufferedImage
 * and encodes it through ImageUtil. The size fields are public mutable statics that are read on
 * each call.
 */
package com.brametix.indexer.lire;

import com.brametix.indexer.entity.LireEntity;
import com.brametix.javacv.util.JavaCVUtil;
import com.brametix.util.ImageUtil;
import com.brametix.util.benchmark.BenchmarkTimer;

import java.awt.image.BufferedImage;

import lombok.SneakyThrows;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;

public class LireImageExtractor {
	public static int IMAGE_WIDTH 	= 400;
	public static int IMAGE_HEIGHT 	= 300;
	
	static {
		JavaCVUtil.setLogLevelQuiet();
	}
	
	@SneakyThrows
	public static LireEntity extractImageForCompare(String filePath, LireEntity entity) {
		BenchmarkTimer bm = new BenchmarkTimer();
		bm.start();
		entity.setFilePath(filePath);
		// An entity that already holds image data comes back with only its path set, and the file
		// is never opened.
		if(entity.getImageData() != null) {
			return entity;
		}
		
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(filePath);
		grabber.setImageWidth(IMAGE_WIDTH);
		grabber.setImageHeight(IMAGE_HEIGHT);
		try {
		    try(Java2DFrameConverter java2dFrameConverter = new Java2DFrameConverter();) {
		    	grabber.start();
				long totalTime = grabber.getLengthInTime();
				
				long readTime = getFixedSnapTime(totalTime);
				entity.setTimeMicroSec(readTime);
				System.out.println("totalTime:" + totalTime + ", readTime :" + readTime );
				// Videos of one second or less get -1, so the entity comes back with timeMicroSec
				// -1 and no image data.
				if(readTime > 0) {
			        grabber.setTimestamp(readTime, true);
			        Frame frame = grabber.grabImage();
			        BufferedImage img = java2dFrameConverter.convert(frame);
			        
			        if(img != null) {
		    	    	byte[] imgData = ImageUtil.toByteArray(img);
		    	    	entity.setImageData(imgData);
		    	    }
				}
		        
		    }
		 } catch (FFmpegFrameGrabber.Exception e) {
			 e.printStackTrace();
			 // A grabber failure gives the caller null instead of the entity, and the finally
			 // block still closes the grabber.
			 return null;
		 }finally {
			 try { grabber.close(); }catch(FrameGrabber.Exception e) {e.printStackTrace();};
		 }
		bm.stop();
		return entity;
	}
	
	
	/**
	 * Lengths are in microseconds and each bound is strict: 20 minutes seeks to 10 minutes,
	 * exactly 15 minutes to 3 minutes, and 2 minutes to 30 seconds.
	 */
	protected static long getFixedSnapTime(long totalTime) {
		long sec = 1_000_000;
		
		long min = 60 * sec;
		
		if(totalTime > 15 * min) {
			return 10 * min;
		}else if(totalTime > 5 * min) {
			return 3 * min;
		}else if(totalTime > 1 * min) {
			return 30 * sec;
		}else if(totalTime > 1* sec) {
			return 1 * sec;
		}else {
			return -1;
		}
	}
	
	
	
	public static void main (String[] args) {
		LireEntity entity = new LireEntity();
		String filePath = args.length > 0 ? args[0] : "E:\\[Movie]\\[중국영화]\\구품지마관.Hail.the.Judge.1994.mkv";
		entity = extractImageForCompare(filePath, entity);
	}
	
	
	
	
}
