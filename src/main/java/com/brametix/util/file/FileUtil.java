/*
 * Static helpers that build and delete files, read a name's extension, tell image files by that
 * extension, and render byte counts as short sizes. getFileExt looks only at the last name
 * segment, and isImageFile builds on it.
 */
package com.brametix.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class FileUtil {
	private static final String[] IMAGE_EXT = { "jpg", "jpeg", "png", "gif", "bmp", "webp", "tif", "tiff" };

	/**
	 * Each later part becomes a child of the path built so far, so ("a", "b", "c") gives a/b/c.
	 * parts must hold at least one element, or parts[0] throws.
	 */
	public static File getFile(String... parts) {
		File file = new File(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			file = new File(file, parts[i]);
		}
		return file;
	}

	/** Deletes a file, or a folder with all it holds. */
	public static void delete(File file) throws IOException {
		if (!file.exists()) {
			return;
		}
		try (Stream<Path> paths = Files.walk(file.toPath())) {
			// Reverse order puts every child path before its parent, so each folder is already
			// empty when Files.delete reaches it.
			for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(path);
			}
		}
	}

	public static void delete(String path) throws IOException {
		delete(new File(path));
	}

	public static String getFileName(String path) {
		return new File(path).getName();
	}

	/** The extension without the dot, e.g. "xlsx"; "" when there is none. */
	public static String getFileExt(String path) {
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		// A leading dot counts, so ".bashrc" gives "bashrc", and "x.tar.gz" gives "gz".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static boolean isImageFile(String name) {
		String ext = getFileExt(name).toLowerCase();
		for (String imageExt : IMAGE_EXT) {
			if (imageExt.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	/** e.g. "1.5 MB" */
	public static String getHumanSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB", "PB" };
		double size = bytes;
		int unit = -1;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		// For 1536 bytes, one division gives 1.5 with unit 0, printed as "1.5 KB". Past PB the
		// loop stops dividing, so larger sizes stay in PB.
		return String.format("%.1f %s", size, units[unit]);
	}
}
