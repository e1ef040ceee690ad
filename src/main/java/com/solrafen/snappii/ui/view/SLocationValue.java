package com.solrafen.snappii.ui.view;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point on the map. The text is "latitude,longitude" and is kept in step with the coordinates:
 * setting either one rewrites the other. The path is the URL of a map image of the point.
 */
public class SLocationValue extends SValue {

    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;
    private String path;

    public SLocationValue() {
        super();
    }

    public SLocationValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SLocationValue result) {
        super.copyTo(result);
        result.latitude = latitude;
        result.longitude = longitude;
        result.path = path;
    }

    @Override
    public SLocationValue clone(String controlId) {
        SLocationValue clone = new SLocationValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        super.setTextValue(latitude + "," + longitude);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
        super.setTextValue(latitude + "," + longitude);
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
        super.setTextValue(latitude + "," + longitude);
    }

    /**
     * Text of the form "latitude,longitude" also sets the coordinates; other text is kept as it is
     * and leaves them unchanged.
     */
    @Override
    public void setTextValue(String textValue) {
        super.setTextValue(textValue);
        String[] parts = getTextValue().split(",");
        if (parts.length == 2) {
            try {
                latitude = Double.parseDouble(parts[0].trim());
                longitude = Double.parseDouble(parts[1].trim());
            } catch (NumberFormatException ignore) {
                // not coordinates, e.g. an address typed by hand
            }
        }
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    protected String getJsonType() {
        return "location";
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = super.toJson();
        result.put("latitude", latitude);
        result.put("longitude", longitude);
        return result;
    }
}
