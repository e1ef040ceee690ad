/*
 * Handles the first step of a date-and-time pick. It stores the chosen date in the view's calendar
 * value, then opens a time picker handled by a TimeSetListener built with the DATETIME type. The
 * value is not pushed back to the view here.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.ui.view.SCalendarValue;
import com.solrafen.snappii.ui.view.SDateInputView;

import java.util.Calendar;

public class DateTimeSetListener implements DatePickerDialog.OnDateSetListener {

    private SDateInputView sView;

    private AlertDialog dialog;

    public DateTimeSetListener(SDateInputView sView) {
        this.sView = sView;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        SCalendarValue value = sView.getValue();
        Calendar calendar = value.getCalendar();
        value.setDefault(false);
        if (calendar == null) {
            calendar = Calendar.getInstance();
            value.setCalendar(calendar);
        }
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        // The time dialog starts at the hour and minute already in the calendar, or at the current
        // time when the calendar was just created.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimeSetListener listener = new TimeSetListener(sView, DataType.DATETIME);

        // The dialog field prevents a second time picker from opening while one is still shown.
        // The false argument selects 12-hour display.
        if (dialog == null || !dialog.isShowing()) {
            dialog = new TimePickerDialog(view.getContext(), listener, hour, minute, false);
            dialog.show();
        }
    }
}
