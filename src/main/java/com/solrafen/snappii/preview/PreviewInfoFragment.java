/*
 * Dialog fragment that shows the build date and build number strings in the preview info layout.
 * If reading or setting either string fails, the failure is logged and the view is still returned,
 * keeping the layout's default text.
 */
package com.solrafen.snappii.preview;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.snappii.R;

public class PreviewInfoFragment extends DialogFragment {
    private final static String TAG = PreviewInfoFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_preview_info, container, false);
        TextView buildDate = (TextView) view.findViewById(R.id.build_date);
        TextView buildNumber = (TextView) view.findViewById(R.id.build_number);

        // Both lookups share one try block, so if the first one throws, neither text is set.
        try {
            Context context = view.getContext();
            String buildDateString = context.getString(R.string.manifest_build_date);
            String buildNumberString = context.getString(R.string.manifest_build_version);

            buildDate.setText(buildDateString);
            buildNumber.setText(buildNumberString);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return view;
    }
}
