package com.solrafen.snappii.ui.view;

/**
 * The state of one radio button of a radio group. Only the group's own value is submitted: these
 * values are folded into it and removed before a submit.
 */
public class SRadioInputValue extends STwoStateValue {

    private static final long serialVersionUID = 1L;

    public SRadioInputValue() {
        super();
    }

    public SRadioInputValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SRadioInputValue result) {
        super.copyTo(result);
    }

    @Override
    public SRadioInputValue clone(String controlId) {
        SRadioInputValue clone = new SRadioInputValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }
}
