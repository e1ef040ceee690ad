package com.solrafen.snappii.config.controls;

/**
 * A control whose value is bound to a data-source field.
 */
public interface HasFieldId {
    String getFieldId();
}
