/*
 * Carries the parameters for a query through a junction table and parcels them between Android
 * components. writeToParcel and readFromParcel handle the six fields in one shared order. CREATOR
 * builds an empty instance and fills it through readFromParcel.
 */
package com.solrafen.snappii.network.transferobjects;

import android.os.Parcel;
import android.os.Parcelable;

public class ManyToManyQueryParams extends QueryParams {
	private String selectId;
	private int junctionTable;
	private String junctionSelect;
	private String junctionWhere;
	private String value;
	private boolean isParent;

	public String getSelectId() {
		return selectId;
	}

	public void setSelectId(String selectId) {
		this.selectId = selectId;
	}

	public int getJunctionTable() {
		return junctionTable;
	}

	public void setJunctionTable(int junctionTable) {
		this.junctionTable = junctionTable;
	}

	public String getJunctionSelect() {
		return junctionSelect;
	}

	public void setJunctionSelect(String junctionSelect) {
		this.junctionSelect = junctionSelect;
	}

	public String getJunctionWhere() {
		return junctionWhere;
	}

	public void setJunctionWhere(String junctionWhere) {
		this.junctionWhere = junctionWhere;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isParent() {
		return isParent;
	}

	public void setParent(boolean parent) {
		isParent = parent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(selectId);
		parcel.writeInt(junctionTable);
		parcel.writeString(junctionSelect);
		parcel.writeString(junctionWhere);
		parcel.writeString(value);
		parcel.writeString(String.valueOf(isParent));
	}

	@Override
	public void readFromParcel(Parcel in) {
		selectId = in.readString();
		junctionTable = in.readInt();
		junctionSelect = in.readString();
		junctionWhere = in.readString();
		value = in.readString();
		// Boolean.parseBoolean gives true only for "true", ignoring case, so null or any other
		// string reads as false.
		isParent = Boolean.parseBoolean(in.readString());
	}

	/**
	 * Android finds this static field by name to rebuild instances. The raw Creator type lets it
	 * hand back the base QueryParams type.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public QueryParams createFromParcel(Parcel in) {
			ManyToManyQueryParams params = new ManyToManyQueryParams();
			params.readFromParcel(in);
			return params;
		}

		public QueryParams[] newArray(int size) {
			return new QueryParams[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Using instanceof rather than a class comparison lets a subclass instance equal this one
		// when all six fields match; hashCode hashes the same six fields.
		if (!(o instanceof ManyToManyQueryParams)) return false;

		ManyToManyQueryParams that = (ManyToManyQueryParams) o;

		if (isParent != that.isParent) return false;
		if (junctionTable != that.junctionTable) return false;
		if (junctionSelect != null ? !junctionSelect.equals(that.junctionSelect) : that.junctionSelect != null)
			return false;
		if (junctionWhere != null ? !junctionWhere.equals(that.junctionWhere) : that.junctionWhere != null)
			return false;
		if (selectId != null ? !selectId.equals(that.selectId) : that.selectId != null) return false;
		if (value != null ? !value.equals(that.value) : that.value != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = selectId != null ? selectId.hashCode() : 0;
		result = 31 * result + junctionTable;
		result = 31 * result + (junctionSelect != null ? junctionSelect.hashCode() : 0);
		result = 31 * result + (junctionWhere != null ? junctionWhere.hashCode() : 0);
		result = 31 * result + (value != null ? value.hashCode() : 0);
		result = 31 * result + (isParent ? 1 : 0);
		return result;
	}
}
