/*
 * Carries the audio player's value; it adds no state to SFileValue, so copyTo and clone copy only
 * the inherited fields and bind the copy to the given control id.
 */
package com.solrafen.snappii.ui.view;

public class SAudioValue extends SFileValue {

    protected final void copyTo(SAudioValue result) {
        super.copyTo(result);
    }

    public static SAudioValue createEmpty() {
        SAudioValue result = new SAudioValue();
        result.setEmpty(true);
        return result;
    }

    public SAudioValue() {
        super();
    }

    public SAudioValue(String controlId) {
        super(controlId);
    }

    @Override
    public SAudioValue clone(String controlId) {
        SAudioValue clone = new SAudioValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }
}
