/*
 * Keeps the local shadow copy of remote data source rows in one SQLite table, one ShadowRecord per
 * row, with the row's field values stored as JSON object text. getHelper and close count the users
 * of one shared helper, and the database closes when the count returns to zero. selectOne, update
 * and both remove methods find rows by data source, server key and user. updateOrCreate matches on
 * data source and key alone, as the table's unique pair does. add gives offline rows keys below
 * zero, update merges new values into the stored ones, and updateOrCreate replaces them.
 */
package com.solrafen.snappii.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shadow copy of remote data sources: rows keep the server's primary key, unique per data
 * source, so a row copied again replaces itself. Rows added while offline get negative keys,
 * which no server row has, until the pending add is sent. Shared and reference-counted like
 * LocalDataSourceHelper.
 */
public class ShadowDataSourceHelper extends OrmLiteSqliteOpenHelper implements DataSourceHelperImpl<DataSourceRecord> {
	public static final String TAG = ShadowDataSourceHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "ShadowDataSource";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Created by the first getHelper and set back to null by the close that brings usageCounter to
	 * zero.
	 */
	private static ShadowDataSourceHelper helper;
	/**
	 * Number of getHelper calls not yet matched by a close.
	 */
	private static AtomicInteger usageCounter = new AtomicInteger(0);

	/**
	 * Built on first use by getShadowDao and reused while this helper lives.
	 */
	private Dao<ShadowRecord, Integer> dao;

	public ShadowDataSourceHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Each call must be matched by one close(); the instance is created under the class lock, so
	 * concurrent first calls share one helper.
	 */
	synchronized public static ShadowDataSourceHelper getHelper(Context context) {
		if (helper == null) {
			helper = new ShadowDataSourceHelper(context);
		}
		usageCounter.incrementAndGet();
		return helper;
	}

