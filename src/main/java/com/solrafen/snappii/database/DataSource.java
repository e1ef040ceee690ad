package com.solrafen.snappii.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.database.relationship.Relationship;

import java.util.ArrayList;
import java.util.List;

/**
 * A configured data source: its storage type, its fields and the relationships it takes part in.
 * Every record also has the system field snappii_primary_key, which is not among the configured
 * fields but is found by getFieldById.
 */
public class DataSource {

	public static final String PRIMARY_KEY_FIELD_ID = "snappii_primary_key";
	public static final String IS_DELETED_FIELD_ID = "snappii_is_deleted";

	/**
	 * LOCAL and FAVORITES are stored on the device, REMOTE on the app backend and
	 * GEOTRACKING_DYNAMO_DB in an AWS DynamoDB table.
	 */
	public enum Type {
		LOCAL, REMOTE, FAVORITES, GEOTRACKING_DYNAMO_DB
	}

	private final int id;
	private final Type type;
	private final List<DataField> fields = new ArrayList<DataField>();
	private final ArrayList<Relationship> relationships = new ArrayList<Relationship>();
	private final DataField primaryKeyField = new DataField(PRIMARY_KEY_FIELD_ID, "text", true);
	private GeotrackingDynamoDbSettings geotrackingDynamoDbSettings;

	/**
	 * Reads one entry of the config's data sources: {"id": 7, "type": "LOCAL"|"REMOTE"|"FAVORITES"|
	 * "GEOTRACKING_DYNAMO_DB", "fields": [DataField...], "relationships": [Relationship...],
	 * "dynamoDbTableName": "..."}. A missing type means LOCAL.
	 */
	public DataSource(JsonObject json) {
		id = json.get("id").getAsInt();
		type = json.has("type") ? Type.valueOf(json.get("type").getAsString()) : Type.LOCAL;
		if (json.has("fields")) {
			for (JsonElement field : json.getAsJsonArray("fields")) {
				fields.add(new DataField(field.getAsJsonObject()));
			}
		}
		if (json.has("relationships")) {
			JsonArray relationshipsJson = json.getAsJsonArray("relationships");
			for (JsonElement relationship : relationshipsJson) {
				relationships.add(new Relationship(relationship.getAsJsonObject()));
			}
		}
		if (json.has("dynamoDbTableName")) {
			geotrackingDynamoDbSettings = new GeotrackingDynamoDbSettings(json.get("dynamoDbTableName").getAsString());
		}
	}

	public int getId() {
		return id;
	}

	public Type getType() {
		return type;
	}

	public boolean isRemote() {
		return type == Type.REMOTE || type == Type.GEOTRACKING_DYNAMO_DB;
	}

	public List<DataField> getFields() {
		return fields;
	}

	/**
	 * Returns null for an id that is neither a configured field nor the primary key field.
	 */
	public DataField getFieldById(String fieldId) {
		for (DataField field : fields) {
			if (field.getId().equals(fieldId)) {
				return field;
			}
		}
		return PRIMARY_KEY_FIELD_ID.equals(fieldId) ? primaryKeyField : null;
	}

	public DataField getPrimaryKeyField() {
		return primaryKeyField;
	}

	public ArrayList<Relationship> getRelationships() {
		return relationships;
	}

	public GeotrackingDynamoDbSettings getGeotrackingDynamoDbSettings() {
		return geotrackingDynamoDbSettings;
	}

	public static class GeotrackingDynamoDbSettings {
		private final String tableName;

		public GeotrackingDynamoDbSettings(String tableName) {
			this.tableName = tableName;
		}

		public String getTableName() {
			return tableName;
		}
	}
}
