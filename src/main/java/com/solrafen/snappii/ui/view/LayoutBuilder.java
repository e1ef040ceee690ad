package com.solrafen.snappii.ui.view;

import android.util.Log;

import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.database.DatasourceItem;

import java.util.List;

/**
 * Fills an ExpandableAbsoluteLayout with the views of a list of controls (a form page, a list
 * cell, a table row), each placed at its control's frame.
 */
public class LayoutBuilder {

    private static final String TAG = LayoutBuilder.class.getSimpleName();

    private LayoutBuilder() {
    }

    /**
     * Hooks into the building of one layout.
     */
    public interface LayoutBuilderListener {
        void onBuildStarted();

        /**
         * @return false to leave the control out of the layout
         */
        boolean onPreCreated(SnappiiButton control);

        void onViewCreated(SnappiiButton control, SView view);

        void onBuildFinished();
    }

    /**
     * Creates a view for each control that the listener allows, in the given order (later views
     * are drawn over earlier ones), and adds it to the layout.
     *
     * @param item       the data source row the views show (a list cell), or null
     * @param autoLayout true to let the layout move views below controls whose real height differs
     *                   from their frame; false keeps every view at its frame
     */
    public static void buildLayout(List<SnappiiButton> controls, ExpandableAbsoluteLayout layout, DatasourceItem item,
                                   boolean autoLayout, SViewFactory factory, LayoutBuilderListener listener) {
        listener.onBuildStarted();
        // Adding with auto layout on re-sorts all views on every add; the sort is done once at the
        // end instead.
        layout.disableAutoLayout();
        if (controls != null) {
            for (SnappiiButton control : controls) {
                if (!listener.onPreCreated(control)) {
                    continue;
                }
                SView view = factory.createView(control, item);
                if (view == null) {
                    Log.w(TAG, "No view for control " + control);
                    continue;
                }
                layout.addView(view);
                listener.onViewCreated(control, view);
            }
        }
        if (autoLayout) {
            layout.enableAutoLayout();
        } else {
            layout.finishLayout();
            layout.requestLayout();
        }
        listener.onBuildFinished();
    }
}
