package com.solrafen.snappii.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A query on one data source. Queries are stored serialized while they wait to be sent, and their
 * JSON form is one command of a packed request.
 */
public class DataQueryBase implements Serializable {

	private static final long serialVersionUID = 1L;

	private int dataSourceId;

	/**
	 * Whether an offline remote data source may answer from its shadow copy and queue the query.
	 */
	private boolean canBePerformedOnCachedData = true;

	public DataQueryBase() {
	}

	protected DataQueryBase(DataQueryBase query) {
		this.dataSourceId = query.dataSourceId;
		this.canBePerformedOnCachedData = query.canBePerformedOnCachedData;
	}

	public int getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(int dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public boolean isCanBePerformedOnCachedData() {
		return canBePerformedOnCachedData;
	}

	public void setCanBePerformedOnCachedData(boolean canBePerformedOnCachedData) {
		this.canBePerformedOnCachedData = canBePerformedOnCachedData;
	}

	/**
	 * The command body of a packed request. It carries the same names as the parameters of the
	 * single listOperation request ("datasourceId", "operation", "whereClause", "setClause",
	 * "start", "pageSize", "orderBy", "requestParams", "function"), with JSON values as objects.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject queryJson = new JSONObject();
		toJson(queryJson);
		return queryJson;
	}

	protected void toJson(JSONObject queryJson) throws JSONException {
		queryJson.put("datasourceId", dataSourceId);
	}
}
