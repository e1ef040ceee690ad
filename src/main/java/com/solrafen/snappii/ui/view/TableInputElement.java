/*
 * Holds one table element: the TableInput it belongs to and its data as a JSON string, both set by
 * the constructor through the setters.
 */
package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.TableInput;

public class TableInputElement {

    private TableInput parentTable = null;
    /**
     * The constructor overwrites this default, so passing null data leaves null here rather than
     * "".
     */
    private String jsonData = "";

    public TableInputElement(TableInput parent, String data) {
        setParentTable(parent);
        setJsonData(data);
    }

    public void setParentTable(TableInput parentTable) {
        this.parentTable = parentTable;
    }

    public TableInput getParentTable() {
        return parentTable;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public String getJsonData() {
        return jsonData;
    }

}
