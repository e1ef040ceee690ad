/*
 * Holds the settings of a radio group input. The optional web parameter name and data type are
 * read from its JSON definition. The field id is not read from JSON and is assigned through
 * setFieldId.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

public class RadioGroup extends FormInput implements HasFieldId {

	private String webParamName;
	private static final String WEB_PARAM_NAME_KEY = "webParamName";
	private String fieldId;
	/**
	 * Stays TEXT unless the JSON has a "dataType" key, which DataType.resolveType maps to a type.
	 */
	private DataType dataType = DataType.TEXT;
	private static final String DATA_TYPE_KEY = "dataType";

	public RadioGroup() {
		super();
	}

	public RadioGroup(final SnappiiButton base) {
		super(base);
	}

	@SuppressWarnings("UnusedDeclaration")
	public RadioGroup(final SnappiiButton base, final JsonObject json, final Config config) {
		super(base);
		parseFromJson(json, config);
	}

	/**
	 * Absent keys leave the fields at their defaults: a null web parameter name and the TEXT data
	 * type.
	 */
	private void parseFromJson(final JsonObject json, final Config config) {
		final JsonElement webParamNameEl = json.get(WEB_PARAM_NAME_KEY);
		if (webParamNameEl != null) {
			webParamName = webParamNameEl.getAsString();
		}
		final JsonElement dataTypeEl = json.get(DATA_TYPE_KEY);
		if (dataTypeEl != null) {
			dataType = DataType.resolveType(dataTypeEl.getAsString());
		}
	}

	public String getWebParamName() {
		return webParamName;
	}

	public String getFieldId() {
		return fieldId;
	}
	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public DataType getDataType() {
		return dataType;
	}
}
