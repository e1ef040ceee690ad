/*
 * Bundles several queries into one, each filed under a fresh identifier from Utils.Guid that
 * addQuery returns so the caller can find it in getQueries.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class PackedDataQuery extends DataQueryBase {

	private Map<String, DataQueryBase> queries = new HashMap<String, DataQueryBase>();

	public Map<String, DataQueryBase> getQueries() {
		return queries;
	}

	public String addQuery(DataQueryBase query) {
		String guid = Utils.Guid();
		queries.put(guid, query);
		return guid;
	}

}
