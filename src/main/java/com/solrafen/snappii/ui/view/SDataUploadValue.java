package com.solrafen.snappii.ui.view;

import java.util.HashMap;

/**
 * A data file picked for upload into a data source: its local path, how its rows are added
 * (addType), and the data-source fields that every uploaded row gets, with their values.
 */
public class SDataUploadValue extends SValue {

    private static final long serialVersionUID = 1L;

    private String loadedPath;
    private String addType;
    private HashMap<String, String> fieldsMapping = new HashMap<String, String>();

    public SDataUploadValue() {
        super();
    }

    public SDataUploadValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SDataUploadValue result) {
        super.copyTo(result);
        result.loadedPath = loadedPath;
        result.addType = addType;
        result.fieldsMapping = new HashMap<String, String>(fieldsMapping);
    }

    @Override
    public SDataUploadValue clone(String controlId) {
        SDataUploadValue clone = new SDataUploadValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    public String getLoadedPath() {
        return loadedPath;
    }

    public void setLoadedPath(String loadedPath) {
        this.loadedPath = loadedPath;
    }

    public String getAddType() {
        return addType;
    }

    public void setAddType(String addType) {
        this.addType = addType;
    }

    /**
     * Field id to value, sent as the upload template.
     */
    public HashMap<String, String> getFieldsMapping() {
        return fieldsMapping;
    }

    /**
     * Sets the value that a formula computed for one data-source field of the uploaded rows.
     */
    public void setFormulasFields(String fieldId, String value) {
        fieldsMapping.put(fieldId, value == null ? "" : value);
    }

    @Override
    public String toString() {
        return loadedPath == null ? "" : loadedPath;
    }
}
