/*
 * Keeps the page URL as the SValue text, so getUrl and setUrl read and write the same field as the
 * text value.
 */
package com.solrafen.snappii.ui.view;

/**
 * A web page to show: its URL is the value's text.
 */
public class SWebViewValue extends SValue {

    private static final long serialVersionUID = 1L;

    public SWebViewValue() {
        super();
    }

    public SWebViewValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SWebViewValue result) {
        super.copyTo(result);
    }

    @Override
    public SWebViewValue clone(String controlId) {
        SWebViewValue clone = new SWebViewValue();
        copyTo(clone);
        // Set after copyTo, so the clone ends with the given id.
        clone.setControlId(controlId);
        return clone;
    }

    public String getUrl() {
        return getTextValue();
    }

    public void setUrl(String url) {
        setTextValue(url);
    }
}
