/*
 * A date, time or date-and-time input drawn as a TextView styled like an edit box. Value changes
 * from code and from the pickers arrive through setValue, which stores a clone under this view's
 * id, fills in a missing format, redraws the text and notifies listeners. The format field chooses
 * the picker in onClick and the parse rules for text values, so createView sets it before it
 * builds the empty value.
 */
package com.solrafen.snappii.ui.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ControlTheme;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.DateSetListener;
import com.solrafen.snappii.ui.listeners.DateTimeSetListener;
import com.solrafen.snappii.ui.listeners.TimeSetListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date, time or date-and-time input of a TextInput whose data type is DATE, TIME or DATETIME. It
 * shows the value in the device's format; a tap opens the picker, whose listener hands the edited
 * value back through setValue.
 */
public class SDateInputView extends TextView implements SView<SValue>, SCanBeChanged, SCanBeCleared, View.OnClickListener {

    private String controlId;
    private SnappiiFrame frame;
    private SCalendarValue value;
    /**
     * Stays DATE until createView copies the control's data type. Empty values and text parsing
     * both use it.
     */
    private DataType format = DataType.DATE;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;

    public SDateInputView(Context context) {
        super(context);
        init();
    }

    public SDateInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // init runs before createView sets the id and the format, so this first empty value has a
        // null id and the DATE format.
        value = createEmptyValue();
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(android.R.drawable.edit_text);
        setOnClickListener(this);
    }

    public static SView createView(Context context, TextInput control) {
        SDateInputView view = new SDateInputView(context);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        view.format = control.getDataType();
        // Rebuilt because the value made in init used the default format and a null control id.
        view.value = view.createEmptyValue();
        view.setHint(control.getPlaceHolder());
        view.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()),
                StylingUtils.getStyleByName(control.getCustomFontStyle()));
        Config config = SnappiiApplication.getConfig();
        // Without its own font size, the input uses the config's initial text size scaled by
        // scaleY, e.g. 16 × 1.5 gives 24 px.
        float textSize = control.getFontSize() > 0 ? control.getFontSize()
                : (float) (config.getInitTextSize() * config.getScaleY());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        ControlTheme theme = control.getColorTheme();
        if (theme != null) {
            // Only the theme's text colour is applied here, not its background.
            view.setTextColor(theme.getTextColor().toColor());
        }
        return view;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * The value the pickers' listeners edit in place before handing it back to setValue.
     */
    @Override
    public SCalendarValue getValue() {
        return value;
    }

    /**
     * Takes an SCalendarValue as it is, or the text of any other value (a formula result, a default)
     * read as a date in the device's format or in the server's format. When the pickers' listeners
     * hand back the value from getValue, the change counts as user input.
     */
    @Override
    public void setValue(SValue newValue) {
        // Compared by reference before value is replaced below, because afterwards value is a
        // clone and this test would fail.
        boolean isUserInput = newValue != null && newValue == value;
        if (newValue instanceof SCalendarValue) {
            value = (SCalendarValue) newValue.clone(getControlId());
        } else {
            // A non-calendar value starts from an empty one, so empty or unparseable text leaves
            // the input empty while it still takes the enabled state.
            value = createEmptyValue();
            if (newValue != null) {
                value.setEnabled(newValue.isEnabled());
                Calendar calendar = newValue.isEmpty() ? null : parseText(newValue.getTextValue());
                if (calendar != null) {
                    value.setCalendar(calendar);
                    value.setEmpty(false);
                }
                // isDefault is a Boolean here. Null leaves the new value's default flag as it is.
                if (newValue.isDefault() != null) {
                    value.setDefault(newValue.isDefault());
                }
            }
        }
        // A cloned SCalendarValue without its own format gets the input's format, which showValue
        // uses to format the text.
        if (value.getFormat() == null) {
            value.setFormat(format);
        }
        showValue();
        setEnabled(value.isEnabled());
        if (isUserInput && userInputListener != null) {
            userInputListener.onUserInput();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    private void showValue() {
        Calendar calendar = value.getCalendar();
        // A value marked empty shows nothing, even if it still holds a calendar.
        if (calendar == null || value.isEmpty()) {
            setText("");
        } else {
            setText(Utils.formatDateToLocalString(calendar.getTime(), value.getFormat()));
        }
    }

    private Calendar parseText(String text) {
        // Blank text gives null, which leaves the input empty.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String fieldType = Utils.getDataFieldType(format);
        // The device-format parse comes first. Only when it fails is the text read in the server's
        // UTC format, and that result, possibly null, is returned as it is.
        Date date = Utils.localStringToDate(text, fieldType);
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar;
        }
        return Utils.parceUTCDateTime(fieldType, text);
    }

    private SCalendarValue createEmptyValue() {
        SCalendarValue empty = new SCalendarValue(getControlId());
        empty.setFormat(format);
        empty.setEmpty(true);
        return empty;
    }

    /**
     * Opens the picker for the input's format at the shown date, or at now for an empty input.
     */
    @Override
    public void onClick(View v) {
        if (!isEnabled()) {
            return;
        }
        // A value marked empty opens the picker at the current time rather than at a stale
        // calendar.
        Calendar calendar = value.getCalendar() != null && !value.isEmpty() ? value.getCalendar() : Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // TIME opens the time picker in 12-hour mode (the false argument). DATETIME starts with
        // the date picker and its own listener. Any other format opens the date picker with
        // DateSetListener.
        switch (format) {
            case TIME:
                new TimePickerDialog(getContext(), new TimeSetListener(this, DataType.TIME),
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show();
                break;
            case DATETIME:
                new DatePickerDialog(getContext(), new DateTimeSetListener(this), year, month, day).show();
                break;
            default:
                new DatePickerDialog(getContext(), new DateSetListener(this), year, month, day).show();
                break;
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
        // The value made in init exists before any id is set, so the id is copied into it here.
        if (value != null) {
            value.setControlId(controlId);
        }
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    @Override
    public void clear() {
        // Clearing is setValue(null): a fresh empty value and a listener notification.
        // userInputListener is not called, because null never equals the current value.
        setValue(null);
    }
}
