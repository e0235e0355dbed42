/*
 * Wraps PropertyValuesHolder.ofFloat for the rotation, translationX and translationY view
 * properties, so animators can be built from any number of keyframe values.
 */
package com.velritor.smartframe.mobile.view.arclayout;

import android.animation.PropertyValuesHolder;

/**
 * Property holders for the arc menu's fly-out animations.
 */
public class AnimatorUtils {

    public static PropertyValuesHolder rotation(float... values) {
        return PropertyValuesHolder.ofFloat("rotation", values);
    }

    public static PropertyValuesHolder translationX(float... values) {
        return PropertyValuesHolder.ofFloat("translationX", values);
    }

    public static PropertyValuesHolder translationY(float... values) {
        return PropertyValuesHolder.ofFloat("translationY", values);
    }
}
