package com.solrafen.snappii.config.controls;

import java.util.List;

/**
 * Input holding a table of rows. Each row is filled in through the detail form (whose controls are
 * {@link #getControls()}) and shown in the table through the cell controls; a table without cell
 * controls shows each row as one line of text. On submit the rows go to their own data source.
 */
public class TableInput extends FormInput {

    private int dataSourceId;
    private Integer cellHeight;
    private List<SnappiiButton> cellControls;
    private String detailFormId;

    public TableInput(SnappiiButton base) {
        super(base);
    }

    /**
     * The data source the rows are submitted to.
     */
    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * Id of the form (a UniversalFormControl in the config) that edits one row.
     */
    public String getDetailFormId() {
        return detailFormId;
    }

    public void setDetailFormId(String detailFormId) {
        this.detailFormId = detailFormId;
    }

    /**
     * Row height in design units (not scaled), or null to use the frame height.
     */
    public Integer getCellHeight() {
        return cellHeight;
    }

    public void setCellHeight(Integer cellHeight) {
        this.cellHeight = cellHeight;
    }

    /**
     * Controls laid out in each row, or null.
     */
    public List<SnappiiButton> getCellControls() {
        return cellControls;
    }

    public void setCellControls(List<SnappiiButton> cellControls) {
        this.cellControls = cellControls;
    }
}
