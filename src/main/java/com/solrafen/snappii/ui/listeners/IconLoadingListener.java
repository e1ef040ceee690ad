/*
 * Extends the image loader listener so an implementer can load an icon by URL, hold the bitmap and
 * refresh its view.
 */
package com.solrafen.snappii.ui.listeners;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public interface IconLoadingListener extends ImageLoadingListener{

    void setIcon(Bitmap icon);

    void loadIcon(String url);

    void updateView();
}
