package com.solrafen.snappii.database;

/**
 * The answer to a custom list operation: code 0 is success, and needUpdate asks the caller to
 * reload the data source. Otherwise errorMessage holds the server's text.
 */
public class DataSourceCustomCommandResult extends DataSourceOperationResult {

	private static final long serialVersionUID = 1L;

	private int errorCode;
	private String errorMessage;
	private boolean needUpdate;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}
}
