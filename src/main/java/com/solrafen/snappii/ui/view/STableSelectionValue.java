package com.solrafen.snappii.ui.view;

/**
 * The rows checked in a table selection list; each is written to the control's submit data
 * source when the form is submitted.
 */
public class STableSelectionValue extends STableValueBase {

    private static final long serialVersionUID = 1L;

    public STableSelectionValue() {
        super();
    }

    public STableSelectionValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(STableSelectionValue result) {
        super.copyTo(result);
    }

    @Override
    public STableSelectionValue clone(String controlId) {
        STableSelectionValue clone = new STableSelectionValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }
}
