package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.widget.CompoundButton;

import com.solrafen.snappii.config.ControlTheme;
import com.solrafen.snappii.config.controls.RadioGroup;

/**
 * One option of a radio group (a RadioGroup control): a radio button with the option's caption.
 * Checking it unchecks the other options of its group (RadioInputManager); tapping a checked
 * option leaves it checked.
 */
public class SRadioInputView extends TwoStateInputView<SRadioInputValue> {

    private RadioGroup control;
    private SRadioInputValue value;
    /**
     * Set while setValue changes the checked state, which is then no user input.
     */
    private boolean isSettingValue;

    public SRadioInputView(Context context, RadioGroup control) {
        super(context);
        this.control = control;
        // TwoStateInputView dims the background when disabled, so there must be one.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setButtonDrawable(android.R.drawable.btn_radio);
        setControlId(control.getControlId());
        setFrame(control.getFrame());
        setText(control.getTitle());
        if (control.getFontSize() > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, control.getFontSize());
        }
        ControlTheme theme = control.getColorTheme();
        if (theme != null) {
            setTextColor(theme.getTextColor().toColor());
        }
        value = createValue(false);
    }

    public RadioGroup getControl() {
        return control;
    }

    @Override
    public SRadioInputValue getValue() {
        return value;
    }

    @Override
    public void setValue(SRadioInputValue newValue) {
        value = newValue == null ? createValue(false) : newValue.clone(getControlId());
        isSettingValue = true;
        try {
            setChecked(value.isChecked());
        } finally {
            isSettingValue = false;
        }
        super.setValue(value);
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    /**
     * Radio semantics: a tap checks the option, it never unchecks it.
     */
    @Override
    public void toggle() {
        if (!isChecked()) {
            super.toggle();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isSettingValue || value == null) {
            return;
        }
        SRadioInputValue checkedValue = createValue(isChecked);
        checkedValue.setEnabled(value.isEnabled());
        value = checkedValue;
        if (isChecked) {
            RadioInputManager.onOptionChecked(this);
        }
        super.onCheckedChanged(buttonView, isChecked);
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    /**
     * An unchecked option's value is empty.
     */
    private SRadioInputValue createValue(boolean isChecked) {
        SRadioInputValue result = new SRadioInputValue(getControlId());
        result.setChecked(isChecked);
        result.setEmpty(!isChecked);
        return result;
    }
}
