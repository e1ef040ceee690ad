/*
 * Carries a relation id field name and value for a one-to-many query, parceled as two strings.
 * CREATOR creates an empty instance and fills it through readFromParcel.
 */
package com.solrafen.snappii.network.transferobjects;

import android.os.Parcel;
import android.os.Parcelable;

public class OneToManyQueryParams extends QueryParams {
	private String relationIdValue;
	private String relationIdField;

	public String getRelationIdValue() {
		return relationIdValue;
	}

	public void setRelationIdValue(String relationIdValue) {
		this.relationIdValue = relationIdValue;
	}

	public String getRelationIdField() {
		return relationIdField;
	}

	public void setRelationIdField(String relationIdField) {
		this.relationIdField = relationIdField;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(relationIdValue);
		parcel.writeString(relationIdField);
	}


	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public QueryParams createFromParcel(Parcel in) {
			OneToManyQueryParams params = new OneToManyQueryParams();
			params.readFromParcel(in);
			return params;
		}

		public QueryParams[] newArray(int size) {
			return new QueryParams[size];
		}
	};

	@Override
	public void readFromParcel(Parcel in) {
		relationIdValue = in.readString();
		relationIdField = in.readString();
	}
}
