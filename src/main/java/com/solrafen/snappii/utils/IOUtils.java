package com.solrafen.snappii.utils;

import com.google.common.io.Files;

import java.io.File;

/**
 * File helpers.
 */
public class IOUtils {

    /**
     * The extension without the dot, e.g. "photo.JPG" gives "JPG"; a name without a dot gives "".
     */
    public static String getFileExtension(File file) {
        return Files.getFileExtension(file.getName());
    }
}
