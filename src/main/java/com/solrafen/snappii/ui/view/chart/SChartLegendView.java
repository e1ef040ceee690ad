package com.solrafen.snappii.ui.view.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Legend of a chart: one row per series or slice, a colour swatch and its label. A chart hands its
 * items over through OnChartListener.onStartLegendDraw before it draws.
 */
public class SChartLegendView extends LinearLayout {
    private static final int SWATCH_DP = 12;

    public SChartLegendView(Context context) {
        this(context, null);
    }

    public SChartLegendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Replaces the shown rows with the given items, in their order.
     */
    public void setItems(List<LegendItem> items) {
        removeAllViews();
        int swatchSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SWATCH_DP, getResources().getDisplayMetrics());
        for (LegendItem item : items) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            View swatch = new View(getContext());
            swatch.setBackgroundColor(item.getColor());
            LayoutParams swatchParams = new LayoutParams(swatchSize, swatchSize);
            swatchParams.rightMargin = swatchSize / 2;
            row.addView(swatch, swatchParams);
            TextView label = new TextView(getContext());
            label.setText(item.getLabel());
            row.addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * A label and the colour the chart draws it in.
     */
    public static class LegendItem {
        private final String label;
        private final int color;

        public LegendItem(String label, int color) {
            this.label = label;
            this.color = color;
        }

        public String getLabel() {
            return label;
        }

        public int getColor() {
            return color;
        }
    }
}
