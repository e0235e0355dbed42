package com.velritor.smartframe.mobile.view.wheel;

/**
 * Told when a wheel's current item changes, by scrolling or by setCurrentItem.
 */
public interface OnWheelChangedListener {
    /**
     * Called only when the index really changes, after the new item is current.
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
