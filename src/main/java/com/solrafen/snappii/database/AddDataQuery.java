package com.solrafen.snappii.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds one row with the given field values.
 */
public class AddDataQuery extends DataQueryBase {

	private static final long serialVersionUID = 1L;

	private HashMap<String, String> values = new HashMap<String, String>();

	public static AddDataQuery create(int dataSourceId, Map<String, String> values) {
		AddDataQuery query = new AddDataQuery();
		query.setDataSourceId(dataSourceId);
		query.values = new HashMap<String, String>(values);
		return query;
	}

	/**
	 * The query's own map: file paths in it are replaced by uploaded URLs before it is sent.
	 */
	public Map<String, String> getValues() {
		return values;
	}

	@Override
	protected void toJson(JSONObject queryJson) throws JSONException {
		super.toJson(queryJson);
		queryJson.put("operation", "add");
		queryJson.put("setClause", new JSONObject(values));
	}
}
