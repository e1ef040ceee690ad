/*
 * Callback for a drawing step that ends in cancellation or a saved image.
 */
package com.solrafen.snappii.interfaces;

import android.os.Bundle;

import java.io.File;

public interface DrawListener {

    void onDrawCancel();

    void onDrawComplete(File imageFile, Bundle screenshotValue);
}
