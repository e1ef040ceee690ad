package com.solrafen.snappii.ui.view;

/**
 * A photo or picture: the path or URL of the image. Uploaded as an image when the form is
 * submitted.
 */
public class SImageValue extends SFileValue {

    private static final long serialVersionUID = 1L;

    public SImageValue() {
        super();
    }

    public SImageValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SImageValue result) {
        super.copyTo(result);
    }

    @Override
    public SImageValue clone(String controlId) {
        SImageValue clone = new SImageValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    @Override
    protected String getJsonType() {
        return "image";
    }
}
