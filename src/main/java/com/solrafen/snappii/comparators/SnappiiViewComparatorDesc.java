package com.solrafen.snappii.comparators;

import com.solrafen.snappii.ui.view.SView;

import java.util.HashMap;
import java.util.Map;

/**
 * Reverse of SnappiiViewComparatorAsc: the lowest view first. Tops include the vertical shift
 * each view got from the layout (setMoveOffsets), so the order follows where the views are shown.
 */
public class SnappiiViewComparatorDesc extends SnappiiViewComparatorAsc {

    private Map<SView, Double> moveOffsets = new HashMap<SView, Double>();

    public void setMoveOffsets(HashMap<SView, Double> moveOffsets) {
        this.moveOffsets = moveOffsets != null ? moveOffsets : new HashMap<SView, Double>();
    }

    @Override
    public int compare(SView lhs, SView rhs) {
        return super.compare(rhs, lhs);
    }

    @Override
    protected double getTop(SView view) {
        Double offset = moveOffsets.get(view);
        return super.getTop(view) + (offset != null ? offset : 0);
    }
}
