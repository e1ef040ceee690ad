/*
 * Shows one Business per row in the platform's two-line layout: the name on top, with the
 * description, or the URL when the description is blank, underneath.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.snappii.config.controls.Business;

import org.apache.commons.lang3.StringUtils;

import java.util.List;

/**
 * Rows of a search result list: the business or page name, and under it its description, or its
 * URL when it has none.
 */
public class NearbyListArrayAdapter extends ArrayAdapter<Business> {

    public NearbyListArrayAdapter(Context context, List<Business> businesses) {
        // The layout and text id given to the superclass match the layout that getView inflates
        // itself.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, businesses);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // A new row is inflated only when there is no recycled one.
            row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Business business = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(business.getName());
        // When both the description and the URL are null, the second line is set empty, so a
        // recycled row never keeps the text of another business.
        String details = StringUtils.isNotBlank(business.getDescription()) ? business.getDescription() : business.getUrl();
        ((TextView) row.findViewById(android.R.id.text2)).setText(details != null ? details : "");
        return row;
    }
}
