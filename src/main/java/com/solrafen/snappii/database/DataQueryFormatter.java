package com.solrafen.snappii.database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wire forms of query parts that are sent as JSON.
 */
public class DataQueryFormatter {

	private DataQueryFormatter() {
	}

	/**
	 * The checked sort options in order: [{"fieldId": "name", "sortType": "ASC"}, ...].
	 */
	public static JSONArray formatSortClause(SelectDataQuery query) throws JSONException {
		JSONArray sortClause = new JSONArray();
		for (SortOption sortOption : query.getSortOptions()) {
			if (sortOption.isChecked()) {
				JSONObject option = new JSONObject();
				option.put("fieldId", sortOption.getFieldId());
				option.put("sortType", sortOption.getSortType());
				sortClause.put(option);
			}
		}
		return sortClause;
	}
}
