package com.solrafen.snappii.ui.listeners;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.ui.view.SCalendarValue;
import com.solrafen.snappii.ui.view.SDateInputView;

import java.util.Calendar;

/**
 * Writes the picked time into the date input's value and marks it with the given format: TIME for a
 * time input, DATETIME as the second step after DateTimeSetListener set the date.
 */
public class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    private SDateInputView sView;
    private DataType format;

    public TimeSetListener(SDateInputView sView, DataType format) {
        this.sView = sView;
        this.format = format;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        SCalendarValue value = sView.getValue();
        Calendar calendar = value.getCalendar();
        if (calendar == null) {
            calendar = Calendar.getInstance();
            value.setCalendar(calendar);
        }
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        value.setEmpty(false);
        value.setDefault(false);
        value.setFormat(format);
        sView.setValue(value);
    }
}
