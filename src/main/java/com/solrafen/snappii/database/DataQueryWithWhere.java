package com.solrafen.snappii.database;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.network.transferobjects.ManyToManyQueryParams;
import com.solrafen.snappii.network.transferobjects.OneToManyQueryParams;
import com.solrafen.snappii.network.transferobjects.QueryParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A query whose rows are chosen by where items and, when a parent item is set, by the
 * relationship between the parent's data source and this one.
 */
public class DataQueryWithWhere extends DataQueryBase {

	private static final long serialVersionUID = 1L;

	private List<WhereItem> whereItems = new ArrayList<WhereItem>();
	private DatasourceItem parentDataSourceItem;

	public DataQueryWithWhere() {
		super();
	}

	/**
	 * The where items are copied, so changing them later does not change this copy.
	 */
	public DataQueryWithWhere(DataQueryWithWhere query) {
		super(query);
		for (WhereItem whereItem : query.whereItems) {
			this.whereItems.add(new WhereItem(whereItem));
		}
		this.parentDataSourceItem = query.parentDataSourceItem;
	}

	public List<WhereItem> getWhereItems() {
		return whereItems;
	}

	/**
	 * The list is kept as given; null means no where items.
	 */
	public void setWhereItems(List<WhereItem> whereItems) {
		this.whereItems = whereItems != null ? whereItems : new ArrayList<WhereItem>();
	}

	public DatasourceItem getParentDataSourceItem() {
		return parentDataSourceItem;
	}

	public void setParentDataSourceItem(DatasourceItem parentDataSourceItem) {
		this.parentDataSourceItem = parentDataSourceItem;
	}

	/**
	 * The "where" array sent to the server: the parent filter first, AND-joined to the where items
	 * in brackets. A one-to-many or one-to-one parent gives an EQUALS item on the child id field.
	 * A many-to-many parent gives {"condition": "RELATED", "fieldId": child id field,
	 * "junctionDataSourceId", "junctionSelect", "junctionWhere", "queryVars": {"single": parent
	 * value}}: the rows whose field is among the junctionSelect values of the junction rows whose
	 * junctionWhere equals the value.
	 */
	public JSONArray formatWhereClauses() throws JSONException {
		JSONArray where = new JSONArray();
		JSONObject parentFilter = formatParentFilter();
		if (parentFilter != null) {
			where.put(parentFilter);
		}
		boolean bracketed = parentFilter != null && !whereItems.isEmpty();
		if (bracketed) {
			where.put(new WhereItem(bracket(AdvancedSearchCondition.LEFT_BRACKET)).toJson());
		}
		for (WhereItem whereItem : whereItems) {
			where.put(whereItem.toJson());
		}
		if (bracketed) {
			where.put(new WhereItem(bracket(AdvancedSearchCondition.RIGHT_BRACKET)).toJson());
		}
		return where;
	}

	private static WhereItem bracket(AdvancedSearchCondition condition) {
		WhereItem item = new WhereItem((DataField) null);
		item.setCondition(condition);
		return item;
	}

	private JSONObject formatParentFilter() throws JSONException {
		if (parentDataSourceItem == null || !DatasourceItem.isItemValid(parentDataSourceItem)) {
			return null;
		}
		Relationship relationship = RelationshipUtils.getRelationshipForDataSources(getDataSourceId(),
				parentDataSourceItem.getDataSourceId());
		if (relationship == null) {
			return null;
		}
		QueryParams params = RelationshipUtils.getWereClause(relationship, getDataSourceId(), parentDataSourceItem.getValues());
		JSONObject filter = null;
		if (params instanceof OneToManyQueryParams) {
			OneToManyQueryParams oneToMany = (OneToManyQueryParams) params;
			WhereItem item = new WhereItem(new DataField(oneToMany.getRelationIdField(), "text", false));
			item.setCondition(AdvancedSearchCondition.EQUALS);
			item.setQueryVarValue("single", oneToMany.getRelationIdValue());
			filter = item.toJson();
		} else if (params instanceof ManyToManyQueryParams) {
			ManyToManyQueryParams manyToMany = (ManyToManyQueryParams) params;
			filter = new JSONObject();
			filter.put("condition", "RELATED");
			filter.put("comparator", WhereItem.AND);
			filter.put("fieldId", manyToMany.getSelectId());
			filter.put("junctionDataSourceId", manyToMany.getJunctionTable());
			filter.put("junctionSelect", manyToMany.getJunctionSelect());
			filter.put("junctionWhere", manyToMany.getJunctionWhere());
			filter.put("queryVars", new JSONObject().put("single", manyToMany.getValue()));
		} else if (relationship.getType() == Relationship.Type.ONE_TO_ONE) {
			WhereItem item = new WhereItem(new DataField(relationship.getChildIdField(), "text", false));
			item.setCondition(AdvancedSearchCondition.EQUALS);
			item.setQueryVarValue("single", parentDataSourceItem.getValues().get(relationship.getParentIdField()).toString());
			filter = item.toJson();
		}
		return filter;
	}

	@Override
	protected void toJson(JSONObject queryJson) throws JSONException {
		super.toJson(queryJson);
		JSONArray where = formatWhereClauses();
		if (where.length() > 0) {
			queryJson.put("whereClause", new JSONObject().put("where", where));
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		DataQueryWithWhere that = (DataQueryWithWhere) o;
		return getDataSourceId() == that.getDataSourceId()
				&& isCanBePerformedOnCachedData() == that.isCanBePerformedOnCachedData()
				&& whereItems.equals(that.whereItems)
				&& (parentDataSourceItem != null ? parentDataSourceItem.equals(that.parentDataSourceItem) : that.parentDataSourceItem == null);
	}

	@Override
	public int hashCode() {
		int result = getDataSourceId();
		result = 31 * result + whereItems.hashCode();
		return 31 * result + (parentDataSourceItem != null ? parentDataSourceItem.hashCode() : 0);
	}
}
