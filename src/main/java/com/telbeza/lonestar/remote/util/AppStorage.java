package com.telbeza.lonestar.remote.util;

import android.content.Context;

import java.io.File;

/**
 * The app's folders, one method per meaning, all under the app's files folder:
 * <pre>
 * Lonestar/                          base: title manifests, catalog images, &lt;customerId&gt;/Receipts
 * Lonestar/&lt;customerId&gt;/Full|Sample  unpacked title root (holds &lt;key&gt;.&lt;edition&gt;/meta, content, logo)
 * Lonestar/Vouchers/                 voucher manifests and splash images (&lt;voucherCode&gt;/splash.json)
 * Lonestar/UserData/                 user profile data (modules.json)
 * Notes/&lt;productUUID&gt;/               text (.txt) and voice (.m4a) notes
 * </pre>
 * The base, voucher and user data folders are created when asked for; the title root is
 * created by the download that fills it, and the notes folder by createNotesDir.
 */
public final class AppStorage {

	private AppStorage() {
	}

	private static String folder(File dir) {
		dir.mkdirs();
		return dir.getPath();
	}

	public static String getBaseDirPath(Context context) {
		return folder(new File(context.getFilesDir(), "Lonestar"));
	}

	public static String getRootDirPath(Context context, String customerId, boolean hasAccess) {
		return new File(new File(getBaseDirPath(context), customerId), hasAccess ? "Full" : "Sample").getPath();
	}

	public static String getVoucherDir(Context context) {
		return folder(new File(getBaseDirPath(context), "Vouchers"));
	}

	public static String getUserDataDir(Context context) {
		return folder(new File(getBaseDirPath(context), "UserData"));
	}

	public static String getNotesDirPath(Context context, String productUUID) {
		return new File(new File(context.getFilesDir(), "Notes"), productUUID).getPath();
	}

	public static void createNotesDir(Context context, String productUUID) {
		new File(getNotesDirPath(context, productUUID)).mkdirs();
	}
}
