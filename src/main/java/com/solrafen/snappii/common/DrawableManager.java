/*
 * Sets up the process-wide ImageLoader and offers display helpers around it. The constructor
 * builds a one-day disk cache in FileManager's cache directory, using FileManager's name
 * generator, and installs it with the default display options. It also prepares a second option
 * set whose post-processor tints icons with the configured foreground colour. Display calls go
 * through the shared ImageLoader singleton, so this constructor has to run before any image is
 * loaded.
 */
package com.solrafen.snappii.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiFrame;

import java.io.File;

public class DrawableManager {

	private static final String TAG = DrawableManager.class.getSimpleName();
	private final FileNameGenerator nameGenerator;
	private FileManager fileManager;
	private final ImageLoaderConfiguration imageLoaderConfig ;
	private final DisplayImageOptions defaultImageDisplayOptions ;
	private final DisplayImageOptions forMoreTabImageDisplayOptions;

	public DrawableManager(Context context, FileManager fileManager) {
		this.fileManager = fileManager;
		nameGenerator = fileManager.getFileNameGenerator();
		File imagesCacheDirectory = fileManager.getCacheDir();
		defaultImageDisplayOptions = getDisplayOptions(true);
		// Max age is given in seconds: 24*60*60 = 86400, so cached files older than one day are
		// treated as stale.
		DiskCache diskCache = new LimitedAgeDiskCache(imagesCacheDirectory, null, nameGenerator, 24*60*60);
		imageLoaderConfig = new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(3)
				.diskCache(diskCache)
				.imageDownloader(new SnappiiImageDownloader(context))
				.imageDecoder(new BaseImageDecoder(false))
				.defaultDisplayImageOptions(defaultImageDisplayOptions)
				.build();
		ImageLoader.getInstance().init(imageLoaderConfig);

        // ARGB_8888 keeps the alpha channel that prepareMoreIcon relies on, which the default
        // RGB_565 option set does not have.
        forMoreTabImageDisplayOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .imageScaleType(ImageScaleType.EXACTLY)
                .postProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap raw) {
                        return prepareMoreIcon(raw);
                    }
                })
                .delayBeforeLoading(50)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
	}

	/**
	 * With caching false, neither the memory cache nor the disk cache is used; RGB_565 halves
	 * bitmap memory compared with ARGB_8888 but drops transparency.
	 */
	public static DisplayImageOptions getDisplayOptions(boolean caching){
		return new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.delayBeforeLoading(100)
				.cacheInMemory(caching)
				.cacheOnDisk(caching)
				.considerExifParams(true)
				.resetViewBeforeLoading(true)
				.build();
	}

	public void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
		fetchDrawableOnThread(urlString, imageView, null);
	}

	public void fetchDrawableOnThread(final String urlString, final ImageView imageView,
									  final SnappiiFrame frame) {
		// Uses the default display options installed in the loader configuration.
		ImageLoader.getInstance().displayImage(urlString, imageView);
	}

	/**
	 * Keeps each pixel's alpha but replaces its colour with the configured foreground colour: a
	 * half-transparent red pixel (128,255,0,0) under a white foreground becomes (128,255,255,255),
	 * and fully transparent pixels are left alone. The raw bitmap is first copied to a mutable
	 * ARGB_8888 one because setPixel needs a mutable bitmap. The application config must be
	 * loaded.
	 */
	private Bitmap prepareMoreIcon(Bitmap raw){
		int foregroundColor = SnappiiApplication.getConfig().getForegroundColor().toColor();
		Bitmap bmpCopy = raw.copy(Bitmap.Config.ARGB_8888, true);
		for(int x = 0; x < bmpCopy.getWidth(); x++){
			for(int y = 0; y < bmpCopy.getHeight(); y++) {
				int currentColor = bmpCopy.getPixel(x, y);
				if (Color.alpha(currentColor) > 0) {
					bmpCopy.setPixel(x, y, Color.argb(Color.alpha(currentColor),
							Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor)));
				}
			}
		}
		return bmpCopy;
	}

	public void clear() {
	}

	public FileManager getFileManager() {
		return fileManager;
	}

	public void fetchDrawableOnThreadForMoteTab(String urlString, ImageView imageView) {
		ImageLoader.getInstance().displayImage(urlString, imageView, forMoreTabImageDisplayOptions);
	}
}
