package com.solrafen.snappii.database;

import java.io.Serializable;

/**
 * The outcome of one data-source operation. onCachedData marks results that came from the shadow
 * copy or the cache while the device was offline.
 */
public class DataSourceOperationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private boolean onCachedData;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setOnCachedData(boolean onCachedData) {
		this.onCachedData = onCachedData;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{success=" + success + ", onCachedData=" + onCachedData + "}";
	}
}
