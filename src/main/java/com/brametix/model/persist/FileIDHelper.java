package com.brametix.model.persist;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * File ids: the current AM hash (32 hex digits, '-', epoch seconds) and the older UUIDs.
 */
public class FileIDHelper {
	private static final Pattern AM_HASH = Pattern.compile("[0-9a-fA-F]{32}-\\d+");
	private static final Pattern UUID_FORMAT = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	/** the id of the older format, made from the file's name and size; null when it can't be read */
	public static String getOldId(File file) {
		if (!file.isFile()) {
			return null;
		}
		return UUID.nameUUIDFromBytes((file.getName() + ":" + file.length()).getBytes(StandardCharsets.UTF_8)).toString();
	}

	public static boolean isAMHash(String id) {
		return id != null && AM_HASH.matcher(id).matches();
	}

	/** true for an AM hash or a UUID, false for a file path */
	public static boolean isUUID(String id) {
		return isAMHash(id) || (id != null && UUID_FORMAT.matcher(id).matches());
	}
}
