/*
 * Extends RelativeLayout, and every constructor chains to the three-argument one. That constructor
 * calls setupToolbar, whose body is empty, so the view lays out like a plain RelativeLayout.
 */
package com.telbeza.lonestar.component;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class StandaloneHeaderToolbar extends RelativeLayout {

	public StandaloneHeaderToolbar(Context context) {
		this(context, null);
	}

	public StandaloneHeaderToolbar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StandaloneHeaderToolbar(Context context, AttributeSet attrs,
								   int defStyle) {
		super(context, attrs, defStyle);
		new Paint();
		setupToolbar();
	}

	private void setupToolbar() {

	}
}
