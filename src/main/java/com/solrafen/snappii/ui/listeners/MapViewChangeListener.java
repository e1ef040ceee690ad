package com.solrafen.snappii.ui.listeners;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.solrafen.snappii.interfaces.GoogleMapListener;

/**
 * Map-type button: each click shows the next type of normal, satellite, terrain and hybrid, and
 * reports it to the listener.
 */
public class MapViewChangeListener implements View.OnClickListener {

    private static final int[] MAP_TYPES = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_HYBRID};

    private int mapType;
    private GoogleMapListener listener;

    public MapViewChangeListener(int currentMapType, GoogleMapListener listener) {
        this.mapType = currentMapType;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // A type outside the cycle (e.g. none) is followed by the first one.
        int next = 0;
        for (int i = 0; i < MAP_TYPES.length; i++) {
            if (MAP_TYPES[i] == mapType) {
                next = (i + 1) % MAP_TYPES.length;
            }
        }
        mapType = MAP_TYPES[next];

        GoogleMap googleMap = listener.getGoogleMap();
        if (googleMap != null) {
            googleMap.setMapType(mapType);
        }
        listener.setGoogleMapType(mapType);
    }
}
