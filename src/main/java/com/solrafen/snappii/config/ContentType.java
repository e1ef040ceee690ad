package com.solrafen.snappii.config;

/**
 * Kind of an uploaded file; the config picks the upload folder by it.
 */
public enum ContentType {
    UNKNOWN,
    IMAGE,
    AUDIO,
    VIDEO,
    PDF_REPORT
}
