package com.solrafen.snappii.database;

import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * One field of a data source. fieldType is one of text, address, enum, datetime, date, time,
 * numeric, location, boolean, image, audio or video, and is "text" unless set.
 */
public class DataField implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String fieldType = "text";
	private boolean hidden;

	public DataField() {
	}

	public DataField(String id, String fieldType, boolean hidden) {
		this.id = id;
		this.fieldType = fieldType;
		this.hidden = hidden;
	}

	/**
	 * Reads {"id": "...", "fieldType": "...", "hidden": bool} as found in a data source's "fields".
	 */
	public DataField(JsonObject json) {
		this(json.get("id").getAsString(),
				json.has("fieldType") ? json.get("fieldType").getAsString() : "text",
				json.has("hidden") && json.get("hidden").getAsBoolean());
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFieldType() {
		return fieldType;
	}

	public boolean isHidden() {
		return hidden;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DataField)) return false;
		DataField that = (DataField) o;
		return hidden == that.hidden
				&& (id != null ? id.equals(that.id) : that.id == null)
				&& (fieldType != null ? fieldType.equals(that.fieldType) : that.fieldType == null);
	}

	@Override
	public int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (fieldType != null ? fieldType.hashCode() : 0);
		return 31 * result + (hidden ? 1 : 0);
	}
}
