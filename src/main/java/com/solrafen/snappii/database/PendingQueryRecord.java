/*
 * Maps one pending query row for ORMLite: the query and a shadow result are stored as
 * Java-serialized objects, beside a creation time used for ordering and a finished flag.
 */
package com.solrafen.snappii.database;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;

@DatabaseTable(tableName = "PendingQueries")
public class PendingQueryRecord {
	public static final String PRIMARY_KEY_COLUMN = "id";
	public static final String QUERY_COLUMN = "query";
	public static final String CREATED_AT_COLUMN = "createdAt";
	public static final String SHADOW_RESULT_COLUMN = "shadowResult";
	public static final String FINISHED_COLUMN = "finished";

	@DatabaseField(columnName = PRIMARY_KEY_COLUMN, generatedId = true)
	private Integer id;

	/**
	 * No column name is given, so ORMLite names the column after the field, matching QUERY_COLUMN.
	 * The stored bytes follow Java serialization, so the query classes must stay Serializable and
	 * compatible with what was stored.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private DataQueryBase query;

	@DatabaseField(columnName = CREATED_AT_COLUMN)
	private Date createdAt;

	@DatabaseField(columnName = SHADOW_RESULT_COLUMN, dataType = DataType.SERIALIZABLE)
	private DataSourceOperationResult shadowResult;

	@DatabaseField(columnName = FINISHED_COLUMN)
	private boolean finished = false;

	/**
	 * No-argument constructor that ORMLite uses when reading rows.
	 */
	public PendingQueryRecord() {
	}

	/**
	 * Stamps the creation time at construction, which getUnfinished sorts by; finished starts
	 * false.
	 */
	public PendingQueryRecord(DataQueryBase query, DataSourceOperationResult shadowResult) {
		setQuery(query);
		setShadowResult(shadowResult);
		setCreatedAt(Calendar.getInstance().getTime());
	}

	public DataQueryBase getQuery() {
		return query;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setQuery(DataQueryBase query) {
		this.query = query;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public DataSourceOperationResult getShadowResult() {
		return shadowResult;
	}

	public void setShadowResult(DataSourceOperationResult shadowResult) {
		this.shadowResult = shadowResult;
	}
}
