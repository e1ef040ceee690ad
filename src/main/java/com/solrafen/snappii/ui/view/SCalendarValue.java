package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;

/**
 * A date, time or date-time. While a calendar is set, the text is that moment in the device's
 * format for the value's type (DATE, TIME or DATETIME), so a picker that changes the calendar in
 * place is seen at once. Text set by hand (a formula result, a stored value) is parsed in the
 * same format. The JSON form carries the server's UTC format.
 */
public class SCalendarValue extends SValue {

    private static final long serialVersionUID = 1L;

    private Calendar calendar;
    private DataType format = DataType.DATETIME;

    public SCalendarValue() {
        super();
    }

    public SCalendarValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SCalendarValue result) {
        super.copyTo(result);
        result.calendar = calendar == null ? null : (Calendar) calendar.clone();
        result.format = format;
    }

    @Override
    public SCalendarValue clone(String controlId) {
        SCalendarValue clone = new SCalendarValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public DataType getFormat() {
        return format;
    }

    /**
     * Null keeps DATETIME.
     */
    public void setFormat(DataType format) {
        this.format = format == null ? DataType.DATETIME : format;
    }

    @Override
    public String getTextValue() {
        if (calendar != null) {
            return Utils.formatDateToLocalString(calendar.getTime(), format);
        }
        return super.getTextValue();
    }

    /**
     * Text that parses in the device format of the value's type sets the calendar; other text
     * (blank included) clears it and is kept as text.
     */
    @Override
    public void setTextValue(String textValue) {
        super.setTextValue(textValue);
        Date date = Utils.localStringToDate(super.getTextValue(), Utils.getDataFieldType(format));
        if (date != null) {
            Calendar parsed = Calendar.getInstance();
            parsed.setTime(date);
            calendar = parsed;
        } else {
            calendar = null;
        }
    }

    @Override
    protected String getJsonType() {
        return Utils.getDataFieldType(format);
    }

    /**
     * The value is the server's UTC string, e.g. "2024-05-01T14:30:00.0000000+0300", or "" with
     * no calendar.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = super.toJson();
        result.put("value", calendar == null ? "" : Utils.formatLocalDateTimeToUTC(format, calendar.getTime()));
        return result;
    }
}
