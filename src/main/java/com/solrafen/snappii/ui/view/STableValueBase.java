package com.solrafen.snappii.ui.view;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A value made of rows, each row a form value of its own.
 */
public abstract class STableValueBase extends SValue {

    private static final long serialVersionUID = 1L;

    private ArrayList<SFormValue> rows = new ArrayList<SFormValue>();

    public STableValueBase() {
        super();
    }

    public STableValueBase(String controlId) {
        super(controlId);
    }

    /**
     * The copy gets copies of the rows, so editing it leaves this value as it is.
     */
    protected void copyTo(STableValueBase result) {
        super.copyTo(result);
        result.rows = new ArrayList<SFormValue>();
        for (SFormValue row : rows) {
            result.rows.add(row.clone(row.getControlId()));
        }
    }

    /**
     * The live list of rows.
     */
    public List<SFormValue> getRows() {
        return rows;
    }

    /**
     * The rows' summaries, one per row, separated by "; ".
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (SFormValue row : rows) {
            if (result.length() > 0) {
                result.append("; ");
            }
            result.append(row.toString());
        }
        return result.toString();
    }

    @Override
    protected String getJsonType() {
        return "table";
    }

    /**
     * The value is an array of rows, each an array of its values in JSON form.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = super.toJson();
        JSONArray rowsArray = new JSONArray();
        for (SFormValue row : rows) {
            JSONArray rowArray = new JSONArray();
            for (SValue value : row.getValues()) {
                rowArray.put(value.toJson());
            }
            rowsArray.put(rowArray);
        }
        result.put("value", rowsArray);
        return result;
    }
}
