/*
 * Builds PropertyValuesHolder objects that animate a view's rotation (degrees), translationX or
 * translationY (pixels) from the first float to the second; an animator applies them through the
 * matching View setters.
 */
package com.telbeza.lonestar.util;

import android.animation.PropertyValuesHolder;

/**
 * Property holders for the arc menu animations.
 */
public class AnimationValues {

    public static PropertyValuesHolder rotation(float from, float to) {
        return PropertyValuesHolder.ofFloat("rotation", from, to);
    }

    public static PropertyValuesHolder translationX(float from, float to) {
        return PropertyValuesHolder.ofFloat("translationX", from, to);
    }

    public static PropertyValuesHolder translationY(float from, float to) {
        return PropertyValuesHolder.ofFloat("translationY", from, to);
    }
}
