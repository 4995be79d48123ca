/*
 * Offers string helpers that split a path at its last '/' and last '.', plus a null-tolerant
 * existence check on the file system.
 */
package org.bralalio.util;

import java.io.File;

public class FileUtils {

	/**
	 * The last segment of a path or URL, with its extension: "/mnt/sdcard/MyFile.3gp" gives
	 * "MyFile.3gp".
	 */
	public static String getFileName(String path) {
		// Without any '/', lastIndexOf gives -1 and the whole string is returned, so "song.mp3"
		// stays "song.mp3".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The extension of the file name without the dot, or "" when it has none.
	 */
	public static String getFileExtension(String path) {
		String fileName = getFileName(path);
		// Only the last dot counts: "archive.tar.gz" gives "gz", "a." gives "" and ".profile"
		// gives "profile".
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	public static boolean isFileExist(String path) {
		// A null path gives false instead of failing in the File constructor.
		return path != null && new File(path).exists();
	}
}
