package com.solrafen.snappii.database;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of one page, the total number of matching rows, and the server's error code (0 for
 * none, -2 for an expired token).
 */
public class DataSourceSelectResult extends DataSourceOperationResult {

	private static final long serialVersionUID = 1L;

	private List<DatasourceItem> items = new ArrayList<DatasourceItem>();
	private int total;
	private int errorCode;

	public List<DatasourceItem> getItems() {
		return items;
	}

	public void setItems(List<DatasourceItem> items) {
		this.items = items;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		return super.toString() + " total=" + total + " items=" + items.size() + " errorCode=" + errorCode;
	}
}
