package com.ogaclejapan.arclayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ArcLayout library (com.ogaclejapan.arclayout:library), which no registry
 * here serves: a ViewGroup that spreads its children evenly on a quarter circle around its
 * bottom-left corner.
 */
public class ArcLayout extends ViewGroup {

  public ArcLayout(Context context) {
    super(context);
  }

  public ArcLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    measureChildren(widthMeasureSpec, heightMeasureSpec);
    setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int count = getChildCount();
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
      int radius = Math.min(r - l - w, b - t - h);
      double angle = count == 1 ? Math.PI / 4 : Math.PI / 2 * i / (count - 1);
      int x = (int) (radius * Math.cos(angle));
      int y = (b - t) - h - (int) (radius * Math.sin(angle));
      child.layout(x, y, x + w, y + h);
    }
  }
}
