package com.solrafen.snappii.utils;

import com.solrafen.snappii.database.DataSource;

import org.apache.commons.lang3.StringUtils;

import java.io.Serializable;

/**
 * An aggregate over a data source: its type, the field it reads (affectedField, empty for COUNT
 * and for whole-row FIRST/LAST) and the column its value is returned in for grouped rows
 * (fieldName).
 */
public class AggregateFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DataSourceEnums.AggregateFunctionType functionType;
    private final String affectedField;
    private final String fieldName;

    public AggregateFunction(DataSourceEnums.AggregateFunctionType functionType, String affectedField, String fieldName) {
        this.functionType = functionType;
        this.affectedField = affectedField;
        this.fieldName = fieldName;
    }

    public static AggregateFunction none() {
        return new AggregateFunction(DataSourceEnums.AggregateFunctionType.NONE, null, null);
    }

    public DataSourceEnums.AggregateFunctionType getFunctionType() {
        return functionType;
    }

    public String getAffectedField() {
        return affectedField;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * The "function" parameter of an aggregate request, e.g. "SUM(price)". A COUNT of rows counts
     * their primary keys: "COUNT(snappii_primary_key)".
     */
    @Override
    public String toString() {
        String field = affectedField;
        if (StringUtils.isEmpty(field)) {
            field = functionType == DataSourceEnums.AggregateFunctionType.COUNT ? DataSource.PRIMARY_KEY_FIELD_ID : "";
        }
        return functionType.name() + "(" + field + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AggregateFunction)) return false;
        AggregateFunction that = (AggregateFunction) o;
        return functionType == that.functionType
                && (affectedField != null ? affectedField.equals(that.affectedField) : that.affectedField == null)
                && (fieldName != null ? fieldName.equals(that.fieldName) : that.fieldName == null);
    }

    @Override
    public int hashCode() {
        int result = functionType.hashCode();
        result = 31 * result + (affectedField != null ? affectedField.hashCode() : 0);
        return 31 * result + (fieldName != null ? fieldName.hashCode() : 0);
    }
}
