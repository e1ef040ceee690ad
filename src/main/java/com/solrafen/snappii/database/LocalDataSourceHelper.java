/*
 * Keeps data-source records in a local SQLite database through ORMLite, in one table of
 * LocalDataSourceRecord rows keyed by data source, user and a database-generated key. Callers
 * share one instance from getHelper and must pair each getHelper with close, because a usage
 * counter decides when the database is really closed and the singleton dropped. Writes stamp the
 * current time as the last update, and field values travel as a string map that the record stores
 * as JSON. Query and delete methods build ORMLite where clauses on the record's column-name
 * constants.
 */
package com.solrafen.snappii.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class LocalDataSourceHelper extends OrmLiteSqliteOpenHelper implements DataSourceHelperImpl<DataSourceRecord> {
	public static final String TAG = LocalDataSourceHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "LocalDataSource";
	/**
	 * Raising this version makes onUpgrade drop and rebuild the table, so every stored local row
	 * is lost.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * Shared instance handed out by getHelper; set back to null by the close that brings the
	 * counter to zero.
	 */
	private static LocalDataSourceHelper helper;
	/**
	 * Number of getHelper calls not yet matched by a close; reaching zero closes the database.
	 */
	private static AtomicInteger usageCounter = new AtomicInteger(0);

	private Dao<LocalDataSourceRecord, Integer> localDataSourceDao;

	public LocalDataSourceHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Table creation errors are only logged, not passed to the caller, so the helper carries on
	 * even if the table was not made.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, LocalDataSourceRecord.class);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Rebuilds the table from scratch on any version change instead of migrating rows; the drop
	 * ignores a table that does not exist.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, LocalDataSourceRecord.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Looks up the ORMLite DAO once per helper instance and reuses it; a helper built anew after
	 * the last close fetches its own.
	 */
	private Dao<LocalDataSourceRecord, Integer> getLocalDataSourceDao() throws SQLException {
		if (localDataSourceDao == null) {
			localDataSourceDao = getDao(LocalDataSourceRecord.class);
		}

		return localDataSourceDao;
	}

	/**
	 * Inserts a new row and returns the key the database generated. ORMLite writes the generated
	 * id back into the record during create, which is why the getter is read afterwards. A row
	 * count other than one is turned into an SQLException.
	 */
	@Override
	public Integer add(int dataSourceId, int userId, Map<String, String> data) throws SQLException {
		LocalDataSourceRecord localDataSourceRecord = new LocalDataSourceRecord();

		localDataSourceRecord.setDataSourceId(dataSourceId);
		localDataSourceRecord.setSnappiiUserId(userId);
		localDataSourceRecord.setSnappiiLastUpdate(Calendar.getInstance().getTime());
		localDataSourceRecord.setDataMap(data);

		if (getLocalDataSourceDao().create(localDataSourceRecord) != 1) {
			throw new SQLException("Can`t add local record");
		}
		return localDataSourceRecord.getSnappiiPrimaryKey();
	}

	/**
	 * Merges data into the stored row rather than replacing it: existing keys absent from data
	 * survive, and keys in data win. For stored {a:1, b:2} and data {b:3, c:4} the row becomes
	 * {a:1, b:3, c:4}. Throws when no single row matches the three ids or when the update reports
	 * a row count other than one.
	 */
	@Override
	public LocalDataSourceRecord update(int dataSourceId, int userId, int primaryKey, Map<String, String> data) throws SQLException {
		LocalDataSourceRecord recordToUpdate = selectOne(dataSourceId, userId, primaryKey);

		if (recordToUpdate != null) {
			recordToUpdate.setSnappiiLastUpdate(Calendar.getInstance().getTime());
			recordToUpdate.setSnappiiUserId(userId);

			Map<String, String> dataMap = recordToUpdate.getDataMap();
			Map<String, String> mergedData = new HashMap<String, String>(dataMap);
			mergedData.putAll(data);
			recordToUpdate.setDataMap(mergedData);

			if (getLocalDataSourceDao().update(recordToUpdate) == 1) {
				return recordToUpdate;
			}
		}

		throw new SQLException("Can`t update local record");
	}

	/**
	 * Unlike update, writes the given map as the whole field set with no merge. ORMLite's
	 * createOrUpdate inserts when no row has this key and overwrites that row otherwise; its
	 * outcome is not checked.
	 */
	@Override
	public void updateOrCreate(int dataSourceId, int userId, int primaryKey, Map<String, String> data) throws SQLException {
		LocalDataSourceRecord localDataSourceRecord = new LocalDataSourceRecord();
		localDataSourceRecord.setDataSourceId(dataSourceId);
		localDataSourceRecord.setSnappiiUserId(userId);
		localDataSourceRecord.setSnappiiPrimaryKey(primaryKey);
		localDataSourceRecord.setSnappiiLastUpdate(Calendar.getInstance().getTime());
		localDataSourceRecord.setDataMap(data);

		getLocalDataSourceDao().createOrUpdate(localDataSourceRecord);
	}

	/**
	 * Groups by data source id, so the list holds one record per distinct data source; SQLite
	 * fills that record's other columns from an arbitrary row of its group.
	 */
	@Override
	public List<DataSourceRecord> getDataSourceIds() throws SQLException {
		QueryBuilder<LocalDataSourceRecord, Integer> builder = getLocalDataSourceDao().queryBuilder();
		builder.groupBy(LocalDataSourceRecord.DATASOURE_ID_COLUMN);
		PreparedQuery<LocalDataSourceRecord> prepare = builder.prepare();

		ArrayList<DataSourceRecord> result = new ArrayList<DataSourceRecord>();
		result.addAll(getLocalDataSourceDao().query(prepare));

		return result;
	}

	/**
	 * Copies into a list of the interface type because a List of LocalDataSourceRecord cannot be
	 * returned as a List of DataSourceRecord directly.
	 */
	@Override
	public List<DataSourceRecord> select(int dataSourceId, int userId) throws SQLException {
		QueryBuilder<LocalDataSourceRecord, Integer> builder = getLocalDataSourceDao().queryBuilder();
		builder.where().eq(LocalDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId)
				.and().eq(LocalDataSourceRecord.USER_ID_COLUMN, userId);
		PreparedQuery<LocalDataSourceRecord> prepare = builder.prepare();

		ArrayList<DataSourceRecord> result = new ArrayList<DataSourceRecord>();
		result.addAll(getLocalDataSourceDao().query(prepare));

		return result;
	}

	/**
	 * Returns null both when nothing matches and when more than one row matches.
	 */
	@Override
	public LocalDataSourceRecord selectOne(int dataSourceId, int userId, Integer primaryKey) throws SQLException {
		QueryBuilder<LocalDataSourceRecord, Integer> builder = getLocalDataSourceDao().queryBuilder();
		builder
				.where()
				.eq(LocalDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId)
				.and()
				.eq(LocalDataSourceRecord.PRIMARY_KEY_COLUMN, primaryKey)
				.and()
				.eq(LocalDataSourceRecord.USER_ID_COLUMN, userId);
		PreparedQuery<LocalDataSourceRecord> prepare = builder.prepare();

		List<LocalDataSourceRecord> selectResult = getLocalDataSourceDao().query(prepare);
		return selectResult.size() == 1 ? selectResult.get(0) : null;
	}

	/**
	 * Deletes the rows whose data source id and generated key match.
	 */
	@Override
	public void remove(int dataSourceId, int userId, Integer key) throws SQLException {
		DeleteBuilder<LocalDataSourceRecord, Integer> builder = getLocalDataSourceDao().deleteBuilder();
		builder.where()
				.eq(LocalDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId)
				.and()
				.eq(LocalDataSourceRecord.PRIMARY_KEY_COLUMN, key);
		PreparedDelete<LocalDataSourceRecord> prepare = builder.prepare();
		getLocalDataSourceDao().delete(prepare);
	}

	/**
	 * An empty key list skips the delete entirely.
	 */
	@Override
	public void remove(int dataSourceId, int userId, List<Integer> keys) throws SQLException {
		DeleteBuilder<LocalDataSourceRecord, Integer> builder = getLocalDataSourceDao().deleteBuilder();
		if (!keys.isEmpty()) {
			Where<LocalDataSourceRecord, Integer> whereClauses = builder.where();

			for (Integer key : keys) {
				whereClauses.eq(LocalDataSourceRecord.PRIMARY_KEY_COLUMN, key);
			}
			// or(n) takes the last n clauses on the where stack, here all the key equalities, and
			// replaces them with one OR clause.
			whereClauses.or(keys.size());

			whereClauses
					.eq(LocalDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId)
					.and()
					.eq(LocalDataSourceRecord.USER_ID_COLUMN, userId);
			// and(2) joins the OR clause with the data source and user clause: keys [5, 7], data
			// source 3 and user 9 give (key = 5 OR key = 7) AND (dataSourceId = 3 AND
			// snappiiUserId = 9).
			whereClauses.and(2);

			builder.setWhere(whereClauses);
			PreparedDelete<LocalDataSourceRecord> prepare = builder.prepare();
			getLocalDataSourceDao().delete(prepare);
		}
	}

	/**
	 * Removes the rows of every user for one data source.
	 */
	@Override
	public void clear(int dataSourceId) throws SQLException {
		DeleteBuilder<LocalDataSourceRecord, Integer> builder = getLocalDataSourceDao().deleteBuilder();
		builder.where()
				.eq(LocalDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId);
		PreparedDelete<LocalDataSourceRecord> prepare = builder.prepare();
		getLocalDataSourceDao().delete(prepare);
	}

	/**
	 * Removes only one user's rows within the data source.
	 */
	@Override
	public void clear(int dataSourceId, int userId) throws SQLException {
		DeleteBuilder<LocalDataSourceRecord, Integer> builder = getLocalDataSourceDao().deleteBuilder();
		builder.where()
				.eq(LocalDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId)
				.and()
				.eq(LocalDataSourceRecord.USER_ID_COLUMN, userId);
		PreparedDelete<LocalDataSourceRecord> prepare = builder.prepare();
		getLocalDataSourceDao().delete(prepare);
	}

	/**
	 * Empties the whole table for all data sources and users while keeping the table itself.
	 */
	@Override
	public void clearAll() throws SQLException {
		TableUtils.clearTable(connectionSource, LocalDataSourceRecord.class);
	}

	/**
	 * Creates the instance on first use and counts every call, and each call must be matched by
	 * one close.
	 */
	synchronized public static LocalDataSourceHelper getHelper(Context context) {
		if (helper == null) {
			helper = new LocalDataSourceHelper(context);
		}

		// Counted even when the instance already existed, so two callers need two closes before
		// the database closes.
		usageCounter.incrementAndGet();
		return helper;
	}

	/**
	 * Exposes ORMLite's connection source through the interface.
	 */
	@Override
	public ConnectionSource getLocalConnectionSource() {
		return getConnectionSource();
	}

	@Override
	public void close() {
		// The database is closed only when the last user releases it. The next getHelper call then
		// builds a new instance. Under getHelper's lock, so no caller gets the helper between
		// closing and forgetting it.
		synchronized (LocalDataSourceHelper.class) {
			if (usageCounter.decrementAndGet() == 0) {
				super.close();
				helper = null;
			}
		}
	}
}
