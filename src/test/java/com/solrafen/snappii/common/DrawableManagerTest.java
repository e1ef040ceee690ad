/*
 * Loads images into ImageViews through DrawableManager.fetchDrawableOnThread from two sources: an
 * http URL served by the local backend, and a path to a file written by FileManager. Each load
 * runs off the main thread, so the test waits with Waiting.until until the view has a drawable.
 * After the network load, the ImageLoader disk cache must hold an entry for the URL.
 */
package com.solrafen.snappii.common;

import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Images shown through the app's image loader, from the backend and from files kept by FileManager. */
@RunWith(RobolectricTestRunner.class)
public class DrawableManagerTest {
    private final SnappiiApplication app = (SnappiiApplication) RuntimeEnvironment.getApplication();

    @Test
    public void anImageFromTheBackendAndAPhotoByItsPathAreShownAndTheDownloadIsCached() throws Exception {
        Waiting.startBackend();
        // The port 8642 is written into the URL, so it reaches the server only when startBackend
        // bound that port.
        String url = "http://127.0.0.1:8642/files/app-icon.png";
        final ImageView icon = new ImageView(app);
        app.getDrawableManager().fetchDrawableOnThread(url, icon);
        Waiting.until(() -> icon.getDrawable() != null);
        // A disk cache entry keyed by the exact URL shows that the download was kept, not only
        // shown.
        assertNotNull(ImageLoader.getInstance().getDiskCache().get(url));

        FileManager files = app.getFileManager();
        File photo = files.fileToStorage("photos", "photo", "png");
        // Copies a bundled PNG into the storage file so the second load decodes real image bytes
        // from a local path instead of a URL.
        files.writeStreamToFile(new FileInputStream("stubs/backend/data/files/check-on.png"), photo);
        final ImageView taken = new ImageView(app);
        app.getDrawableManager().fetchDrawableOnThread(photo.getPath(), taken);
        Waiting.until(() -> taken.getDrawable() != null);
    }
}
