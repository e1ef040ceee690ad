/*
 * Describes a delete request on a data source, kept in the inherited where items and written to
 * JSON with operation "delete". The static factories look the data source up in the app config and
 * build equality conditions on one of its fields: a child foreign key, a list of values joined by
 * OR, or the primary key. Being Serializable, the query can be stored inside a PendingQueryRecord.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveDataQuery extends DataQueryWithWhere implements Serializable {

	/**
	 * Part of the serialized form kept with pending queries; changing it makes stored rows of the
	 * old form fail to deserialize.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * Targets every row of the child data source whose given field equals the parent's value.
	 */
	public static RemoveDataQuery createForChildren(int childDataSourceId, String childIdField, String parentIdFieldValue) {
		RemoveDataQuery result = new RemoveDataQuery();
		result.setDataSourceId(childDataSourceId);
		DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(childDataSourceId);

		WhereItem foreignKeyItem = new WhereItem(dataSource.getFieldById(childIdField));
		foreignKeyItem.setQueryVarValue("single", parentIdFieldValue);
		foreignKeyItem.setCondition(AdvancedSearchCondition.EQUALS);
		result.setWhereItems(Arrays.asList(foreignKeyItem));

		return result;
	}

	/**
	 * Creates a request to DB that uses simple "==" condition OR'ed for the list of field values
	 * @param dataSourceId data source ID
	 * @param idField field for the "where" condition
	 * @param idFieldValues list of value
	 * @return the request
	 */
	public static RemoveDataQuery createForValues(int dataSourceId, String idField, List<String> idFieldValues) {
		RemoveDataQuery result = new RemoveDataQuery();
		result.setDataSourceId(dataSourceId);
		DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);

		List<WhereItem> whereItems = new ArrayList<WhereItem>();
		// One equality item per value, each carrying the "OR" comparator; an empty list leaves the
		// query with no where items.
		for (String idFieldValue : idFieldValues) {
			WhereItem foreignKeyItem = new WhereItem(dataSource.getFieldById(idField));
			foreignKeyItem.setQueryVarValue("single", idFieldValue);
			foreignKeyItem.setCondition(AdvancedSearchCondition.EQUALS);
			foreignKeyItem.setComparator("OR");
			whereItems.add(foreignKeyItem);
		}

		result.setWhereItems(whereItems);

		return result;
	}

	/**
	 * Targets rows whose primary key field equals the given value.
	 */
	public static RemoveDataQuery create(int dataSourceId, String primaryKey) {
		RemoveDataQuery result = new RemoveDataQuery();
		result.setDataSourceId(dataSourceId);
		DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);

		WhereItem primaryKeyItem = new WhereItem(dataSource.getPrimaryKeyField());
		primaryKeyItem.setQueryVarValue("single", primaryKey);
		primaryKeyItem.setCondition(AdvancedSearchCondition.EQUALS);
		result.setWhereItems(Arrays.asList(primaryKeyItem));

		return result;
	}

	public RemoveDataQuery(DataQueryWithWhere query) {
		super(query);
	}

	public RemoveDataQuery() {
		super();
	}

	@Override
	protected void toJson(JSONObject queryJson) throws JSONException {
		// The parent writes the shared query fields first, then the operation is added.
		super.toJson(queryJson);
		queryJson.put("operation", "delete");
	}

}
