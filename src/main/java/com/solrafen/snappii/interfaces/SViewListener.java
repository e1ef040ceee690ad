package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.ui.view.SView;

/**
 * Hears value changes of an SView. A view reports only when wantReceive() is true.
 */
public interface SViewListener {

    /**
     * Listener for views that nobody listens to: it wants nothing and does nothing.
     */
    SViewListener DUMMY = new SViewListener() {
        @Override
        public void onValueChanged(SView view) {
        }

        @Override
        public boolean wantReceive() {
            return false;
        }
    };

    void onValueChanged(SView view);

    boolean wantReceive();
}
