package com.solrafen.snappii.ui.view;

/**
 * Receives the clicks of a button control's view (SCustomButtonView).
 */
public interface SButtonListener {

    /**
     * @param view the clicked button view
     * @return true when the click was handled
     */
    boolean onSButtonClick(SView view);
}
