// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Play services maps, not served by
// any registry here): only what the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
