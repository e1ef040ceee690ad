/*
 * A check that can be switched on or off, takes a value, then reports a validation result.
 */
package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.ui.view.SValue;

public interface Validator {
	void setEnabled(boolean enabled);

	boolean isEnabled();

	void setValue(SValue value);

	ValidationResult validate();
}
