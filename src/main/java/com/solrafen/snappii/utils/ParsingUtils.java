package com.solrafen.snappii.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.ServerRequestParam;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.ui.view.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the search and sort options of data-source queries from the config.
 * <p>
 * Search options object:
 * <pre>
 * {"conditions": [{"fieldId": "kind", "condition": "EQUALS", "single": "&lt;kindChoice&gt;", "comparator": "AND"},
 *                 {"fieldId": "price", "condition": "RANGE", "from": "1", "to": "&lt;maxPrice&gt;"},
 *                 {"fieldId": "where", "condition": "WITHIN_X_MILES", "location": "&lt;here&gt;", "distance": "10"}],
 *  "requestParams": [{"name": "region", "value": "north"}]}
 * </pre>
 * "condition" is an AdvancedSearchCondition name; "comparator" (AND, the default, or OR) joins the
 * condition to the next one; the query variables single, from, to, location and distance hold the
 * values. A value may name a form control in angle brackets: it is a filter variable, filled from the
 * control's value before the query runs.
 * <p>
 * Sort options: an array of {"fieldId": "name", "sortType": "ASC", "checked": true}.
 */
public class ParsingUtils {

    private static final Pattern VARIABLE = Pattern.compile("<([^<>]+)>");
    private static final String[] QUERY_VARS = {"single", "from", "to", "location", "distance"};

    /**
     * Search conditions of a query, with the values of their filter variables.
     */
    public static class ServerSearchConditions {
        /**
         * Filter variable (control id) to its current value.
         */
        public HashMap<String, SValue> searchFilterValues = new HashMap<String, SValue>();
        public List<ServerRequestParam> requestParams = new ArrayList<ServerRequestParam>();
        private final List<Condition> conditions = new ArrayList<Condition>();

        public ServerSearchConditions() {
        }

        /**
         * The filter variables the conditions use, each once, in order of appearance.
         */
        public List<String> getVariables() {
            List<String> variables = new ArrayList<String>();
            for (Condition condition : conditions) {
                for (String value : condition.queryVars.values()) {
                    Matcher matcher = VARIABLE.matcher(value);
                    while (matcher.find()) {
                        if (!variables.contains(matcher.group(1))) {
                            variables.add(matcher.group(1));
                        }
                    }
                }
            }
            return variables;
        }

        /**
         * True when every filter variable has a value that is not empty.
         */
        public boolean isFilterReady() {
            for (String variable : getVariables()) {
                SValue value = searchFilterValues == null ? null : searchFilterValues.get(variable);
                if (value == null || value.isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * The conditions as where items of a query, each variable replaced by its value's text
         * (empty when it has no value).
         */
        public List<WhereItem> getWhereItems() {
            List<WhereItem> items = new ArrayList<WhereItem>();
            for (Condition condition : conditions) {
                WhereItem item = new WhereItem(condition.field);
                item.setCondition(condition.condition);
                item.setComparator(condition.comparator);
                for (Map.Entry<String, String> var : condition.queryVars.entrySet()) {
                    item.setQueryVarValue(var.getKey(), replaceVariables(var.getValue()));
                }
                items.add(item);
            }
            return items;
        }

        private String replaceVariables(String text) {
            Matcher matcher = VARIABLE.matcher(text);
            StringBuffer result = new StringBuffer();
            while (matcher.find()) {
                SValue value = searchFilterValues == null ? null : searchFilterValues.get(matcher.group(1));
                String replacement = value == null || value.getTextValue() == null ? "" : value.getTextValue();
                matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(result);
            return result.toString();
        }
    }

    public static class ServerSortConditions {
        public List<SortOption> serverSortOptions = new ArrayList<SortOption>();

        public ServerSortConditions() {
        }
    }

    private static class Condition {
        private DataField field;
        private AdvancedSearchCondition condition;
        private String comparator;
        private final Map<String, String> queryVars = new LinkedHashMap<String, String>();
    }

    /**
     * Reads the "conditions" of a search options object. A field the data source does not have (or a
     * missing data source) still gets a condition, on a text field of that id.
     */
    public static ServerSearchConditions parseServerConditions(JsonObject json, DataSource dataSource) {
        ServerSearchConditions result = new ServerSearchConditions();
        JsonElement conditionsEl = json.get("conditions");
        if (conditionsEl != null && conditionsEl.isJsonArray()) {
            for (JsonElement el : conditionsEl.getAsJsonArray()) {
                JsonObject obj = el.getAsJsonObject();
                Condition condition = new Condition();
                String fieldId = obj.get("fieldId").getAsString();
                condition.field = dataSource == null ? null : dataSource.getFieldById(fieldId);
                if (condition.field == null) {
                    condition.field = new DataField();
                    condition.field.setId(fieldId);
                }
                condition.condition = AdvancedSearchCondition.valueOf(obj.get("condition").getAsString().toUpperCase());
                condition.comparator = obj.has("comparator") ? obj.get("comparator").getAsString().toUpperCase() : "AND";
                for (String var : QUERY_VARS) {
                    if (obj.has(var)) {
                        condition.queryVars.put(var, obj.get(var).getAsString());
                    }
                }
                result.conditions.add(condition);
            }
        }
        return result;
    }

    /**
     * Reads the "requestParams" of a search options object: extra name/value parameters sent with the
     * query as they are (they name no field, so the data source is not needed to read them).
     */
    public static List<ServerRequestParam> parseRequestParams(JsonObject json, DataSource dataSource) {
        List<ServerRequestParam> result = new ArrayList<ServerRequestParam>();
        JsonElement paramsEl = json.get("requestParams");
        if (paramsEl != null && paramsEl.isJsonArray()) {
            for (JsonElement el : paramsEl.getAsJsonArray()) {
                JsonObject obj = el.getAsJsonObject();
                result.add(new ServerRequestParam(obj.get("name").getAsString(), obj.get("value").getAsString()));
            }
        }
        return result;
    }

    /**
     * Reads a sort options array; null, a JSON null or a non-array gives no sort options. "sortType"
     * defaults to ASC and "checked" to true.
     */
    public static ServerSortConditions parseServerSortConditions(JsonElement json) {
        ServerSortConditions result = new ServerSortConditions();
        if (json != null && json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            for (JsonElement el : array) {
                JsonObject obj = el.getAsJsonObject();
                String sortType = obj.has("sortType") ? obj.get("sortType").getAsString().toUpperCase() : "ASC";
                boolean checked = !obj.has("checked") || obj.get("checked").getAsBoolean();
                result.serverSortOptions.add(new SortOption(obj.get("fieldId").getAsString(), sortType, checked));
            }
        }
        return result;
    }
}
