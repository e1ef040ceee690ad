package com.solrafen.snappii.config.controls;

/**
 * Button that opens directions from the user's location to the location (or address) held in a field of
 * the shown data-source item.
 */
public class GetDirectionsButton extends SnappiiButton {

    private String locationFieldId = "";

    public GetDirectionsButton(SnappiiButton base) {
        super(base);
    }

    public String getLocationFieldId() {
        return locationFieldId;
    }

    public void setLocationFieldId(String locationFieldId) {
        this.locationFieldId = locationFieldId;
    }
}
