package com.solrafen.snappii.comparators;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.ui.view.SView;

import java.util.Comparator;

/**
 * Orders views as they are read on a page: by the top of their frame, then by its left edge.
 * Views with the same top and left compare equal.
 */
public class SnappiiViewComparatorAsc implements Comparator<SView> {

    @Override
    public int compare(SView lhs, SView rhs) {
        int result = Double.compare(getTop(lhs), getTop(rhs));
        if (result == 0) {
            result = Double.compare(getLeft(lhs), getLeft(rhs));
        }
        return result;
    }

    protected double getTop(SView view) {
        SnappiiFrame frame = view.getFrame();
        return frame != null ? frame.getTop() : 0;
    }

    protected double getLeft(SView view) {
        SnappiiFrame frame = view.getFrame();
        return frame != null ? frame.getLeft() : 0;
    }
}
