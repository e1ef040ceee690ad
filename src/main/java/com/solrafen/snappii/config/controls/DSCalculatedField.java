package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.ParsingUtils;

import java.util.HashMap;
import java.util.List;

/**
 * A calculated field whose value is an aggregate over the rows of a data source that pass its
 * filter, for example the sum of the prices of the rows whose order id is the form's. The filter's
 * variables name controls of the form (&lt;controlId&gt;) and are filled from their values before
 * the value is computed (DSCalculatedFieldView).
 */
public class DSCalculatedField extends CalculatedField implements ServerFilteredControl {

    private final int dataSourceId;
    private final AggregateFunction aggregateFunction;
    private ParsingUtils.ServerSearchConditions filter = new ParsingUtils.ServerSearchConditions();

    /**
     * Reads "dataSourceId", "aggregateFunction" (COUNT, SUM, AVG, MIN, MAX, FIRST or LAST),
     * "aggregateField" (the field it reads; not needed by COUNT) and "filter" (search options as
     * ParsingUtils reads them), besides the keys of CalculatedField.
     */
    @SuppressWarnings("UnusedDeclaration")
    public DSCalculatedField(SnappiiButton base, JsonObject json, Config config) {
        super(base, json, config);
        dataSourceId = json.get("dataSourceId").getAsInt();
        String aggregateField = json.has("aggregateField") ? json.get("aggregateField").getAsString() : null;
        aggregateFunction = new AggregateFunction(
                DataSourceEnums.AggregateFunctionType.valueOf(json.get("aggregateFunction").getAsString().toUpperCase()),
                aggregateField, getControlId());
        if (json.has("filter") && json.get("filter").isJsonObject()) {
            JsonObject filterJson = json.getAsJsonObject("filter");
            filter = ParsingUtils.parseServerConditions(filterJson, config.getDataSourceById(dataSourceId));
            filter.requestParams = ParsingUtils.parseRequestParams(filterJson, config.getDataSourceById(dataSourceId));
        }
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    /**
     * The filter, whose where items carry the current filter values.
     */
    public ParsingUtils.ServerSearchConditions getServerFilter() {
        return filter;
    }

    @Override
    public List<String> getFilterVariables() {
        return filter.getVariables();
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values) {
        filter.searchFilterValues = values != null ? values : new HashMap<String, SValue>();
    }

    @Override
    public HashMap<String, SValue> getFilterValues() {
        return filter.searchFilterValues;
    }

    @Override
    public void clearFilterValues() {
        filter.searchFilterValues.clear();
    }

    @Override
    public boolean isFilterReady() {
        return filter.isFilterReady();
    }
}
