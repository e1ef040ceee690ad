package com.solrafen.snappii.database;

import android.os.SystemClock;

/**
 * Select results by query, each kept for ttl milliseconds after it was put.
 */
public class DataSourceCacheWithTTL {

	private final long ttl;
	private final RemoteDataSourceQueriesCache<Entry> cache = new RemoteDataSourceQueriesCache<Entry>();

	public DataSourceCacheWithTTL(long ttl) {
		this.ttl = ttl;
	}

	/**
	 * Returns null when the query has no entry or its entry has expired; an expired entry is
	 * dropped.
	 */
	public synchronized DataSourceSelectResult get(SelectDataQuery query) {
		Entry entry = cache.get(query);
		if (entry == null) {
			return null;
		}
		if (SystemClock.elapsedRealtime() - entry.putAt > ttl) {
			cache.remove(query);
			return null;
		}
		return entry.result;
	}

	public synchronized void put(SelectDataQuery query, DataSourceSelectResult result) {
		cache.put(query, new Entry(result, SystemClock.elapsedRealtime()));
	}

	public synchronized void removeByDataSourceId(int dataSourceId) {
		cache.removeByDataSourceId(dataSourceId);
	}

	public synchronized void clear() {
		cache.clear();
	}

	private static class Entry {
		private final DataSourceSelectResult result;
		private final long putAt;

		Entry(DataSourceSelectResult result, long putAt) {
			this.result = result;
			this.putAt = putAt;
		}
	}
}
