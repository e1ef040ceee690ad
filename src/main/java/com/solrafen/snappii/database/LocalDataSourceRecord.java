/*
 * Maps one row of the "data" table for ORMLite, holding the data source id, user id, last update
 * time, a database-generated key and the record's fields. The fields are kept as one JSON object
 * string, and setDataMap and getDataMap convert between that string and a string map, which is how
 * LocalDataSourceHelper reads and writes them. The column-name constants are what
 * LocalDataSourceHelper filters on, so they must stay equal to the annotated column names.
 */
package com.solrafen.snappii.database;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@DatabaseTable(tableName = "data")
public class LocalDataSourceRecord implements DataSourceRecord {
	public static final String TAG = LocalDataSourceRecord.class.getSimpleName();

	public static final String DATASOURE_ID_COLUMN = "dataSourceId";
	public static final String USER_ID_COLUMN = "snappiiUserId";
	public static final String SNAPPII_LAST_UPDATE_COLUMN = "snappiiLastUpdate";
	public static final String PRIMARY_KEY_COLUMN = "snappiiPrimaryKey";
	public static final String FIELDS_COLUMN = "fields";

	@DatabaseField(columnName = DATASOURE_ID_COLUMN)
	private Integer dataSourceId;

	@DatabaseField(columnName = USER_ID_COLUMN)
	private Integer snappiiUserId;

	@DatabaseField(columnName = SNAPPII_LAST_UPDATE_COLUMN)
	private Date snappiiLastUpdate;

	/**
	 * Null before insert; the database assigns the value and ORMLite copies it back into the
	 * object on create.
	 */
	@DatabaseField(columnName = PRIMARY_KEY_COLUMN, generatedId = true)
	private Integer snappiiPrimaryKey;

	/**
	 * Raw JSON text. setFields bypasses the map conversion, so a string set there must parse as a
	 * JSON object for getDataMap to return its entries.
	 */
	@DatabaseField(columnName = FIELDS_COLUMN)
	private String fields;

	/**
	 * No-argument constructor that ORMLite uses to build instances from rows.
	 */
	public LocalDataSourceRecord() {
	}

	/* (non-Javadoc)
	 * @see com.solrafen.snappii.database.DataSourceRecord#getDataSourceId()
	 */
	@Override
	public Integer getDataSourceId() {
		return dataSourceId;
	}

	/* (non-Javadoc)
	 * @see com.solrafen.snappii.database.DataSourceRecord#setDataSourceId(java.lang.Integer)
	 */
	@Override
	public void setDataSourceId(Integer dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	/* (non-Javadoc)
	 * @see com.solrafen.snappii.database.DataSourceRecord#getSnappiiUserId()
	 */
	@Override
	public Integer getSnappiiUserId() {
		return snappiiUserId;
	}

	/* (non-Javadoc)
	 * @see com.solrafen.snappii.database.DataSourceRecord#setSnappiiUserId(java.lang.Integer)
	 */
	@Override
	public void setSnappiiUserId(Integer snappiiUserId) {
		this.snappiiUserId = snappiiUserId;
	}

	/* (non-Javadoc)
	 * @see com.solrafen.snappii.database.DataSourceRecord#getSnappiiPrimaryKey()
	 */
	@Override
	public Integer getSnappiiPrimaryKey() {
		return snappiiPrimaryKey;
	}

	/* (non-Javadoc)
	 * @see com.solrafen.snappii.database.DataSourceRecord#setSnappiiPrimaryKey(java.lang.Integer)
	 */
	@Override
	public void setSnappiiPrimaryKey(Integer snappiiPrimaryKey) {
		this.snappiiPrimaryKey = snappiiPrimaryKey;
	}

	/* (non-Javadoc)
	 * @see com.solrafen.snappii.database.DataSourceRecord#getFields()
	 */
	@Override
	public String getFields() {
		return fields;
	}

	/* (non-Javadoc)
	 * @see com.solrafen.snappii.database.DataSourceRecord#setFields(java.lang.String)
	 */
	@Override
	public void setFields(String fields) {
		this.fields = fields;
	}

	/* (non-Javadoc)
	 * @see com.solrafen.snappii.database.DataSourceRecord#getSnappiiLastUpdate()
	 */
	@Override
	public Date getSnappiiLastUpdate() {
		return snappiiLastUpdate;
	}

	/* (non-Javadoc)
	 * @see com.solrafen.snappii.database.DataSourceRecord#setSnappiiLastUpdate(java.util.Date)
	 */
	@Override
	public void setSnappiiLastUpdate(Date snappiiLastUpdate) {
		this.snappiiLastUpdate = snappiiLastUpdate;
	}

	/* (non-Javadoc)
	 * @see com.solrafen.snappii.database.DataSourceRecord#setDataMap(java.util.Map)
	 */
	@Override
	public void setDataMap(Map<String, String> dataMap) {
		// Replaces the whole field set with the map written as one JSON object, so {a=1} is stored
		// as {"a":"1"}.
		JSONObject jsonObject = new JSONObject(dataMap);
		this.fields = jsonObject.toString();
	}

	/* (non-Javadoc)
	 * @see com.solrafen.snappii.database.DataSourceRecord#getDataMap()
	 */
	@Override
	public Map<String, String> getDataMap() {
		// Parses the JSON text into a new map on every call, so changes to the returned map reach
		// the record only through setDataMap. getString turns non-string JSON values into their
		// text. Any failure is logged and the entries read so far are returned, an empty map if
		// the text did not parse.
		Map<String, String> map = new HashMap<String, String>();

		try {
			JSONObject jsonObject = new JSONObject(fields);
			Iterator<String> keys = jsonObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = jsonObject.getString(key);
				map.put(key, value);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return map;
	}
}
