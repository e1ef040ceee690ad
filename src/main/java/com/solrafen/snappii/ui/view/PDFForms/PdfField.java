package com.solrafen.snappii.ui.view.PDFForms;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.Locale;

/**
 * One field written onto a PDF form: the form field's name, its kind and its value. A text value
 * may hold %%path%% placeholders of local images, replaced by their URLs before the submit.
 */
public class PdfField implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;
    public FieldType itemType;
    public String value;

    public PdfField() {
    }

    public PdfField(PdfField other) {
        this.name = other.name;
        this.itemType = other.itemType;
        this.value = other.value;
    }

    /**
     * {"name": ..., "type": the kind in lower case (an IMAGE field gives "image", which the
     * requestor sends as an attached file), "value": ...}.
     */
    public JsonElement toJson() {
        JsonObject result = new JsonObject();
        result.addProperty("name", name);
        result.addProperty("type", itemType == null ? "" : itemType.name().toLowerCase(Locale.US));
        result.addProperty("value", value == null ? "" : value);
        return result;
    }
}
