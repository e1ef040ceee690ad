/*
 * Holds the rows returned by a data select together with how the fetch went: an error code,
 * whether fresh web data came back empty, an OAuth failure flag with its URL, and a total row
 * count. The accessors only store and return these values.
 */
package com.solrafen.snappii.network.transferobjects;

import java.util.List;
import java.util.Map;

/**
 * Incapsulates data select data and response from web for error handling.
 */
public class DataSelectObject {
	private List<Map> data;
	private int error;
	private boolean freshDataFromWebIsEmpty;
	private boolean isOAuthFailed;
	private String oAuthUrl;
	private int totalRowCount;

	public List<Map> getData() {
		return data;
	}

	public void setData(List<Map> data) {
		this.data = data;
	}

	public boolean isOAuthFailed() {
		return isOAuthFailed;
	}

	public void setOAuthFailed(boolean OAuthFailed) {
		isOAuthFailed = OAuthFailed;
	}

	public Boolean getFreshDataFromWebIsEmpty() {
		return freshDataFromWebIsEmpty;
	}

	/**
	 * The boxed argument is unboxed into a primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setFreshDataFromWebIsEmpty(Boolean freshDataFromWebIsEmpty) {
		this.freshDataFromWebIsEmpty = freshDataFromWebIsEmpty;
	}

	public String getoAuthUrl() {
		return oAuthUrl;
	}

	public void setoAuthUrl(String oAuthUrl) {
		this.oAuthUrl = oAuthUrl;
	}

	public int getTotalRowCount() {
		return totalRowCount;
	}

	public void setTotalRowCount(int totalRowCount) {
		this.totalRowCount = totalRowCount;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	/**
	 * Equality covers the rows, both flags and the OAuth URL. The error code and total row count
	 * are left out, so two results that differ only in those are equal, and hashCode matches this.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DataSelectObject that = (DataSelectObject) o;

		if (isOAuthFailed != that.isOAuthFailed) return false;
		if (data != null ? !data.equals(that.data) : that.data != null) return false;
		if (freshDataFromWebIsEmpty != that.freshDataFromWebIsEmpty) return false;
		if (oAuthUrl != null ? !oAuthUrl.equals(that.oAuthUrl) : that.oAuthUrl != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = data != null ? data.hashCode() : 0;
		result = 31 * result + (isOAuthFailed ? 1 : 0);
		result = 31 * result + (freshDataFromWebIsEmpty ? 1 : 0);
		result = 31 * result + (oAuthUrl != null ? oAuthUrl.hashCode() : 0);
		return result;
	}
}
