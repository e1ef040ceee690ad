package com.solrafen.snappii.ui.view;

/**
 * A value that is a file: a local path or, once uploaded, its URL. The path is the value's text,
 * so it is what the form sends and stores.
 */
public class SFileValue extends SValue {

    private static final long serialVersionUID = 1L;

    public SFileValue() {
        super();
    }

    public SFileValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SFileValue result) {
        super.copyTo(result);
    }

    @Override
    public SFileValue clone(String controlId) {
        SFileValue clone = new SFileValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    public String getPath() {
        return getTextValue();
    }

    public void setPath(String path) {
        setTextValue(path);
    }

    @Override
    protected String getJsonType() {
        return "file";
    }
}
