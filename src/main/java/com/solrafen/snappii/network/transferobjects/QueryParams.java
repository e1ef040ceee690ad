/*
 * Base for parameter objects that are both Parcelable and Serializable; each subclass restores its
 * own fields in readFromParcel.
 */
package com.solrafen.snappii.network.transferobjects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public abstract class QueryParams implements Parcelable, Serializable {
	public abstract void readFromParcel(Parcel parcel);
}
