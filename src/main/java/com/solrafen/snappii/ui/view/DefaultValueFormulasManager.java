package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.SnappiiButton;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Computes the default values of a form's controls (SnappiiButton.getDefaultValue: a formula, or
 * a text whose &lt;variables&gt; are replaced by the named controls' values) and reports them to
 * the default value listener. Defaults that read other defaults are computed after them.
 */
public class DefaultValueFormulasManager extends ControlValueFormulasManager {

    public DefaultValueFormulasManager(Collection<SnappiiButton> controls, SFormValue formValue) {
        super(controls, formValue);
    }

    public DefaultValueFormulasManager(DefaultValueFormulasManager prototype) {
        super(prototype);
    }

    /**
     * The controls that have no value among the given ones, so that their defaults apply.
     */
    public static List<SnappiiButton> getControlsWithoutValues(Collection<SnappiiButton> controls, List<SValue> values) {
        Set<String> filled = new HashSet<String>();
        if (values != null) {
            for (SValue value : values) {
                if (value != null && !value.isEmpty() && StringUtils.isNotEmpty(value.getTextValue())) {
                    filled.add(value.getControlId());
                }
            }
        }
        List<SnappiiButton> result = new ArrayList<SnappiiButton>();
        for (SnappiiButton control : controls) {
            if (!filled.contains(control.getControlId())) {
                result.add(control);
            }
        }
        return result;
    }

    @Override
    protected boolean isManaged(SnappiiButton control) {
        return control.getDefaultValue() != null;
    }

    @Override
    protected List<String> getFormulas(SnappiiButton control) {
        List<String> formulas = new ArrayList<String>();
        if (control.getDefaultValue() != null) {
            formulas.add(control.getDefaultValue());
        }
        return formulas;
    }

    /**
     * Only the variables of the default value: a filter is no part of it.
     */
    @Override
    protected Set<String> getDependencies(SnappiiButton control) {
        Set<String> dependencies = getFormulaVariables(control);
        dependencies.remove(control.getControlId());
        return dependencies;
    }

    @Override
    protected void recalculate(SnappiiButton control) {
        reportDefaultValue(control.getControlId(), evaluate(control.getDefaultValue()), control);
    }
}
