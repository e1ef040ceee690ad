// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps): a marker on a map;
// moving it redraws the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private final Runnable onChanged;

    /**
     * Made by GoogleMap.addMarker; onChanged redraws the map.
     */
    public Marker(MarkerOptions options, Runnable onChanged) {
        this.options = options;
        this.onChanged = onChanged;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void setPosition(LatLng position) {
        options.position(position);
        onChanged.run();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public MarkerOptions getOptions() {
        return options;
    }
}
