/*
 * On execute, recalculates the form fields that the calculate button lists, using a formula
 * manager built over the supplied controls and form value. Results go to the enclosing FormView
 * when the parent view is one. Otherwise they come back to this listener, which writes them into
 * the form value.
 */
package com.solrafen.snappii.ui.listeners;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SFormValue;
import com.solrafen.snappii.ui.view.SValue;

import java.util.List;

public class CalculateButtonListener implements Executor, ControlValueFormulasManager.OnValueRecalculatedListener {

    private SFormValue formValue;
    private List<SnappiiButton> controls;
    private CalculateButton calculateButton;
    private Context  context;
    private View parentView;

    public CalculateButtonListener (Context context, CalculateButton calculateButton, View parentView, List<SnappiiButton> controls, SFormValue formValue) {
        this.context = context;
        this.calculateButton = calculateButton;
        this.parentView = parentView;
        this.controls = controls;
        this.formValue = formValue;
    }

    @Override
    public void valueRecalculated(String controlId, String value) {
        if (formValue != null) {
            SValue sValue = formValue.getValueByControlId(controlId);
            sValue.setEmpty(false);
            sValue.setTextValue(value);
        }
    }

    @Override
    public void execute() {
        // A new manager is built on every press, so no recalculation state carries over between
        // presses.
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(controls, formValue, true);
        // The cast relies on FormView implementing OnValueRecalculatedListener, which lets the
        // displayed form update its own values.
        if (parentView instanceof FormView) {
            formulasManager.setValueRecalculatedListener((ControlValueFormulasManager.OnValueRecalculatedListener)parentView);
        } else {
            formulasManager.setValueRecalculatedListener(this);
        }
        formulasManager.recalculateControls(calculateButton.getCalculatedFieldsId());

    }
}
