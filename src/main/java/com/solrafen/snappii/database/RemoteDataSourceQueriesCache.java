/*
 * Caches values per select query in an LRU cache and keeps a parallel set of cached keys, so that
 * every entry of one data source can be found and removed. Eviction, remove and clear keep the set
 * in step with the cache.
 */
package com.solrafen.snappii.database;

import android.support.v4.util.LruCache;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class RemoteDataSourceQueriesCache<T> {

	/**
	 * LruCache counts one per entry unless sizeOf is overridden, so this caps the number of
	 * entries.
	 */
	public static final int CACHE_MAX_SIZE = 1024 * 1024;

	LruCache<SelectDataQuery, T> responseCache = new LruCache<SelectDataQuery, T>(CACHE_MAX_SIZE) {

		@Override
		protected void entryRemoved(boolean evicted, SelectDataQuery key, T oldValue, T newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
			// Only true evictions touch the set here. Explicit remove calls report evicted as
			// false, so the set is not changed from here while removeByDataSourceId iterates it.
			if (evicted && newValue == null) {
				cachedQueries.remove(key);
			}
		}
	};

	Set<SelectDataQuery> cachedQueries = Collections.synchronizedSet(new HashSet<SelectDataQuery>());

	public void put(SelectDataQuery query, T value) {
		SelectDataQuery queryCopy = new SelectDataQuery(query);
		responseCache.put(queryCopy, value);
		cachedQueries.add(queryCopy);
	}

	public T get(SelectDataQuery query) {
		return responseCache.get(query);
	}

	public void remove(SelectDataQuery query) {
		responseCache.remove(query);
		cachedQueries.remove(query);
	}

	public void removeByDataSourceId(int dataSourceId) {
		// A synchronized set is iterated under its own lock.
		synchronized (cachedQueries) {
			Iterator<SelectDataQuery> iterator = cachedQueries.iterator();
			while (iterator.hasNext()) {
				SelectDataQuery query = iterator.next();
				if (query.getDataSourceId() == dataSourceId) {
					responseCache.remove(query);
					iterator.remove();
				}
			}
		}
	}

	public LinkedHashMap<SelectDataQuery, T> getCacheMap() {
		return (LinkedHashMap<SelectDataQuery, T>) responseCache.snapshot();
	}

	public void clear() {
		responseCache.evictAll();
		cachedQueries.clear();
	}
}
