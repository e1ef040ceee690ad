/*
 * An immutable sort choice compared by value, so the sort lists of equal queries match as cache
 * keys.
 */
package com.solrafen.snappii.database;

import java.io.Serializable;

/**
 * Sorting by one field. sortType is "ASC" or "DESC"; options that are not checked are skipped.
 */
public class SortOption implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String fieldId;
	private final String sortType;
	private final boolean checked;

	public SortOption(String fieldId, String sortType, boolean checked) {
		this.fieldId = fieldId;
		this.sortType = sortType;
		this.checked = checked;
	}

	public String getFieldId() {
		return fieldId;
	}

	public String getSortType() {
		return sortType;
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SortOption)) return false;
		SortOption that = (SortOption) o;
		// checked takes part in equality: the same field and direction, unchecked, is a different
		// option and makes a different query.
		return checked == that.checked
				&& (fieldId != null ? fieldId.equals(that.fieldId) : that.fieldId == null)
				&& (sortType != null ? sortType.equals(that.sortType) : that.sortType == null);
	}

	@Override
	public int hashCode() {
		// Null fields count as 0, and checked adds 1 after the last multiply, so options differing
		// only in checked hash one apart.
		int result = fieldId != null ? fieldId.hashCode() : 0;
		result = 31 * result + (sortType != null ? sortType.hashCode() : 0);
		return 31 * result + (checked ? 1 : 0);
	}
}
