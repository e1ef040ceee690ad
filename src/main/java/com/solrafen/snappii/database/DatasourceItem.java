package com.solrafen.snappii.database;

import com.solrafen.snappii.ui.view.SValue;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a data source as the screens see it: the stored text of each field (rawValues) and
 * the same fields as typed values (values), plus the row's keys and the item it was loaded under.
 * Two items are equal when they are the same row: same data source and primary key, or, for rows
 * without a key, the same data source and raw values.
 */
public class DatasourceItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer dataSourceId;
	private LinkedHashMap<String, SValue> values = new LinkedHashMap<String, SValue>();
	private LinkedHashMap<String, String> rawValues = new LinkedHashMap<String, String>();
	private DatasourceItem parentItem;
	private String snappiiPrimaryKey;
	private String snappiiUserId;
	private Date snappiiLastUpdate;

	public DatasourceItem() {
	}

	public static DatasourceItem createEmpty() {
		return new DatasourceItem();
	}

	/**
	 * An empty row of dataSourceId to be added under parent.
	 */
	public static DatasourceItem createEmptyChild(DatasourceItem parent, int dataSourceId) {
		DatasourceItem item = new DatasourceItem();
		item.setDataSourceId(dataSourceId);
		item.setParentItem(parent);
		return item;
	}

	/**
	 * True for a row that belongs to a data source and holds values.
	 */
	public static boolean isItemValid(DatasourceItem item) {
		return item != null && item.getDataSourceId() != null && !item.isEmpty();
	}

	public boolean isEmpty() {
		return values.isEmpty() && rawValues.isEmpty() && snappiiPrimaryKey == null;
	}

	public Integer getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(Integer dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	/**
	 * The key set by setSnappiiPrimaryKey, else the row's snappii_primary_key field.
	 */
	public String getPrimaryKey() {
		return snappiiPrimaryKey != null ? snappiiPrimaryKey : rawValues.get(DataSource.PRIMARY_KEY_FIELD_ID);
	}

	public void setSnappiiPrimaryKey(String snappiiPrimaryKey) {
		this.snappiiPrimaryKey = snappiiPrimaryKey;
	}

	public String getSnappiiUserId() {
		return snappiiUserId;
	}

	public void setSnappiiUserId(String snappiiUserId) {
		this.snappiiUserId = snappiiUserId;
	}

	public void setSnappiiLastUpdate(Date snappiiLastUpdate) {
		this.snappiiLastUpdate = snappiiLastUpdate;
	}

	/**
	 * A row the server reports as deleted carries snappii_is_deleted "True".
	 */
	public boolean isSnappiiIsDeleted() {
		return "True".equalsIgnoreCase(rawValues.get(DataSource.IS_DELETED_FIELD_ID));
	}

	public Map<String, String> getRawValues() {
		return rawValues;
	}

	public Map<String, SValue> getValues() {
		return values;
	}

	/**
	 * Replaces the typed values; the raw values become their texts.
	 */
	public void setValues(Map<String, SValue> values) {
		this.values = new LinkedHashMap<String, SValue>(values);
		this.rawValues = new LinkedHashMap<String, String>();
		for (Map.Entry<String, SValue> entry : values.entrySet()) {
			rawValues.put(entry.getKey(), entry.getValue() != null ? entry.getValue().getTextValue() : null);
		}
	}

	public DatasourceItem getParentItem() {
		return parentItem;
	}

	public void setParentItem(DatasourceItem parentItem) {
		this.parentItem = parentItem;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DatasourceItem)) return false;
		DatasourceItem that = (DatasourceItem) o;
		if (dataSourceId != null ? !dataSourceId.equals(that.dataSourceId) : that.dataSourceId != null) return false;
		String primaryKey = getPrimaryKey();
		String otherPrimaryKey = that.getPrimaryKey();
		if (primaryKey != null || otherPrimaryKey != null) {
			return primaryKey != null && primaryKey.equals(otherPrimaryKey);
		}
		return rawValues.equals(that.rawValues);
	}

	@Override
	public int hashCode() {
		int result = dataSourceId != null ? dataSourceId.hashCode() : 0;
		String primaryKey = getPrimaryKey();
		return 31 * result + (primaryKey != null ? primaryKey.hashCode() : rawValues.hashCode());
	}

	@Override
	public String toString() {
		return "DatasourceItem{dataSourceId=" + dataSourceId + ", primaryKey=" + getPrimaryKey() + ", values=" + rawValues + "}";
	}
}
