/*
 * Keeps queries waiting to be run in a separate SQLite database, one PendingQueryRecord per query,
 * through ORMLite. Callers share one instance from getHelper and pair each call with close, and a
 * usage counter closes the database when the last user releases it. Records are added, updated in
 * place, and the unfinished ones can be read back oldest first or deleted in bulk.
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
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PendingQueryHelper extends OrmLiteSqliteOpenHelper {
	public static final String TAG = PendingQueryHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "PendingQueries";
	/**
	 * A version change makes onUpgrade drop the table, discarding every pending query still
	 * stored.
	 */
	private static final int DATABASE_VERSION = 5;
	private static PendingQueryHelper helper;
	private static AtomicInteger usageCounter = new AtomicInteger(0);

	private Dao<PendingQueryRecord, Integer> dao;

	public PendingQueryHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, PendingQueryRecord.class);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, PendingQueryRecord.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Cached per helper instance; this no-argument overload calls ORMLite's getDao(Class).
	 */
	private Dao<PendingQueryRecord, Integer> getDao() throws SQLException {
		if (dao == null) {
			dao = getDao(PendingQueryRecord.class);
		}

		return dao;
	}

	/**
	 * Counts every call, even when the instance already exists, so each call needs its own close.
	 */
	synchronized public static PendingQueryHelper getHelper(Context context) {
		if (helper == null) {
			synchronized (PendingQueryHelper.class) {
				if (helper == null) {
					helper = new PendingQueryHelper(context);
				}
			}
		}

		usageCounter.incrementAndGet();
		return helper;
	}

	@Override
	public void close() {
		// The database is closed only when the last user releases it. Under getHelper's lock, so
		// no caller gets the helper between closing and forgetting it.
		synchronized (PendingQueryHelper.class) {
			if (usageCounter.decrementAndGet() == 0) {
				super.close();
				helper = null;
			}
		}
	}

	/**
	 * Returns the same record, which after create carries its generated id; a row count other than
	 * one becomes an SQLException.
	 */
	public PendingQueryRecord add(PendingQueryRecord record) throws SQLException {
		if (getDao().create(record) != 1) {
			throw new SQLException("Can`t add local record");
		}
		return record;
	}

	/**
	 * Returns the passed record whatever row count the update reports.
	 */
	public PendingQueryRecord update(PendingQueryRecord record) throws SQLException {
		getDao().update(record);
		return record;
	}

	/**
	 * Removes every row whose finished column is false, leaving finished rows in place.
	 */
	public void deleteUnfinished() throws SQLException {
		DeleteBuilder<PendingQueryRecord, Integer> builder = getDao().deleteBuilder();
		builder.where()
				.eq("finished", false);
		PreparedDelete<PendingQueryRecord> prepare = builder.prepare();
		getDao().delete(prepare);
	}

	/**
	 * Sorted by creation time ascending, so queries come back in the order they were created.
	 */
	public List<PendingQueryRecord> getUnfinished() throws SQLException {
		QueryBuilder<PendingQueryRecord, Integer> builder = getDao().queryBuilder();
		builder.orderBy(PendingQueryRecord.CREATED_AT_COLUMN, true);
		builder.where().eq(PendingQueryRecord.FINISHED_COLUMN, false);
		PreparedQuery<PendingQueryRecord> prepare = builder.prepare();
		return getDao().query(prepare);
	}
}
