package com.solrafen.snappii.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The outgoing queue of form submits, shared and reference-counted the same way as
 * PendingQueryHelper.
 */
public class FormSubmitTaskHelper extends OrmLiteSqliteOpenHelper {
	public static final String TAG = FormSubmitTaskHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "FormSubmitTasks";
	private static final int DATABASE_VERSION = 1;
	private static FormSubmitTaskHelper helper;
	private static AtomicInteger usageCounter = new AtomicInteger(0);

	private Dao<FormSubmitTaskRecord, Integer> dao;

	public FormSubmitTaskHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Each call must be matched by one close().
	 */
	synchronized public static FormSubmitTaskHelper getHelper(Context context) {
		if (helper == null) {
			helper = new FormSubmitTaskHelper(context);
		}
		usageCounter.incrementAndGet();
		return helper;
	}

	@Override
	public void close() {
		// Under getHelper's lock, so no caller gets the helper between closing and forgetting it.
		synchronized (FormSubmitTaskHelper.class) {
			if (usageCounter.decrementAndGet() == 0) {
				super.close();
				helper = null;
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, FormSubmitTaskRecord.class);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, FormSubmitTaskRecord.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private Dao<FormSubmitTaskRecord, Integer> getTaskDao() throws SQLException {
		if (dao == null) {
			dao = getDao(FormSubmitTaskRecord.class);
		}
		return dao;
	}

	/**
	 * Stores a new task; its generated id is set on the record.
	 */
	public FormSubmitTaskRecord create(FormSubmitTaskRecord record) throws SQLException {
		if (getTaskDao().create(record) != 1) {
			throw new SQLException("Can`t add form submit task");
		}
		return record;
	}

	/**
	 * Writes the record's current state: finished flag, remaining actions and form value.
	 */
	public FormSubmitTaskRecord update(FormSubmitTaskRecord record) throws SQLException {
		if (getTaskDao().update(record) != 1) {
			throw new SQLException("Can`t update form submit task " + record.getId());
		}
		return record;
	}

	/**
	 * Unfinished tasks, oldest first.
	 */
	public List<FormSubmitTaskRecord> getUnfinished() throws SQLException {
		QueryBuilder<FormSubmitTaskRecord, Integer> builder = getTaskDao().queryBuilder();
		builder.orderBy(FormSubmitTaskRecord.CREATED_AT_COLUMN, true);
		builder.where().eq(FormSubmitTaskRecord.FINISHED_COLUMN, false);
		return builder.query();
	}
}
