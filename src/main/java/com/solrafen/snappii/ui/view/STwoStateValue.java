package com.solrafen.snappii.ui.view;

/**
 * The value of an on/off control: checked or not, kept as the text "true" or "false" (no text
 * is unchecked).
 */
public class STwoStateValue extends SValue {

    private static final long serialVersionUID = 1L;

    public STwoStateValue() {
        super();
    }

    public STwoStateValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(STwoStateValue result) {
        super.copyTo(result);
    }

    @Override
    public STwoStateValue clone(String controlId) {
        STwoStateValue clone = new STwoStateValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    public boolean isChecked() {
        return Boolean.parseBoolean(getTextValue());
    }

    public void setChecked(boolean checked) {
        setTextValue(String.valueOf(checked));
    }
}
