package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.RadioGroup;
import com.solrafen.snappii.config.controls.SnappiiButton;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Radio groups. Each RadioGroup control is one option; options with the same web parameter name
 * (else the same field, else the option alone) form a group of which one is checked. While the form
 * is edited each option has its SRadioInputValue; for submitting, updateGroupsValue turns each group
 * into one value: the checked option's caption under that option's control id, which carries the
 * group's field and parameter name.
 */
public class RadioInputManager {

    private RadioInputManager() {
    }

    public static SView createView(Context context, RadioGroup control) {
        return new SRadioInputView(context, control);
    }

    private static String getGroupName(RadioGroup control) {
        if (StringUtils.isNotBlank(control.getWebParamName())) {
            return control.getWebParamName();
        }
        if (StringUtils.isNotBlank(control.getFieldId())) {
            return control.getFieldId();
        }
        return control.getControlId();
    }

    /**
     * Unchecks the other options of the checked option's group in the same layout.
     */
    static void onOptionChecked(SRadioInputView checkedView) {
        if (!(checkedView.getParent() instanceof ViewGroup)) {
            return;
        }
        String group = getGroupName(checkedView.getControl());
        ViewGroup layout = (ViewGroup) checkedView.getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child != checkedView && child instanceof SRadioInputView) {
                SRadioInputView option = (SRadioInputView) child;
                if (option.isChecked() && group.equals(getGroupName(option.getControl()))) {
                    option.setChecked(false);
                }
            }
        }
    }

    /**
     * Adds to formValue one value per radio group found among its SRadioInputValues: the checked
     * option's caption under its control id, or an empty value under the first option's id when
     * none is checked. That value replaces the option value with the same id; the remaining option
     * values are left for the caller to remove. A group that already has its value (a plain value
     * of one of its options) is left as it is, so calling this twice changes nothing.
     */
    public static void updateGroupsValue(SFormValue formValue) {
        Map<String, List<SRadioInputValue>> groups = new LinkedHashMap<String, List<SRadioInputValue>>();
        List<String> groupsWithValue = new ArrayList<String>();
        for (SValue value : new ArrayList<SValue>(formValue.getValues())) {
            SnappiiButton control = SnappiiApplication.getConfig().getControlById(value.getControlId());
            if (!(control instanceof RadioGroup)) {
                continue;
            }
            String group = getGroupName((RadioGroup) control);
            if (value instanceof SRadioInputValue) {
                if (!groups.containsKey(group)) {
                    groups.put(group, new ArrayList<SRadioInputValue>());
                }
                groups.get(group).add((SRadioInputValue) value);
            } else {
                groupsWithValue.add(group);
            }
        }
        for (Map.Entry<String, List<SRadioInputValue>> group : groups.entrySet()) {
            if (groupsWithValue.contains(group.getKey())) {
                continue;
            }
            SRadioInputValue checked = null;
            for (SRadioInputValue option : group.getValue()) {
                if (option.isChecked()) {
                    checked = option;
                    break;
                }
            }
            SValue groupValue;
            if (checked != null) {
                RadioGroup control = SnappiiApplication.getConfig().getControlById(checked.getControlId());
                groupValue = new SValue(checked.getControlId());
                groupValue.setTextValue(control.getTitle());
                groupValue.setEmpty(false);
            } else {
                groupValue = new SValue(group.getValue().get(0).getControlId());
                groupValue.setTextValue("");
                groupValue.setEmpty(true);
            }
            formValue.addControlValue(groupValue);
        }
    }
}
