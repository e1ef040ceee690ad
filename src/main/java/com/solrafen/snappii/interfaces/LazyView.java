/*
 * Lets a view hand over its value later, through a callback.
 */
package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.view.SValue;

public interface LazyView {
	public interface LazyValueCallback {
		void onValueReceived(SValue value);
	}

	void getLazyValue(LazyValueCallback callback);
}
