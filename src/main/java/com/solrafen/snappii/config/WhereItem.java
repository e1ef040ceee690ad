package com.solrafen.snappii.config;

import com.solrafen.snappii.database.DataField;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One condition of a data-source query: a field, the test applied to it, and the values the test
 * reads from its query variables ("single", "from", "to", "location", "distance"). The
 * comparator ("AND" or "OR") joins this item to the next one.
 */
public class WhereItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String AND = "AND";
    public static final String OR = "OR";

    private DataField field;
    private AdvancedSearchCondition condition = AdvancedSearchCondition.EQUALS;
    private String comparator = AND;
    private HashMap<String, String> queryVars = new HashMap<String, String>();

    public WhereItem(DataField field) {
        this.field = field;
    }

    public WhereItem(WhereItem other) {
        this.field = other.field;
        this.condition = other.condition;
        this.comparator = other.comparator;
        this.queryVars = new HashMap<String, String>(other.queryVars);
    }

    public DataField getField() {
        return field;
    }

    public AdvancedSearchCondition getCondition() {
        return condition;
    }

    public void setCondition(AdvancedSearchCondition condition) {
        this.condition = condition;
    }

    public String getComparator() {
        return comparator;
    }

    public void setComparator(String comparator) {
        this.comparator = comparator;
    }

    public String getQueryVarValue(String key) {
        return queryVars.get(key);
    }

    public void setQueryVarValue(String key, String value) {
        queryVars.put(key, value);
    }

    public Map<String, String> getQueryVars() {
        return queryVars;
    }

    /**
     * The wire form of the item, an element of the "where" array:
     * {"fieldId": "...", "fieldType": "...", "condition": "EQUALS", "comparator": "AND",
     * "queryVars": {"single": "..."}}. Bracket items carry no field.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (field != null) {
            json.put("fieldId", field.getId());
            json.put("fieldType", field.getFieldType());
        }
        json.put("condition", condition.name());
        json.put("comparator", comparator);
        json.put("queryVars", new JSONObject(queryVars));
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WhereItem)) return false;
        WhereItem that = (WhereItem) o;
        return (field != null ? field.equals(that.field) : that.field == null)
                && condition == that.condition
                && (comparator != null ? comparator.equals(that.comparator) : that.comparator == null)
                && queryVars.equals(that.queryVars);
    }

    @Override
    public int hashCode() {
        int result = field != null ? field.hashCode() : 0;
        result = 31 * result + (condition != null ? condition.hashCode() : 0);
        result = 31 * result + (comparator != null ? comparator.hashCode() : 0);
        return 31 * result + queryVars.hashCode();
    }
}
