/*
 * Holds a search query, kept as the text value, and the list of businesses it found, and feeds
 * them to a map. getMarkerOptions makes one red marker per business at its first address, titled
 * with the name and with the description as snippet. A tap on a marker's info window finds the
 * business with that title and pushes a form showing it. copyTo hands over the same list
 * reference, so a clone and its source share one list.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Business;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SBusinessListValue extends SValue implements MapView.MapData {
    private List<Business> data;

    protected final void copyTo(SBusinessListValue result) {
        super.copyTo(result);
        result.data = data;
    }

    public String getQuery() {
        return getTextValue();
    }

    public void setQuery(String query) {
        setTextValue(query);
    }

    public List<Business> getData() {
        return data;
    }

    public void setData(List<Business> data) {
        this.data = data;
    }

    @Override
    public List<MarkerOptions> getMarkerOptions() {
        List<MarkerOptions> result = new ArrayList<>();
        // Null data gives an empty marker list.
        if (data != null) {
            for (Business item : data) {
                // Each business needs at least one address; only the first one places the marker.
                LatLng businessPoint = new LatLng(item.getAddresses().get(0).getLatitude(),
                                                  item.getAddresses().get(0).getLongitude());
                MarkerOptions options = new MarkerOptions().position(businessPoint)
                                                           .title(item.getName())
                                                           .icon(BitmapDescriptorFactory.fromResource(
                                                           R.drawable.map_marker_red));
                // A blank description leaves the marker without a snippet.
                if (StringUtils.isNotBlank(item.getDescription())) {
                    options.snippet(item.getDescription());
                }
                result.add(options);
            }
        }
        return result;
    }

    @Override
    public GoogleMap.OnInfoWindowClickListener getOnInfoWindowClickListener(Context context) {
        return new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Business resultItem = null;
                if (data != null) {
                    // Matching is by name against the marker title, and the loop does not stop
                    // early, so with duplicate names the last match wins.
                    for (Business item : data) {
                        if (item.getName().equals(marker.getTitle())) {
                            resultItem = item;
                        }
                    }
                    if (resultItem != null) {
                        // The chosen business is pushed as a nearby-item in the form of the search
                        // control (its controls), as the search's result list does.
                        SBusinessValue businessValue = new SBusinessValue();
                        businessValue.setControlId("nearby-item");
                        businessValue.setBusiness(resultItem);
                        // The form is keyed by this list value's control id and carries the
                        // business as its only control value.
                        SFormValue formValue = new SFormValue(getControlId());
                        formValue.addControlValue(businessValue);
                        SnappiiApplication.getFormManager()
                                          .pushForm(formValue, FormManager.NavigationAction.NEAR_BY_ITEM_ENTER);
                    }
                }
            }
        };
    }

    @Override
    public SBusinessListValue clone(String controlId) {
        SBusinessListValue clone = new SBusinessListValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }
}
