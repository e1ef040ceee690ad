package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

/**
 * The action behind a button control, created by SButtonActionFactory and run at once.
 */
public interface Executor {

    void execute();
}
