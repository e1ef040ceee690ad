/*
 * Edits a form value as text. setValue stores a clone bound to this control and shows its text,
 * and the view's own TextWatcher copies each edit back into that held value and notifies the
 * listeners. createView configures the view from a TextInput control: hint, keyboard type from the
 * data type, font, pixel text size, colour, a required-field watcher, and a single-line fallback
 * with reduced padding for low frames. The isSettingValue flag separates programmatic text from
 * typing, so only typing marks the value non-default and fires the UserInputListener, while the
 * SViewListener hears both.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ControlTheme;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.InputChangeListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;

/**
 * Text input. Typing writes the text into the value (empty text marks it empty) and reports the
 * change; setValue shows a value's text without counting as user input.
 */
public class SEditTextView extends EditText implements SView<SValue>, SCanBeChanged, SCanBeCleared, TextWatcher {

    private String controlId;
    private SnappiiFrame frame;
    /**
     * Set in init and replaced only by setValue; typing changes this same object in place, so a
     * caller holding the result of getValue sees later edits.
     */
    private SValue value;
    /**
     * Starts as DUMMY, and setSViewListener maps null back to DUMMY, so calls on this field need
     * no null check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * May be null; it is checked before each call.
     */
    private UserInputListener userInputListener;
    /**
     * Set while setValue puts the text in, so that the text watcher does not take it for typing.
     */
    private boolean isSettingValue;

    public SEditTextView(Context context) {
        super(context);
        init();
    }

    public SEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs from the constructors, before createView sets the id, so controlId is still null here;
     * setControlId later passes the id on to this value.
     */
    private void init() {
        value = new SValue(controlId);
        value.setEmpty(true);
        // The view listens to its own text, so afterTextChanged sees every change, including the
        // setText call made by setValue.
        addTextChangedListener(this);
    }

    public static SView createView(Context context, TextInput control) {
        SEditTextView view = new SEditTextView(context);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        view.setHint(control.getPlaceHolder());
        // Sets the keyboard type; the frame check below may remove the multi-line flag again.
        view.setInputType(getInputType(control.getDataType()));
        view.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()),
                StylingUtils.getStyleByName(control.getCustomFontStyle()));
        Config config = SnappiiApplication.getConfig();
        // A positive configured font size is used directly as pixels; otherwise the app's initial
        // text size is scaled by the vertical scale, for example 14 × 1.5 = 21 px.
        float textSize = control.getFontSize() > 0 ? control.getFontSize()
                : (float) (config.getInitTextSize() * config.getScaleY());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        ControlTheme theme = control.getColorTheme();
        // Without a colour theme the EditText keeps its default text colour.
        if (theme != null) {
            view.setTextColor(theme.getTextColor().toColor());
        }
        if (control.isRequired()) {
            // Shows the required-field border while the input is empty.
            view.addTextChangedListener(new InputChangeListener(view));
        }
        // A frame lower than the padding and two lines (a list cell's) shows one line whole: the text
        // stays on one line, and the vertical padding shrinks to what that line leaves of the frame.
        int spare = (int) Math.round(control.getFrame().getHeight()) - view.getLineHeight();
        // For example, with a 40 px line, 10 + 10 padding and a 70 px frame, spare is 30, which is
        // below 40 + 20, so multi-line is turned off; 30 is not below 20, so the padding stays.
        // With a 50 px frame, spare is 10, which is below 20, so the padding becomes 5 at the top
        // and 5 at the bottom.
        if (spare < view.getLineHeight() + view.getPaddingTop() + view.getPaddingBottom()) {
            view.setInputType(view.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            if (spare < view.getPaddingTop() + view.getPaddingBottom()) {
                // Math.max keeps both paddings at zero when the frame is lower than one line and
                // spare is negative; an odd spare puts the extra pixel at the bottom, so 7 gives 3
                // at the top and 4 at the bottom.
                int top = Math.max(0, spare / 2);
                view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), Math.max(0, spare - top));
            }
        }
        return view;
    }

    private static int getInputType(DataType dataType) {
        // NUMBER allows a decimal point and a sign; any data type not listed, plain text included,
        // gets a multi-line text keyboard.
        switch (dataType) {
            case NUMBER:
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
            case EMAIL:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case PHONE:
                return InputType.TYPE_CLASS_PHONE;
            case URL:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            case PASSWORD:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            default:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SValue getValue() {
        return value;
    }

    /**
     * Keeps a copy bound to this control; null shows an empty value.
     */
    @Override
    public void setValue(SValue value) {
        // Null, which is also what clear passes, becomes a new empty value bound to this control.
        if (value == null) {
            this.value = new SValue(getControlId());
            this.value.setEmpty(true);
        } else {
            // The clone keeps later typing from changing the caller's object and carries this
            // control's id.
            this.value = value.clone(getControlId());
        }
        // While the flag is set, afterTextChanged returns at once, so a programmatic value is
        // neither marked non-default nor reported as user input; the finally block clears the flag
        // even if setText throws.
        isSettingValue = true;
        try {
            // An empty value shows "" whatever text it holds.
            setText(this.value.isEmpty() || this.value.getTextValue() == null ? "" : this.value.getTextValue());
        } finally {
            isSettingValue = false;
        }
        setEnabled(this.value.isEnabled());
        // Only the SViewListener hears a programmatic change; the UserInputListener is not called.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        // Keeps the held value's id in step with the view's id.
        this.controlId = controlId;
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
        setValue(null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Returns early for text that setValue puts in.
        if (isSettingValue || value == null) {
            return;
        }
        String text = s.toString();
        value.setTextValue(text);
        // Clearing the field marks the value empty, and any edit marks it as no longer the
        // default.
        value.setEmpty(text.isEmpty());
        value.setDefault(false);
        // The UserInputListener is called before the SViewListener.
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }
}
