/*
 * An immutable name and value, compared by value with null allowed for either, so the request
 * param lists of two SelectDataQuery objects compare element by element.
 */
package com.solrafen.snappii.database;

import java.io.Serializable;

/**
 * A named value sent with a select in its "requestParams".
 */
public class ServerRequestParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String value;

	public ServerRequestParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ServerRequestParam)) return false;
		ServerRequestParam that = (ServerRequestParam) o;
		return (name != null ? name.equals(that.name) : that.name == null)
				&& (value != null ? value.equals(that.value) : that.value == null);
	}

	@Override
	public int hashCode() {
		// A null name or value counts as 0, matching equals, which treats two nulls as equal.
		return 31 * (name != null ? name.hashCode() : 0) + (value != null ? value.hashCode() : 0);
	}
}
