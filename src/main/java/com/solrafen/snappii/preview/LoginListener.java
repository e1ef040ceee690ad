package com.solrafen.snappii.preview;

/**
 * Implemented by the preview launcher activity: told when the preview user has logged in or out.
 */
public interface LoginListener {
    void onLoggedIn();

    void onLoggedOut();
}
