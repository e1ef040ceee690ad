package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * Button that recalculates the formulas of the listed controls of its form.
 */
public class CalculateButton extends SnappiiButton {

    private List<String> calculatedFieldsId = new ArrayList<String>();

    public CalculateButton(SnappiiButton base) {
        super(base);
    }

    /**
     * Ids of the controls recalculated on a press.
     */
    public List<String> getCalculatedFieldsId() {
        return calculatedFieldsId;
    }

    public void setCalculatedFieldsId(List<String> calculatedFieldsId) {
        this.calculatedFieldsId = calculatedFieldsId;
    }
}
