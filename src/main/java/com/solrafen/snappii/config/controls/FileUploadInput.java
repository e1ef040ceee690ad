package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * Input that uploads a data file into a data source. Its formula fields are further values computed by
 * formulas from the form and stored with the upload, each into its own field.
 */
public class FileUploadInput extends FormInput {

    /**
     * One computed element: its id, the field it is stored in and its formula.
     */
    public static class FormulaField {
        private final String id;
        private final String fieldId;
        private final String formula;

        public FormulaField(String id, String fieldId, String formula) {
            this.id = id;
            this.fieldId = fieldId;
            this.formula = formula;
        }

        public String getId() {
            return id;
        }

        public String getFieldId() {
            return fieldId;
        }

        public String getFormula() {
            return formula;
        }
    }

    private int dataSourceId;
    private List<FormulaField> formulaFields = new ArrayList<FormulaField>();

    public FileUploadInput(SnappiiButton base) {
        super(base);
    }

    /**
     * The data source the uploaded data goes to.
     */
    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public List<FormulaField> getFormulaFields() {
        return formulaFields;
    }

    public void setFormulaFields(List<FormulaField> formulaFields) {
        this.formulaFields = formulaFields;
    }

    /**
     * The field the formula element with the given id is stored in, or null for an unknown element.
     */
    public String getFieldIdByFormulaField(String elementId) {
        for (FormulaField formulaField : formulaFields) {
            if (formulaField.getId().equals(elementId)) {
                return formulaField.getFieldId();
            }
        }
        return null;
    }
}
