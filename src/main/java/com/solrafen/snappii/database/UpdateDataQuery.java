package com.solrafen.snappii.database;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sets the given field values on every row the where items select.
 */
public class UpdateDataQuery extends DataQueryWithWhere {

	private static final long serialVersionUID = 1L;

	private HashMap<String, String> newValues = new HashMap<String, String>();

	/**
	 * Targets the one row whose primary key equals primaryKey.
	 */
	public static UpdateDataQuery create(Integer dataSourceId, String primaryKey, Map<String, String> newValues) {
		UpdateDataQuery query = new UpdateDataQuery();
		query.setDataSourceId(dataSourceId);
		DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);

		WhereItem primaryKeyItem = new WhereItem(dataSource.getPrimaryKeyField());
		primaryKeyItem.setQueryVarValue("single", primaryKey);
		primaryKeyItem.setCondition(AdvancedSearchCondition.EQUALS);
		List<WhereItem> whereItems = new ArrayList<WhereItem>();
		whereItems.add(primaryKeyItem);
		query.setWhereItems(whereItems);
		query.newValues = new HashMap<String, String>(newValues);
		return query;
	}

	/**
	 * The query's own map: file paths in it are replaced by uploaded URLs before it is sent.
	 */
	public Map<String, String> getNewValues() {
		return newValues;
	}

	@Override
	protected void toJson(JSONObject queryJson) throws JSONException {
		super.toJson(queryJson);
		queryJson.put("operation", "update");
		queryJson.put("setClause", new JSONObject(newValues));
	}
}
