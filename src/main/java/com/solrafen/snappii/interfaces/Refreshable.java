package com.solrafen.snappii.interfaces;

/**
 * A view that reloads what it shows on request.
 */
public interface Refreshable {
    void refresh();
}
