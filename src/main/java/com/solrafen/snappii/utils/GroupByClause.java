/*
 * Keeps an ordered copy of the grouping fields; two clauses are equal, and hash alike, when they
 * hold equal fields in the same order.
 */
package com.solrafen.snappii.utils;

import com.solrafen.snappii.database.DataField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields rows are grouped by, in order.
 */
public class GroupByClause implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<DataField> fields;

    public GroupByClause(List<DataField> fields) {
        // Copying keeps later changes to the caller's list out of this clause.
        this.fields = new ArrayList<DataField>(fields);
    }

    public List<DataField> getFields() {
        return fields;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof GroupByClause && fields.equals(((GroupByClause) o).fields));
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }
}
