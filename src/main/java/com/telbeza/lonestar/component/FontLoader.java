/*
 * Loads a Typeface from a file in the app's assets by file name.
 */
package com.telbeza.lonestar.component;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {

	public static Typeface loadTypeface(Context context, String fileName) {
		return Typeface.createFromAsset(context.getAssets(), fileName);
	}

}
