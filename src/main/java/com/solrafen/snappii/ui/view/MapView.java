package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * What a map shows of a value. The config model has no map control, so nothing builds a map view;
 * values that can be shown on a map (SBusinessListValue) implement MapData.
 */
public final class MapView {

    private MapView() {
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
