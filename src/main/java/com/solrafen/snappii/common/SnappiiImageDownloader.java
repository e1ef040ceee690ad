package com.solrafen.snappii.common;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image source of the app's image loader: web (http/https), file://, content://, assets:// and
 * drawable:// URIs as the library reads them, and in addition plain file paths such as
 * "/storage/emulated/0/DCIM/photo.jpg", the form in which the app keeps taken photos.
 */
public class SnappiiImageDownloader extends BaseImageDownloader {

    public SnappiiImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        if (imageUri.startsWith("/")) {
            return getStreamFromFile(Scheme.FILE.wrap(imageUri), extra);
        }
        return super.getStreamFromOtherSource(imageUri, extra);
    }
}
