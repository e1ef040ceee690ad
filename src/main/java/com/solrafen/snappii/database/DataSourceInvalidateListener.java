package com.solrafen.snappii.database;

import java.util.List;

/**
 * Told by DataSourceManager after a successful write to a data source it registered for. An empty
 * key list means the whole data source may have changed.
 */
public interface DataSourceInvalidateListener {

	enum Reason {
		RECORD_ADDED, RECORD_DELETED, RECORD_UPDATED
	}

	void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> primaryKeys);
}
