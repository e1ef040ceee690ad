package com.solrafen.snappii.config.controls;

/**
 * List of data-source items shown in rows with alternating list background colours.
 */
public class AdvancedListControl extends AdvancedControl {

    public AdvancedListControl(SnappiiButton base) {
        super(base);
    }
}
