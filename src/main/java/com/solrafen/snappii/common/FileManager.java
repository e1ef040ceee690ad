/*
 * Owns two app directories and the naming of files inside them. The constructor creates the
 * general cache directory and a package-named storage directory, each with a .nomedia marker so
 * the media scanner skips them. Files are named by the MD5 of their URL: getFile targets the cache
 * directory, while getPermanentFile and fileToStorage target the storage directory. The write
 * helpers copy text or a stream into a file and log failures instead of throwing.
 */
package com.solrafen.snappii.common;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;

import com.google.common.io.Files;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FileManager {

	private static final String TAG = FileManager.class.getSimpleName();
	private File cacheDir;
	private File fileStorageDir;
	private final Md5FileNameGenerator fileNameGenerator = new Md5FileNameGenerator();

	public FileManager(Context context) {

		// Find the dir to save cached images
		cacheDir = createDirectory(StorageUtils.getCacheDirectory(context));
		forbidMediaScanning(cacheDir);

		String appName = SnappiiApplication.getInstance().getPackageName();
		fileStorageDir = createDirectory(StorageUtils.getOwnCacheDirectory(context, appName));
		forbidMediaScanning(fileStorageDir);

	}

    public FileNameGenerator getFileNameGenerator() {
		return fileNameGenerator;
	}

	public File getFile(String url) {
		return getFile(url, FilenameUtils.getExtension(url));
    }

	public File getFile(String url, String ext) {
		String filename = getFileNameGenerator().generate(url);
		if (StringUtils.isNotBlank(ext)) {
			filename += "." + ext;
		}
		return new File(cacheDir, filename);
	}

	public File getPermanentFile(String url) {
		return getPermanentFile(url, null);
	}


    public File getPermanentFile(String url, String ext) {
		String filename = getFileNameGenerator().generate(url);
		// ext is appended as given with no dot added, so it must carry its own separator; null
		// adds nothing.
		if (ext != null) {
			filename += ext;
		}
		return new File(fileStorageDir, filename);
	}
	
	public void clearCacheDirectory() {
		clearDirectory(cacheDir);
	}

	public void clearDirectory(File directory) {
		// delete ALL files
		File[] files = directory.listFiles();
		if (files != null) {
			for (File f : files) {
				// Subdirectories are emptied first because File.delete fails on a non-empty
				// directory; delete results are ignored, so undeletable files stay without notice.
				if (f.isDirectory()) {
					clearDirectory(f);
				}
				f.delete();
			}
		}
	}

    public void writeTextToFile(File file, String text) {
		InputStream textInput = null;
		OutputStream fileOutput = null;
		try {
			// Encoded as UTF-8; on failure the error is only logged and a partly written file may
			// remain.
			textInput = new ByteArrayInputStream(text.getBytes("UTF-8"));
			fileOutput = new FileOutputStream(file);
			IoUtils.copyStream(textInput, fileOutput, null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			IoUtils.closeSilently(textInput);
			IoUtils.closeSilently(fileOutput);
		}
	}

	public void writeStreamToFile(InputStream inputStream, File file) {
		OutputStream fileOutput = null;
		try {
			fileOutput = new FileOutputStream(file);
			IoUtils.copyStream(inputStream, fileOutput, null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			// The caller's input stream is closed here as well, so it cannot be reused after this
			// call.
			IoUtils.closeSilently(inputStream);
			IoUtils.closeSilently(fileOutput);
		}
	}

	public static File createDirectory(File directory) {
		if(!directory.exists()) {
			// A failed mkdirs is not reported; the directory is returned whether or not it now
			// exists.
			directory.mkdirs();
		}

		return directory;
	}

	public static void forbidMediaScanning(File directory) {
		try {
			if (directory.exists() && directory.isDirectory()) {
				File nomedia = new File(directory.getPath() + File.separator + ".nomedia");
				if (!nomedia.exists()) {
					nomedia.createNewFile();
				}
			}
		} catch (IOException e) {
			Log.v(TAG, e.getMessage());
		}
	}

	public File getCacheDir() {
		return cacheDir;
	}

	public File getFileStorageDir() {
		return fileStorageDir;
	}

	public File fileToStorage(String dir, String fileName, String extension) throws IOException {
		return fileToStorage(new String[]{dir}, fileName, extension);
	}

	public File fileToStorage(String[] dir, String fileName, String extension) throws IOException {
		// The app database id comes from the loaded config, or from the appDbId integer resource
		// before a config is available.
		Integer appDbId = 0;
		if (SnappiiApplication.getConfig() != null){
			appDbId = SnappiiApplication.getConfig().getAppDbId();
		} else {
			TypedValue val = new TypedValue();
			SnappiiApplication.getContext().getResources().getValue(R.integer.appDbId,val,false);
			appDbId = val.data;
		}
		// For dir {"a","b"}, fileName "x", extension "jpg" and id 5 this gives
		// <storage>/5/a/b/x.jpg; an empty extension leaves no trailing dot.
		String path = getFileStorageDir() + File.separator + appDbId + File.separator + StringUtils.join(dir, File.separator) + File.separator + fileName + (StringUtils.isEmpty(extension)?"":"."+extension);
		File f = new File(path);
		// Creates the missing parent directories and throws IOException if that fails; the file
		// itself is not created.
		Files.createParentDirs(f);
		return f;
	}

	public static String getNearestAvailableName(String name){
		String availableName = name;
		String parent = new File(name).getParent();
		String baseName = Files.getNameWithoutExtension(name);
		String extension = Files.getFileExtension(name);
		int counter = 1;
		File file = new File(name);
		// If "dir/photo.jpg" exists, this tries "dir/photo(1).jpg", then "dir/photo(2).jpg" and so
		// on until a free name is found; a name that does not exist is returned unchanged.
		while (file.exists()){
			availableName = parent + File.separator + baseName + "(" + (counter++) + ")" + (StringUtils.isNotEmpty(extension)?"."+extension:"");
			file = new File(availableName);
		}
		return availableName;
	}
}
