/*
 * Collects aggregate functions keyed by their output column name, in insertion order. add returns
 * this so calls can be chained, and equality and hash follow the map.
 */
package com.solrafen.snappii.utils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The aggregate columns of a grouped query, keyed by output column name in the order they were
 * added.
 */
public class Aggregates implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, AggregateFunction> aggregateFunctions = new LinkedHashMap<String, AggregateFunction>();

    public Aggregates add(AggregateFunction function) {
        // A second function with the same name replaces the first but keeps its original position.
        aggregateFunctions.put(function.getFieldName(), function);
        return this;
    }

    /**
     * Returns the internal map, so changes made through it alter this object.
     */
    public Map<String, AggregateFunction> getAggregateFunctions() {
        return aggregateFunctions;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Aggregates && aggregateFunctions.equals(((Aggregates) o).aggregateFunctions));
    }

    @Override
    public int hashCode() {
        return aggregateFunctions.hashCode();
    }
}
