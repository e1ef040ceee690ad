package com.solrafen.snappii.database;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of each command of a packed request, by command id.
 */
public class DataSourcePackedRequestResult extends DataSourceOperationResult {

	private static final long serialVersionUID = 1L;

	private final Map<String, DataSourceOperationResult> resultsMap = new HashMap<String, DataSourceOperationResult>();

	public Map<String, DataSourceOperationResult> getResultsMap() {
		return resultsMap;
	}

	public void setResultFor(String commandId, DataSourceOperationResult result) {
		resultsMap.put(commandId, result);
	}
}
