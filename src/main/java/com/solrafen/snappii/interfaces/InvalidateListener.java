package com.solrafen.snappii.interfaces;

/**
 * Told that the data it shows is out of date, for example after a form was submitted in the
 * background. The source is the object that changed the data.
 */
public interface InvalidateListener {
    void invalidated(Object source);
}
