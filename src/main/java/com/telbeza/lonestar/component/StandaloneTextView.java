/*
 * Sets each instance's typeface to Roboto-Regular.ttf from the app's assets. The typeface is
 * loaded once into a static field and shared by all later instances. Every constructor chains to
 * the three-argument one, which loads the font only while the static field is still null.
 */
package com.telbeza.lonestar.component;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class StandaloneTextView extends TextView {

	private static Typeface robotoTypeface;

	public StandaloneTextView(Context context) {
		this(context, null);
	}

	public StandaloneTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StandaloneTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ensureFont(context);
		setTypeface(robotoTypeface);
	}

	private void ensureFont(Context context) {
		if (robotoTypeface == null) {
			loadRobotoTypeface(context);
		}
	}

	private void loadRobotoTypeface(Context context) {
		if (context != null) {
			robotoTypeface = FontLoader.loadTypeface(context, "Roboto-Regular.ttf");
		}
	}

}
