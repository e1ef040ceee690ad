package com.solrafen.snappii.ui.view;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded video: the path or URL of the video and, separately, of its thumbnail image. Both
 * are uploaded when the form is submitted.
 */
public class SVideoValue extends SFileValue {

    private static final long serialVersionUID = 1L;

    private String thumbnail;

    public SVideoValue() {
        super();
    }

    public SVideoValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SVideoValue result) {
        super.copyTo(result);
        result.thumbnail = thumbnail;
    }

    @Override
    public SVideoValue clone(String controlId) {
        SVideoValue clone = new SVideoValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    protected String getJsonType() {
        return "video";
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = super.toJson();
        result.put("thumbnail", thumbnail == null ? "" : thumbnail);
        return result;
    }
}
