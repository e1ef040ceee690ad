/*
 * Callback for chart views that reports the data item behind a touched value, a touch on nothing,
 * and the legend entries about to be drawn.
 */
package com.solrafen.snappii.ui.listeners;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.chart.SChartLegendView;

import java.util.List;

public interface OnChartListener {
    void onValueTouched(DatasourceItem datasourceItem);
    void onNothingTouched();
    void onStartLegendDraw(List<SChartLegendView.LegendItem> items);
}
