package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;

/**
 * A view of one configured control. Every implementation is also an android.view.View: layouts
 * cast it to place it at its frame, and listeners cast it to reach its context.
 *
 * @param <T> the kind of value the view shows and edits
 */
public interface SView<T extends SValue> {

    /**
     * The control's frame in layout pixels: where ExpandableAbsoluteLayout places the view.
     */
    SnappiiFrame getFrame();

    void setFrame(SnappiiFrame frame);

    T getValue();

    /**
     * Shows the value. Implementations keep their own copy bound to their control id and report
     * the change to their SViewListener.
     */
    void setValue(T value);

    /**
     * Id of the configured control this view shows; it is looked up in the config.
     */
    String getControlId();

    void setControlId(String controlId);

    /**
     * Receives every value change of the view; SViewListener.DUMMY receives nothing.
     */
    void setSViewListener(SViewListener listener);
}
