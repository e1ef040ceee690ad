package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

/**
 * A read-only field whose value is computed from the other controls of its form by a formula, for
 * example "NUMBER_OPERATION(&lt;price&gt; * &lt;quantity&gt;)" (see FormulasEngine and
 * ControlValueFormulasManager). Date results are shown in the format of dataType.
 */
public class CalculatedField extends SnappiiButton implements HasFieldId {

    private String formula;
    private String fieldId = "";
    private DataType dataType = DataType.TEXT;

    /**
     * Reads "formula", "dataType" (text, number, date, time or datetime) and "fieldId" (the
     * data-source field the value is submitted to).
     */
    @SuppressWarnings("UnusedDeclaration")
    public CalculatedField(SnappiiButton base, JsonObject json, Config config) {
        super(base);
        if (json.has("formula") && !json.get("formula").isJsonNull()) {
            formula = json.get("formula").getAsString();
        }
        if (json.has("dataType")) {
            dataType = DataType.resolveType(json.get("dataType").getAsString());
        }
        if (json.has("fieldId")) {
            fieldId = json.get("fieldId").getAsString();
        }
    }

    /**
     * The formula, or null when the value comes from elsewhere (DSCalculatedField).
     */
    public String getFormula() {
        return formula;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String getFieldId() {
        return fieldId;
    }
}
