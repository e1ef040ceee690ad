/*
 * Represents one row of a data source as a tree node: the source id, the row's column map, and
 * child nodes of the same type, so nested rows can form a tree of any depth.
 */
package com.solrafen.snappii.network.transferobjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSourceTableData {

    private int dataSourceId;
    private Map RowData;
    /**
     * Starts as an empty list, so children can be added without a null check, though the setter
     * can still replace it.
     */
    private List<DataSourceTableData> childDataSourceTableData = new ArrayList<DataSourceTableData>();

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public Map getRowData() {
        return RowData;
    }

    public void setRowData(Map rowData) {
        RowData = rowData;
    }

    public List<DataSourceTableData> getChildDataSourceTableData() {
        return childDataSourceTableData;
    }

    public void setChildDataSourceTableData(List<DataSourceTableData> childDataSourceTableData) {
        this.childDataSourceTableData = childDataSourceTableData;
    }
}
