package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * A map of a value's places (MapData, e.g. the businesses of a search, SBusinessListValue): one
 * marker per place, the camera on all of them, and a tap on a marker's info window handed to the
 * value.
 */
public class MapView extends com.google.android.gms.maps.MapView {

    /**
     * Pixels between the map's edges and the outermost markers: room for a marker's icon and its
     * info window above it.
     */
    public static final int PADDING = 88;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the markers of data instead of those shown before.
     */
    public void setData(final MapData data) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                map.clear();
                List<MarkerOptions> markers = data.getMarkerOptions();
                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                for (MarkerOptions options : markers) {
                    map.addMarker(options);
                    bounds.include(options.getPosition());
                }
                map.setOnInfoWindowClickListener(data.getOnInfoWindowClickListener(getContext()));
                if (!markers.isEmpty()) {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), PADDING));
                }
            }
        });
    }

    public interface MapData {
        /**
         * One marker per place of the value.
         */
        List<MarkerOptions> getMarkerOptions();

        /**
         * What tapping a marker's info window does.
         */
        GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(Context context);
    }
}
