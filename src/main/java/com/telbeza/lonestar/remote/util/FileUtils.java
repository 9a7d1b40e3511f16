package com.telbeza.lonestar.remote.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Small file helpers on plain paths.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Reads the whole file as UTF-8 text.
	 */
	public static String readFile(Context context, String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/**
	 * Creates the directory and its parents when missing.
	 */
	public static boolean prepareDirectory(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}
}
