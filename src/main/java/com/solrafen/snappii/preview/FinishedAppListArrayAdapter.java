/*
 * Renders Application rows for a list adapter, using the same row layout as the RecyclerView list
 * but showing only the label and icon. Rows are reused through convertView, striped by whether the
 * position is even or odd, and given their icon by the application's drawable manager.
 */
package com.solrafen.snappii.preview;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Application;

import java.util.List;

public class FinishedAppListArrayAdapter extends ArrayAdapter<Application> {

    private static final String TAG = FinishedAppListArrayAdapter.class.getName();
    private final Context context;

    public FinishedAppListArrayAdapter(Context context, List<Application> values) {
        // The given list backs getItem and the item count.
        super(context, R.layout.applist_row_layout, values);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Application app;
        View rowView;

        try {
            // 1. Create inflater
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // 2. Get rowView from inflater

            rowView = convertView;
            // A recycled row is reused as it is, so every view it shows is set again below.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.applist_row_layout, parent, false);
            }


            // Even positions get the first colour and odd positions the second. This is set on
            // every call, because a recycled row may come from a position of the other parity.
            rowView.setBackgroundColor((position % 2 == 0) ? 0xffdedede : 0xfff0f0f0);

            // 3. Get app label

            TextView textViewAppLabel = (TextView) rowView
                    .findViewById(R.id.row_app_label);

            TextView textViewAppVersion = (TextView) rowView
                    .findViewById(R.id.row_app_version);

            TextView textViewAppStatus = (TextView) rowView
                    .findViewById(R.id.row_app_status);

            // Version and status are always hidden here, unlike in the detail mode of
            // AppListAdapter.
            textViewAppVersion.setVisibility(View.GONE);
            textViewAppStatus.setVisibility(View.GONE);


            // 4. Get app icon

            ImageView imageView = (ImageView) rowView.findViewById(R.id.row_app_icon);

            // 5. Set label and icon

            app = getItem(position);

            String label = app.getName();

            textViewAppLabel.setText(label);
            textViewAppLabel.setTextColor(0xfff48e1b);

            String href = app.getIcon();

            SnappiiApplication snApp = SnappiiApplication.getInstance();
            // Called without a frame, unlike the 35 by 35 request in AppListAdapter.
            snApp.getDrawableManager().fetchDrawableOnThread(href, imageView);

        } catch (Exception e) {
            Log.e(TAG,
                    "On app list item render",
                    e);

            return null;
        }

        return rowView;
    }

}
