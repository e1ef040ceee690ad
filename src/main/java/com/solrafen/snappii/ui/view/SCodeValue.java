/*
 * Holds a scanned code's value plus the path of its image. clone copies the base fields and the
 * path through copyTo, then sets the new control id. toJson adds that path under "image" to the
 * base JSON, which is typed "code".
 */
package com.solrafen.snappii.ui.view;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A scanned bar or QR code: the decoded text, and the path of the code's image.
 */
public class SCodeValue extends SValue {

    private static final long serialVersionUID = 1L;

    private String path;

    public SCodeValue() {
        super();
    }

    public SCodeValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SCodeValue result) {
        super.copyTo(result);
        result.path = path;
    }

    @Override
    public SCodeValue clone(String controlId) {
        SCodeValue clone = new SCodeValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    protected String getJsonType() {
        return "code";
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = super.toJson();
        // A missing path is written as an empty string, so the "image" key is present even before
        // an image exists.
        result.put("image", path == null ? "" : path);
        return result;
    }
}
