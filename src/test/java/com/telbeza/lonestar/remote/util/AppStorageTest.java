/*
 * Asks AppStorage for each of its folder paths for one context and checks where they sit relative
 * to each other. The full and sample title roots share the customer folder under the base path,
 * and all six paths differ. The voucher and user data folders exist once asked for, while the
 * notes folder is only made by createNotesDir.
 */
package com.telbeza.lonestar.remote.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStorageTest {

	@Test
	public void eachFolderMeaningHasItsOwnPlace() {
		Context context = RuntimeEnvironment.getApplication();
		String base = AppStorage.getBaseDirPath(context);
		String full = AppStorage.getRootDirPath(context, "42", true);
		String sample = AppStorage.getRootDirPath(context, "42", false);
		String voucher = AppStorage.getVoucherDir(context);
		String userData = AppStorage.getUserDataDir(context);
		String notes = AppStorage.getNotesDirPath(context, "uuid");

		// The title roots sit beside the customer's receipts (<base>/<customerId>/Receipts).
		assertEquals(new File(base, "42").getPath(), new File(full).getParent());
		assertEquals(new File(full).getParent(), new File(sample).getParent());
		// The root depends on the customer id, so another customer gets a different root.
		assertNotEquals(full, AppStorage.getRootDirPath(context, "anonymous", true));
		// A set of the six paths has size six only if no two are equal.
		assertEquals(6, new HashSet<>(Arrays.asList(base, full, sample, voucher, userData, notes)).size());
		assertTrue(new File(voucher).isDirectory() && new File(userData).isDirectory());
		assertFalse(new File(notes).exists());
		AppStorage.createNotesDir(context, "uuid");
		assertTrue(new File(notes).isDirectory());
	}
}
