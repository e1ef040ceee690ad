package com.solrafen.snappii.database;

import java.util.Date;
import java.util.Map;

/**
 * One stored row of a data source: its keys, owner and update time, and its field values, kept
 * as JSON text in fields and read and written as a map through getDataMap and setDataMap.
 */
public interface DataSourceRecord {

	Integer getDataSourceId();

	void setDataSourceId(Integer dataSourceId);

	Integer getSnappiiUserId();

	void setSnappiiUserId(Integer snappiiUserId);

	Integer getSnappiiPrimaryKey();

	void setSnappiiPrimaryKey(Integer snappiiPrimaryKey);

	String getFields();

	void setFields(String fields);

	Date getSnappiiLastUpdate();

	void setSnappiiLastUpdate(Date snappiiLastUpdate);

	void setDataMap(Map<String, String> dataMap);

	Map<String, String> getDataMap();
}
