package com.solrafen.snappii.database.relationship;

import com.google.gson.JsonObject;

/**
 * A link between a parent and a child data source. The child's childIdField holds the parent's
 * parentIdField value. MANY_TO_MANY links go through a junction data source whose rows hold the
 * parent value in "currentId" and the child value in "relatedId". Both data sources list the same
 * relationship, so it is matched across them by its id.
 */
public class Relationship {

    public enum Type {
        ONE_TO_ONE, ONE_TO_MANY, MANY_TO_MANY
    }

    private String id;
    private Type type;
    private int parentDataSourceId;
    private int childDataSourceId;
    private String parentIdField;
    private String childIdField;
    private int junctionTableId;

    /**
     * Reads {"id", "type": "ONE_TO_ONE"|"ONE_TO_MANY"|"MANY_TO_MANY", "parentDataSourceId",
     * "childDataSourceId", "parentIdField", "childIdField", "junctionTableId" (many-to-many only)}.
     */
    public Relationship(JsonObject json) {
        id = json.get("id").getAsString();
        type = Type.valueOf(json.get("type").getAsString());
        parentDataSourceId = json.get("parentDataSourceId").getAsInt();
        childDataSourceId = json.get("childDataSourceId").getAsInt();
        parentIdField = json.get("parentIdField").getAsString();
        childIdField = json.get("childIdField").getAsString();
        junctionTableId = json.has("junctionTableId") ? json.get("junctionTableId").getAsInt() : 0;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public int getParentDataSourceId() {
        return parentDataSourceId;
    }

    public int getChildDataSourceId() {
        return childDataSourceId;
    }

    public String getParentIdField() {
        return parentIdField;
    }

    public String getChildIdField() {
        return childIdField;
    }

    public int getJunctionTableId() {
        return junctionTableId;
    }

    public boolean isChild(int dataSourceId) {
        return childDataSourceId == dataSourceId;
    }
}
