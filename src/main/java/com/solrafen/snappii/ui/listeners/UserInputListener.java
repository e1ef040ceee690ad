package com.solrafen.snappii.ui.listeners;

/**
 * Told each time the user changes an input by hand.
 */
public interface UserInputListener {
    void onUserInput();
}
