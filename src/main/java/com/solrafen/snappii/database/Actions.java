package com.solrafen.snappii.database;

import com.solrafen.snappii.ui.view.FormAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The actions a queued form submit still has to run. getList is the live list: removing from it
 * removes the action from the task.
 */
public class Actions implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ArrayList<FormAction> list;

	public Actions(List<FormAction> actions) {
		this.list = new ArrayList<FormAction>(actions);
	}

	public List<FormAction> getList() {
		return list;
	}
}
