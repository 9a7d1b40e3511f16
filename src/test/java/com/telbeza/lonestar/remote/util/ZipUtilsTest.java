/*
 * Builds small zips in a JUnit temporary folder and extracts them with ZipUtils.extract. The first
 * test checks that nested entries land under the destination with their text. The second checks
 * that an entry whose name climbs out with ../ makes extract throw IOException and leaves no file
 * beside the destination.
 */
package com.telbeza.lonestar.remote.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Arguments alternate entry name and UTF-8 text, so they must come in pairs. A name ending in
	 * / with empty text gives a folder entry.
	 */
	private String zip(String... namesAndTexts) throws IOException {
		File file = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndTexts[i]));
				out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return file.getPath();
	}

	@Test
	public void extractsEntriesWithTheirFolders() throws Exception {
		File dest = tmp.newFolder("dest");
		ZipUtils.extract(null, zip("key.ed1/", "", "key.ed1/meta/targets.json", "{}", "key.ed1/logo/a.txt", "logo"), dest.getPath());
		assertEquals("{}", new String(Files.readAllBytes(new File(dest, "key.ed1/meta/targets.json").toPath()), StandardCharsets.UTF_8));
		assertEquals("logo", new String(Files.readAllBytes(new File(dest, "key.ed1/logo/a.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void refusesAnEntryOutsideTheDestination() throws Exception {
		File dest = tmp.newFolder("dest");
		try {
			ZipUtils.extract(null, zip("../evil.txt", "x"), dest.getPath());
			fail("expected IOException");
		} catch (IOException expected) {
			assertFalse(new File(dest.getParentFile(), "evil.txt").exists());
		}
	}
}
