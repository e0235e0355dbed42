/*
 * The Builder writes its settings into one SlideDatePicker, and show wraps that picker in a
 * PickerDialogFragment shown under a fixed tag. The fragment reads the minimum, maximum and
 * initial dates and the colour when it builds its dialog. The OK button reads the spinners back
 * into a Date for the listener. The picker is handed over through a field, not through fragment
 * arguments, so it depends on the fragment being retained.
 */
package com.velritor.smartframe.mobile.view.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A date-only picker dialog (spinners) built with {@link Builder}; OK hands the date to the
 * listener, cancel just closes it.
 */
public class SlideDatePicker {

    /**
     * The tag the fragment manager stores the dialog fragment under.
     */
    private static final String TAG = "tagSlideDatePicker";

    private final FragmentManager fragmentManager;
    private SlideDateTimeListener listener;
    private Date initialDate;
    private Date minDate;
    private Date maxDate;
    /** 0 until set: then the app's green. */
    private int indicatorColor;

    private SlideDatePicker(FragmentManager fm) {
        fragmentManager = fm;
    }

    public void show() {
        PickerDialogFragment fragment = new PickerDialogFragment();
        // Set before show so that onCreateDialog finds it.
        fragment.picker = this;
        fragment.show(fragmentManager, TAG);
    }

    public static class Builder {
        private final SlideDatePicker picker;

        public Builder(FragmentManager fm) {
            picker = new SlideDatePicker(fm);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            picker.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date date) {
            picker.initialDate = date;
            return this;
        }

        public Builder setMinDate(Date date) {
            picker.minDate = date;
            return this;
        }

        public Builder setMaxDate(Date date) {
            picker.maxDate = date;
            return this;
        }

        /** Kept for the callers; the dialog is always the light theme. */
        public Builder setTheme(int theme) {
            return this;
        }

        public Builder setIndicatorColor(int color) {
            picker.indicatorColor = color;
            return this;
        }

        /**
         * Returns the same instance on every call, so later builder calls change a picker that was
         * already built.
         */
        public SlideDatePicker build() {
            return picker;
        }
    }

    /** The dialog itself; retained, so it keeps its picker across a configuration change. */
    public static class PickerDialogFragment extends DialogFragment {
        private SlideDatePicker picker;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // No theme style: datePickerMode then defaults to spinner.
            final DatePicker datePicker = new DatePicker(getActivity(), null, 0);
            // Hides the calendar beside the spinners, leaving the year, month and day wheels.
            datePicker.setCalendarViewShown(false);
            if (picker.minDate != null) {
                datePicker.setMinDate(picker.minDate.getTime());
            }
            if (picker.maxDate != null) {
                datePicker.setMaxDate(picker.maxDate.getTime());
            }
            Calendar calendar = Calendar.getInstance();
            // A null initial date leaves the calendar at the current time, so the dialog opens on
            // today.
            if (picker.initialDate != null) {
                calendar.setTime(picker.initialDate);
            }
            // Calendar and DatePicker both count months from 0, so the values pass straight
            // through.
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            TextView title = new TextView(getActivity());
            title.setText("选择日期");
            title.setTextColor(Color.WHITE);
            title.setTextSize(18);
            title.setGravity(Gravity.CENTER);
            // 12 dp in pixels; at a density of 3 this is 36.
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            title.setPadding(padding, padding, padding, padding);
            // A colour of 0 counts as unset, so a fully transparent colour also falls back to the
            // green.
            title.setBackgroundColor(picker.indicatorColor != 0 ? picker.indicatorColor
                    : getResources().getColor(R.color.global_85be00));

            return new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                    .setCustomTitle(title)
                    .setView(datePicker)
                    .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing focus commits a value still being typed into a spinner
                            // before it is read.
                            datePicker.clearFocus();
                            Calendar picked = Calendar.getInstance();
                            // clear zeroes the time fields, so the Date falls at 00:00:00.000
                            // local time on the picked day.
                            picked.clear();
                            picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                            // With no listener the dialog still closes and the date is dropped.
                            if (picker.listener != null) {
                                picker.listener.onDateTimeSet(picked.getTime());
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }

        @Override
        public void onDestroyView() {
            // A retained DialogFragment must drop its dialog's dismiss message, or the dialog is not
            // shown again after a rotation.
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }
    }
}
