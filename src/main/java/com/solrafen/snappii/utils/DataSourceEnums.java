package com.solrafen.snappii.utils;

public class DataSourceEnums {

    /**
     * NONE selects rows. COUNT, MIN, MAX, SUM and AVG give one value, FIRST and LAST one value or
     * one row.
     */
    public enum AggregateFunctionType {
        NONE, COUNT, MIN, MAX, SUM, AVG, FIRST, LAST
    }

    private DataSourceEnums() {
    }
}
