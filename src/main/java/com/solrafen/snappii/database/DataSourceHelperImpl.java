package com.solrafen.snappii.database;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * A store of data-source rows, keyed by data source, user and primary key.
 */
public interface DataSourceHelperImpl<T> {

	/**
	 * Returns the new row's primary key.
	 */
	Integer add(int dataSourceId, int userId, Map<String, String> data) throws SQLException;

	/**
	 * Merges data into the row's stored values.
	 */
	T update(int dataSourceId, int userId, int primaryKey, Map<String, String> data) throws SQLException;

	/**
	 * Stores the row under the given key, replacing its values when it exists.
	 */
	void updateOrCreate(int dataSourceId, int userId, int primaryKey, Map<String, String> data) throws SQLException;

	List<T> getDataSourceIds() throws SQLException;

	List<T> select(int dataSourceId, int userId) throws SQLException;

	T selectOne(int dataSourceId, int userId, Integer primaryKey) throws SQLException;

	void remove(int dataSourceId, int userId, Integer key) throws SQLException;

	void remove(int dataSourceId, int userId, List<Integer> keys) throws SQLException;

	void clear(int dataSourceId) throws SQLException;

	void clear(int dataSourceId, int userId) throws SQLException;

	void clearAll() throws SQLException;

	ConnectionSource getLocalConnectionSource();
}
