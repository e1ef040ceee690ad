/*
 * Collects what the server returned for a form submission: result and response text, the form
 * action, a page number, network driver results and an error flag. setClean(List) and forceClean
 * also reset the submit flags on the FormAction objects passed in, so they change those objects as
 * well as this one.
 */
package com.solrafen.snappii.network.transferobjects;

import com.solrafen.snappii.ui.view.FormAction;

import java.util.List;

/**
 * Used as container for all data that was received from server
 *
 */
class SubmitResult {
	private String result;
	private String response;
	private boolean clean;
	private FormAction formAction;

	private int pageNumber;
	private List<NetworkDriversResult> networkDriversResult;

	private boolean error;

	public SubmitResult() {
	}

	public SubmitResult(String result, String response, boolean clean, FormAction formAction) {
		this.result = result;
		this.response = response;
		this.clean = clean;
		this.formAction = formAction;
	}

	public FormAction getFormAction() {
		return formAction;
	}

	public void setFormAction(FormAction formAction) {
		this.formAction = formAction;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public boolean isClean() {
		return clean;
	}

	public void setClean(boolean clean) {
		this.clean = clean;
	}

	/**
	 * The result counts as clean only when every action has isSubmit true, and then all flags are
	 * cleared to false. For example, flags true and false are left untouched and clean becomes
	 * false. An empty list counts as clean.
	 */
	public void setClean(List<FormAction> actions) {
		boolean _clean = true;

		for (FormAction action : actions) {
			if (!action.isSubmit()) {
				_clean = false;
			}
		}

		if (_clean) {
			for (FormAction action : actions) {
				action.setSubmit(false);
			}
		}

		this.clean = _clean;
	}

	/**
	 * Unlike setClean, this clears every submit flag and sets clean whatever the flags were
	 * before.
	 */
	public void forceClean(List<FormAction> actions) {
		for (FormAction action : actions) {
			action.setSubmit(false);
		}

		this.clean = true;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public List<NetworkDriversResult> getNetworkDriversResult() {
		return networkDriversResult;
	}

	public void setNetworkDriversResult(List<NetworkDriversResult> networkDriversResult) {
		this.networkDriversResult = networkDriversResult;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}
}
