package com.solrafen.snappii.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the primary keys of the updated rows. It is a DataSourceAddResult because a form
 * submit handles "add or update" through one result variable.
 */
public class DataSourceUpdateResult extends DataSourceAddResult {

	private static final long serialVersionUID = 1L;

	private List<String> affectedPrimaryKeys = new ArrayList<String>();

	public List<String> getAffectedPrimaryKeys() {
		return affectedPrimaryKeys;
	}

	public void setAffectedPrimaryKeys(List<String> affectedPrimaryKeys) {
		this.affectedPrimaryKeys = new ArrayList<String>(affectedPrimaryKeys);
	}

	@Override
	public String toString() {
		return super.toString() + " affected=" + affectedPrimaryKeys;
	}
}
