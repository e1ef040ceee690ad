package com.solrafen.snappii.ui.view;

/**
 * A view that can go back to its default value (the form's Reset button and the RESET action
 * after submit).
 */
public interface SCanBeReseted {
    void reset();
}
