package com.velritor.smartframe.mobile.view.slidedatetimepicker;

import java.util.Date;

/**
 * Receives the date picked in a {@link SlideDatePicker}.
 */
public abstract class SlideDateTimeListener {

    /**
     * Called only from the dialog's OK button, with local midnight of the picked day.
     */
    public abstract void onDateTimeSet(Date date);
}
