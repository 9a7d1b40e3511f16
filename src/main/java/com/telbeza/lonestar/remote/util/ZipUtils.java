package com.telbeza.lonestar.remote.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks downloaded zips (title content, voucher splash images).
 */
public final class ZipUtils {

	private ZipUtils() {
	}

	/**
	 * Unpacks every entry of the zip under destinationDir, keeping the entries' folders. An entry
	 * that would land outside destinationDir stops the extraction with an IOException.
	 */
	public static void extract(Context context, String zipFilePath, String destinationDir) throws IOException {
		File destination = new File(destinationDir).getCanonicalFile();
		byte[] buffer = new byte[8192];
		try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFilePath)))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File target = new File(destination, entry.getName()).getCanonicalFile();
				if (!target.getPath().startsWith(destination.getPath() + File.separator)) {
					throw new IOException("Zip entry outside the destination: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					int count;
					while ((count = zip.read(buffer)) > 0) {
						out.write(buffer, 0, count);
					}
				}
			}
		}
	}
}
