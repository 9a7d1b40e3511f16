/*
 * Builds toasts from an inflated custom layout that shows an optional icon and a message, placed
 * at the bottom center with a 16-pixel vertical offset. makeCustomToast returns the toast without
 * showing it. It also stores the toast in a static field that each call overwrites.
 */
package com.telbeza.lonestar.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeza.Lonestar.fmcc.R;

public class CustomToast extends Toast{

	private static CustomToast lastToast;
	
	public CustomToast(Context context) {
		super(context);
	}

	public static CustomToast makeCustomToast(Context context, String message, Drawable iconDrawable, int duration){
		
		LayoutInflater inflater = (LayoutInflater) context
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_toast_view, null);
		
		
		ImageView image = (ImageView) layout.findViewById(R.id.toast_image);
		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		
		if(iconDrawable != null){
			image.setImageDrawable(iconDrawable);
		}else{
			// With no icon the image is GONE, so it takes no space and the text sits alone.
			image.setVisibility(View.GONE);
		}
		text.setText(message);
		
		lastToast = new CustomToast(context);
		lastToast.setView(layout);
		lastToast.setDuration(duration);
		lastToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 16);
		
		return lastToast;
	}
}
