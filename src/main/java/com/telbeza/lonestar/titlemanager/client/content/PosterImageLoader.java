/*
 * Loads the title's logo/PosterImage.png and scales it by a factor chosen from the screen density.
 */
package com.telbeza.lonestar.titlemanager.client.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;

class PosterImageLoader extends TitleFileResolver {
	
	private Context context;
	
	public PosterImageLoader() {
	}
	
	/**
	 * Needs context, which only setBasePath sets. XXHIGH maps to 1, lower densities shrink the
	 * image and XXXHIGH enlarges it; densities not listed keep 1.
	 */
	public float getDensityScale() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float scale = 1;

		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			scale = 0.25f;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			scale = 0.33333334f;
			break;
		case DisplayMetrics.DENSITY_TV:
			scale = 0.4333333f;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			scale = 0.5f;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			scale = 0.6666667f;
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			scale = 1;
			break;
		case DisplayMetrics.DENSITY_XXXHIGH:
			scale = 1.3333334f;
			break;
		}
		return scale;
	}
	
	@Override
	public void setBasePath(Context context, String path) {
		super.setBasePath(context, path);
		this.context = context;
	}
	
	public Bitmap loadPosterImage() {
		Bitmap bitmap = null;
		
		String posterImagePath = resolvePath("logo" 
    			+ File.separator + "PosterImage.png");
		  BitmapFactory.Options options = new BitmapFactory.Options();
		  float densityScale = getDensityScale();

		  // A missing or undecodable file makes decoded null, and that or a zero target size ends
		  // in the empty catch, so null is returned.
		  try {
			  options.inSampleSize = 1;
			  Bitmap decoded = BitmapFactory.decodeFile(posterImagePath, options);
			  // Width and height are truncated after scaling, e.g. a 600x400 image at HIGH density
			  // (0.5) becomes 300x200.
			  int width = (int)(decoded.getWidth() * densityScale);
			  int height = (int)(decoded.getHeight() * densityScale);
			  bitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
		  } catch (Exception e) {
		  }
		
		return bitmap;
	}
}
