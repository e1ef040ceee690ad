package com.solrafen.snappii.ui.view;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The value of one control: its control id, its text, and the flags the form keeps for it. The
 * text is never null ("" when nothing was entered), and toString() gives the text that is sent to
 * servers and data sources. Subclasses add what their kind of control holds; each copies its own
 * fields in copyTo and returns its own type from clone.
 */
public class SValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private String controlId;
    private String textValue = "";
    private boolean empty = false;
    private boolean enabled = true;
    /**
     * Null until a default-value formula or the user decides it: true while the value still comes
     * from a default, false once the user entered it.
     */
    private Boolean isDefault = null;

    public SValue() {
        super();
    }

    public SValue(String controlId) {
        this();
        this.controlId = controlId;
    }

    public static SValue createEmpty() {
        SValue result = new SValue();
        result.setEmpty(true);
        return result;
    }

    /**
     * Copies the fields directly, not through the overridable setters, so that a subclass that
     * changes the meaning of a setter (SBooleanValue.setEmpty) is copied as it is.
     */
    protected void copyTo(SValue result) {
        result.controlId = controlId;
        result.textValue = textValue;
        result.empty = empty;
        result.enabled = enabled;
        result.isDefault = isDefault;
    }

    /**
     * A copy of this value bound to another control id.
     */
    public SValue clone(String controlId) {
        SValue clone = new SValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public String getTextValue() {
        return textValue;
    }

    /**
     * Null is stored as "".
     */
    public void setTextValue(String textValue) {
        this.textValue = textValue == null ? "" : textValue;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * The kind of value named in its JSON form; the server reads values of type "text" as plain
     * strings.
     */
    protected String getJsonType() {
        return "text";
    }

    /**
     * The value as sent to the server in a form submission: its control id as "name", its kind as
     * "type" and its text as "value".
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("name", getControlId());
        result.put("type", getJsonType());
        result.put("value", toString());
        return result;
    }

    @Override
    public String toString() {
        return getTextValue();
    }
}
