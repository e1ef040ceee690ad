/*
 * Extends the shared operation outcome with the added row's primary key, which toString appends
 * after the base text.
 */
package com.solrafen.snappii.database;

/**
 * Carries the primary key of the added row.
 */
public class DataSourceAddResult extends DataSourceOperationResult {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until setSnappiiPrimaryKey is called.
	 */
	private String snappiiPrimaryKey;

	public String getSnappiiPrimaryKey() {
		return snappiiPrimaryKey;
	}

	public void setSnappiiPrimaryKey(String snappiiPrimaryKey) {
		this.snappiiPrimaryKey = snappiiPrimaryKey;
	}

	@Override
	public String toString() {
		return super.toString() + " key=" + snappiiPrimaryKey;
	}
}
