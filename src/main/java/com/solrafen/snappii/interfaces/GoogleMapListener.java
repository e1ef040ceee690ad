package com.solrafen.snappii.interfaces;

import com.google.android.gms.maps.GoogleMap;

/**
 * Gives a map switcher the map it works on and takes back the map type it chose.
 */
public interface GoogleMapListener {
    GoogleMap getGoogleMap();

    void setGoogleMapType(int mapType);
}
