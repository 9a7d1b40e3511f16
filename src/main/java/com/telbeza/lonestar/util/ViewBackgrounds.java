package com.telbeza.lonestar.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Backgrounds for views built from bitmaps.
 */
public class ViewBackgrounds {

    /** Wraps the bitmap in a drawable sized for the context's screen density. */
    public static Drawable createBackground(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
