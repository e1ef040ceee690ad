package com.solrafen.snappii.ui.validation;

/**
 * Outcome of a Validator: whether the value passed and, when it did not, the message to show.
 */
public class ValidationResult {

    private final boolean valid;
    private final String message;

    public ValidationResult(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }
}
