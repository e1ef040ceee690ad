package com.solrafen.snappii.ui.view.PDFForms;

/**
 * Kind of a filled-in PDF form field. Text kinds may carry %%localPath%% image placeholders that
 * AsyncFormSubmit replaces with uploaded URLs; an IMAGE field's value is a local picture that
 * NewSnappiiRequestor.submitPdfForm sends as an attached file.
 */
public enum FieldType {
    STATIC_TEXT,
    TEXT,
    TEXT_IMAGE,
    IMAGE
}
