/*
 * Holds the configuration of a location form input as plain state with no logic of its own: the
 * submit parameter names, the map-image switch and the bound data-source field. It is built from a
 * parsed base control, then filled through its setters.
 */
package com.solrafen.snappii.config.controls;

/**
 * Input holding a map location. A URL submit also sends the location's address, latitude, longitude and
 * (when included) map image under their own parameter names; blank names are not sent.
 */
public class LocationInput extends FormInput implements HasFieldId {

    /**
     * The parameter names start as "", so an unconfigured name is blank, never null.
     */
    private String addressParameterName = "";
    private String latitudeParameterName = "";
    private String longitudeParameterName = "";
    private boolean includeMapImage;
    private String mapImageParameterName = "";
    /**
     * Unlike the parameter names, this has no default, so getFieldId returns null until setFieldId
     * is called.
     */
    private String fieldId;

    /**
     * Only the common control state comes from base; every field declared here keeps its default
     * until its setter runs.
     */
    public LocationInput(SnappiiButton base) {
        super(base);
    }

    public String getAddressParameterName() {
        return addressParameterName;
    }

    public void setAddressParameterName(String addressParameterName) {
        this.addressParameterName = addressParameterName;
    }

    public String getLatitudeParameterName() {
        return latitudeParameterName;
    }

    public void setLatitudeParameterName(String latitudeParameterName) {
        this.latitudeParameterName = latitudeParameterName;
    }

    public String getLongitudeParameterName() {
        return longitudeParameterName;
    }

    public void setLongitudeParameterName(String longitudeParameterName) {
        this.longitudeParameterName = longitudeParameterName;
    }

    public boolean isIncludeMapImage() {
        return includeMapImage;
    }

    public void setIncludeMapImage(boolean includeMapImage) {
        this.includeMapImage = includeMapImage;
    }

    public String getMapImageParameterName() {
        return mapImageParameterName;
    }

    public void setMapImageParameterName(String mapImageParameterName) {
        this.mapImageParameterName = mapImageParameterName;
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }
}
