/*
 * Writes the date picked in a date dialog into the calendar value of an SDateInputView, then
 * pushes the value back to the view as a date-only value.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.ui.view.SCalendarValue;
import com.solrafen.snappii.ui.view.SDateInputView;

import java.util.Calendar;

public class DateSetListener implements DatePickerDialog.OnDateSetListener {

    private SDateInputView sView;

    public DateSetListener(SDateInputView sView) {
        this.sView = sView;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        SCalendarValue value = sView.getValue();
        Calendar calendar = value.getCalendar();
        // A value with no calendar yet gets the current time as its base, so fields the picker
        // does not set, such as the time of day, come from now.
        if (calendar == null) {
            calendar = Calendar.getInstance();
            value.setCalendar(calendar);
        }
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // Clearing the empty and default flags marks the value as user-entered before the view is
        // updated.
        value.setEmpty(false);
        value.setDefault(false);
        value.setFormat(DataType.DATE);
        sView.setValue(value);
    }
}