	@Override
	public void close() {
		// Only the last matching close releases the database and forgets the instance, so the next
		// getHelper opens a new one.
		if (usageCounter.decrementAndGet() == 0) {
			super.close();
			helper = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, ShadowRecord.class);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The shadow copy is only a cache of server rows, so it is rebuilt empty.
			TableUtils.dropTable(connectionSource, ShadowRecord.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private Dao<ShadowRecord, Integer> getShadowDao() throws SQLException {
		if (dao == null) {
			dao = getDao(ShadowRecord.class);
		}
		return dao;
	}

	@Override
	public ConnectionSource getLocalConnectionSource() {
		// Hands the helper's own ORMLite connection source to callers of the DataSourceHelperImpl
		// interface.
		return getConnectionSource();
	}

	/**
	 * The new row gets a key one below the lowest key of its data source, and never above -1.
	 */
	@Override
	public Integer add(int dataSourceId, int userId, Map<String, String> data) throws SQLException {
		// Looks for the lowest key of the data source across all users, so offline keys stay
		// unique within the data source, as the (dataSourceId, snappiiPrimaryKey) pair must.
		ShadowRecord lowest = getShadowDao().queryBuilder()
				.orderBy(ShadowRecord.PRIMARY_KEY_COLUMN, true)
				.where().eq(ShadowRecord.DATASOURE_ID_COLUMN, dataSourceId)
				.queryForFirst();
		// A lowest key of 7, or no rows at all, gives -1; a lowest key of -4 gives -5.
		int key = Math.min(lowest != null ? lowest.getSnappiiPrimaryKey() : 0, 0) - 1;
		ShadowRecord record = new ShadowRecord(dataSourceId, userId, key, data);
		// Any count other than one inserted row is reported as a failure.
		if (getShadowDao().create(record) != 1) {
			throw new SQLException("Can`t add shadow record");
		}
		return key;
	}

	@Override
	public DataSourceRecord update(int dataSourceId, int userId, int primaryKey, Map<String, String> data) throws SQLException {
		// Only a row of this user is found; selectOne yields null when no row, or more than one,
		// matches.
		ShadowRecord record = selectOne(dataSourceId, userId, primaryKey);
		if (record != null) {
			// Stored values {a: 1, b: 2} with data {b: 3} give {a: 1, b: 3}: keys not in data keep
			// their values.
			Map<String, String> merged = new HashMap<String, String>(record.getDataMap());
			merged.putAll(data);
			record.setDataMap(merged);
			record.setSnappiiLastUpdate(Calendar.getInstance().getTime());
			if (getShadowDao().update(record) == 1) {
				return record;
			}
		}
		// Reached when no row matched or the update changed a number of rows other than one.
		throw new SQLException("Can`t update shadow record");
	}

	@Override
	public void updateOrCreate(int dataSourceId, int userId, int primaryKey, Map<String, String> data) throws SQLException {
		// Matched without the user, so a row copied again for another user is taken over by that
		// user rather than duplicated.
		List<ShadowRecord> existing = getShadowDao().queryBuilder().where()
				.eq(ShadowRecord.DATASOURE_ID_COLUMN, dataSourceId)
				.and()
				.eq(ShadowRecord.PRIMARY_KEY_COLUMN, primaryKey)
				.query();
		if (existing.isEmpty()) {
			getShadowDao().create(new ShadowRecord(dataSourceId, userId, primaryKey, data));
		} else {
			ShadowRecord record = existing.get(0);
			record.setSnappiiUserId(userId);
			// Unlike update, the data replaces the stored values entirely, and the create and
			// update counts are not checked.
			record.setDataMap(data);
			record.setSnappiiLastUpdate(Calendar.getInstance().getTime());
			getShadowDao().update(record);
		}
	}

	@Override
	public List<DataSourceRecord> getDataSourceIds() throws SQLException {
		QueryBuilder<ShadowRecord, Integer> builder = getShadowDao().queryBuilder();
		// Grouping by dataSourceId returns one row for each data source present in the table.
		builder.groupBy(ShadowRecord.DATASOURE_ID_COLUMN);
		return new ArrayList<DataSourceRecord>(builder.query());
	}

	@Override
	public List<DataSourceRecord> select(int dataSourceId, int userId) throws SQLException {
		List<ShadowRecord> records = getShadowDao().queryBuilder().where()
				.eq(ShadowRecord.DATASOURE_ID_COLUMN, dataSourceId)
				.and()
				.eq(ShadowRecord.USER_ID_COLUMN, userId)
				.query();
		return new ArrayList<DataSourceRecord>(records);
	}

	@Override
	public ShadowRecord selectOne(int dataSourceId, int userId, Integer primaryKey) throws SQLException {
		List<ShadowRecord> records = getShadowDao().queryBuilder().where()
				.eq(ShadowRecord.DATASOURE_ID_COLUMN, dataSourceId)
				.and()
				.eq(ShadowRecord.PRIMARY_KEY_COLUMN, primaryKey)
				.and()
				.eq(ShadowRecord.USER_ID_COLUMN, userId)
				.query();
		// Null both for no match and for more than one match.
		return records.size() == 1 ? records.get(0) : null;
	}

	@Override
	public void remove(int dataSourceId, int userId, Integer key) throws SQLException {
		DeleteBuilder<ShadowRecord, Integer> builder = getShadowDao().deleteBuilder();
		builder.where()
				.eq(ShadowRecord.DATASOURE_ID_COLUMN, dataSourceId)
				.and()
				.eq(ShadowRecord.PRIMARY_KEY_COLUMN, key)
				.and()
				.eq(ShadowRecord.USER_ID_COLUMN, userId);
		builder.delete();
	}

	@Override
	public void remove(int dataSourceId, int userId, List<Integer> keys) throws SQLException {
		// An empty list returns at once, so no IN clause with no values is built.
		if (!keys.isEmpty()) {
			DeleteBuilder<ShadowRecord, Integer> builder = getShadowDao().deleteBuilder();
			Where<ShadowRecord, Integer> where = builder.where();
			where.in(ShadowRecord.PRIMARY_KEY_COLUMN, keys)
					.and()
					.eq(ShadowRecord.DATASOURE_ID_COLUMN, dataSourceId)
					.and()
					.eq(ShadowRecord.USER_ID_COLUMN, userId);
			builder.delete();
		}
	}

	@Override
	public void clear(int dataSourceId) throws SQLException {
		// Deletes the rows of every user of this data source.
		DeleteBuilder<ShadowRecord, Integer> builder = getShadowDao().deleteBuilder();
		builder.where().eq(ShadowRecord.DATASOURE_ID_COLUMN, dataSourceId);
		builder.delete();
	}

	@Override
	public void clear(int dataSourceId, int userId) throws SQLException {
		DeleteBuilder<ShadowRecord, Integer> builder = getShadowDao().deleteBuilder();
		builder.where()
				.eq(ShadowRecord.DATASOURE_ID_COLUMN, dataSourceId)
				.and()
				.eq(ShadowRecord.USER_ID_COLUMN, userId);
		builder.delete();
	}

	@Override
	public void clearAll() throws SQLException {
		// Removes every row of every data source; the table itself stays.
		TableUtils.clearTable(getConnectionSource(), ShadowRecord.class);
	}

	/**
	 * One shadow row. rowId is the table's own key; snappiiPrimaryKey is the server's key and is
	 * unique within a data source.
	 */
	@DatabaseTable(tableName = "shadow")
	public static class ShadowRecord implements DataSourceRecord {
		/**
		 * Column names, shared with the query builders of the enclosing helper.
		 */
		static final String ROW_ID_COLUMN = "rowId";
		static final String DATASOURE_ID_COLUMN = "dataSourceId";
		static final String USER_ID_COLUMN = "snappiiUserId";
		static final String SNAPPII_LAST_UPDATE_COLUMN = "snappiiLastUpdate";
		static final String PRIMARY_KEY_COLUMN = "snappiiPrimaryKey";
		static final String FIELDS_COLUMN = "fields";

		@DatabaseField(columnName = ROW_ID_COLUMN, generatedId = true)
		private Integer rowId;

		/**
		 * Together with snappiiPrimaryKey this forms one unique pair: a server key may repeat
		 * across data sources but not within one.
		 */
		@DatabaseField(columnName = DATASOURE_ID_COLUMN, uniqueCombo = true)
		private Integer dataSourceId;

		@DatabaseField(columnName = USER_ID_COLUMN)
		private Integer snappiiUserId;

		/**
		 * Set when the record is built and refreshed by update and updateOrCreate.
		 */
		@DatabaseField(columnName = SNAPPII_LAST_UPDATE_COLUMN)
		private Date snappiiLastUpdate;

		@DatabaseField(columnName = PRIMARY_KEY_COLUMN, uniqueCombo = true)
		private Integer snappiiPrimaryKey;

		/**
		 * The row's values as JSON object text, written by setDataMap and read by getDataMap.
		 */
		@DatabaseField(columnName = FIELDS_COLUMN)
		private String fields;

		/**
		 * ORMLite builds the rows it reads through this no-argument constructor.
		 */
		ShadowRecord() {
		}

		/**
		 * Stamps the current time and encodes data into fields.
		 */
		ShadowRecord(int dataSourceId, int userId, int primaryKey, Map<String, String> data) {
			this.dataSourceId = dataSourceId;
			this.snappiiUserId = userId;
			this.snappiiPrimaryKey = primaryKey;
			this.snappiiLastUpdate = Calendar.getInstance().getTime();
			setDataMap(data);
		}

		@Override
		public Integer getDataSourceId() {
			return dataSourceId;
		}

		@Override
		public void setDataSourceId(Integer dataSourceId) {
			this.dataSourceId = dataSourceId;
		}

		@Override
		public Integer getSnappiiUserId() {
			return snappiiUserId;
		}

		@Override
		public void setSnappiiUserId(Integer snappiiUserId) {
			this.snappiiUserId = snappiiUserId;
		}

		@Override
		public Integer getSnappiiPrimaryKey() {
			return snappiiPrimaryKey;
		}

		@Override
		public void setSnappiiPrimaryKey(Integer snappiiPrimaryKey) {
			this.snappiiPrimaryKey = snappiiPrimaryKey;
		}

		@Override
		public String getFields() {
			return fields;
		}

		@Override
		public void setFields(String fields) {
			this.fields = fields;
		}

		@Override
		public Date getSnappiiLastUpdate() {
			return snappiiLastUpdate;
		}

		@Override
		public void setSnappiiLastUpdate(Date snappiiLastUpdate) {
			this.snappiiLastUpdate = snappiiLastUpdate;
		}

		@Override
		public void setDataMap(Map<String, String> dataMap) {
			// Replaces all stored values: {a: "1"} becomes the text {"a":"1"}.
			fields = new JSONObject(dataMap).toString();
		}

		@Override
		public Map<String, String> getDataMap() {
			// Returns a new map on each call; changes to it are stored only through setDataMap and
			// an update.
			Map<String, String> map = new HashMap<String, String>();
			try {
				JSONObject jsonObject = new JSONObject(fields);
				Iterator<String> keys = jsonObject.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					map.put(key, jsonObject.getString(key));
				}
			} catch (Exception e) {
				// A parse failure is logged, and the entries read before it are returned.
				Log.e(TAG, e.getMessage(), e);
			}
			return map;
		}
	}
}
