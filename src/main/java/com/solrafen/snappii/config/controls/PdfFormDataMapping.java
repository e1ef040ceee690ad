package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * Maps one input field of a PDF form to the data-source field its value is stored in when the form is
 * submitted to a data source. Config object: {"inputFieldId": "name", "fieldId": "customer", "dontUse": false}.
 */
public class PdfFormDataMapping {

    private String inputFieldId;
    private String fieldId;
    private boolean dontUse;

    public static PdfFormDataMapping fromJson(JsonObject json) {
        PdfFormDataMapping mapping = new PdfFormDataMapping();
        mapping.inputFieldId = json.get("inputFieldId").getAsString();
        mapping.fieldId = json.has("fieldId") ? json.get("fieldId").getAsString() : mapping.inputFieldId;
        mapping.dontUse = json.has("dontUse") && json.get("dontUse").getAsBoolean();
        return mapping;
    }

    public String getInputFieldId() {
        return inputFieldId;
    }

    /**
     * The data-source field that receives the input field's value.
     */
    public String getFieldId() {
        return fieldId;
    }

    public boolean dontUse() {
        return dontUse;
    }
}
