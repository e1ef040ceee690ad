package com.solrafen.snappii.ui.view;

/**
 * The rows entered in a table input; each row is written as a child record when the form is
 * submitted to a data source.
 */
public class STableInputValue extends STableValueBase {

    private static final long serialVersionUID = 1L;

    public STableInputValue() {
        super();
    }

    public STableInputValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(STableInputValue result) {
        super.copyTo(result);
    }

    @Override
    public STableInputValue clone(String controlId) {
        STableInputValue clone = new STableInputValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    /**
     * Removes the row at that position.
     */
    public void remove(int position) {
        getRows().remove(position);
    }
}
