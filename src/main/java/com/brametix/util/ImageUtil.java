package com.brametix.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

public class ImageUtil {

	/** Decodes the bytes into a 3-byte BGR image; null for null or unreadable bytes. */
	public static BufferedImage toBufferedImage(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null || img.getType() == BufferedImage.TYPE_3BYTE_BGR) {
				return img;
			}
			BufferedImage bgr = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
			bgr.getGraphics().drawImage(img, 0, 0, null);
			return bgr;
		} catch (IOException e) {
			return null;
		}
	}

	/** JPEG bytes of the image. */
	public static byte[] toByteArray(BufferedImage img) throws IOException {
		BufferedImage rgb = img;
		if (img.getColorModel().hasAlpha()) {
			rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
			rgb.getGraphics().drawImage(img, 0, 0, null);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(rgb, "jpg", out);
		return out.toByteArray();
	}

	/** The bytes of an image file; null when it can't be read. */
	public static byte[] toImageByte(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			return null;
		}
	}
}
