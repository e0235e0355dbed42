package com.velritor.smartframe.mobile.view.slidedatetimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TimePicker;

/**
 * TimePicker in spinner mode (its hour and minute NumberPickers keep their platform ids), which
 * keeps a scrolling parent from taking its vertical drags.
 */
public class CustomTimePicker extends TimePicker {

    public CustomTimePicker(Context context, AttributeSet attrs) {
        // No theme style: timePickerMode then defaults to spinner, unless the XML sets it.
        super(context, attrs, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The framework clears this flag at every down, so it is asked each time; a scrolling
        // parent then leaves vertical drags to the wheels.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Whether to intercept is still left to TimePicker.
        return super.onInterceptTouchEvent(ev);
    }
}
