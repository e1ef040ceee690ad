/*
 * Holds a yes/no value whose text is read against the app config. asBoolean is true when the text
 * equals "true" ignoring case or, if the control id is found in config, equals that control's yes
 * value exactly. setEmpty never leaves the empty flag set; asking for empty instead writes the
 * control's no value.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.BooleanInput;

import org.apache.commons.lang3.StringUtils;

public class SBooleanValue extends SValue {

    public SBooleanValue() {
        super();
    }

    public SBooleanValue(String controlId) {
        super(controlId);
    }

    public boolean asBoolean() {
        BooleanInput control = (BooleanInput) SnappiiApplication.getConfig().getControlById(getControlId());
        String currentTextValue = getTextValue();
        // The text must be non-null, since compareToIgnoreCase runs on it before the blank checks.
        boolean isTextValueTrue = currentTextValue.compareToIgnoreCase("true") == 0 ? true : false;
        boolean result = true;
        //control is in config
        if (control != null) {
            // With yes value "Y": "Y" and "TRUE" give true, "y" and "" give false.
            if (!StringUtils.isNotBlank(currentTextValue) || !(isTextValueTrue || (control.getYesValue() != null &&
                                                                                   control.getYesValue()
                                                                                          .equals(getTextValue())))) {
                result = false;
            }
        } else if (!StringUtils.isNotBlank(currentTextValue) || !isTextValueTrue) {
            result = false;
        }

        return result;
    }

    public static SBooleanValue createEmpty() {
        SBooleanValue result = new SBooleanValue();
        result.setEmpty(true);
        return result;
    }

    @Override
    public void setEmpty(boolean empty) {
        // The flag is always stored as false, so isEmpty stays false after any setEmpty call.
        super.setEmpty(false);
        if (empty) {
            BooleanInput control = (BooleanInput) SnappiiApplication.getConfig().getControlById(getControlId());
            if (control != null) {
                setTextValue(control.getNoValue());
            }
        }
    }

    @Override
    public SBooleanValue clone(String controlId) {
        SBooleanValue clone = new SBooleanValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }
}
