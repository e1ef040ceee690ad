package com.solrafen.snappii.ui.view;

/**
 * A view that can empty its value (the form's Clear button and the CLEAR action after submit).
 */
public interface SCanBeCleared {
    void clear();
}
