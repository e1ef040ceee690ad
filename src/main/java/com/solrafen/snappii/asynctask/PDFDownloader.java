/*
 * Runs in three steps on the AsyncTask threads: onPreExecute may show a dialog on the UI thread,
 * doInBackground streams the HTTP body into a ".part" file beside the cache target and then
 * renames it into place, and onPostExecute reports the outcome. The progressDialog field carries
 * state between these steps. Percentages published from the download loop reach the dialog through
 * onProgressUpdate. A null result is the only failure signal passed from the background step to
 * onPostExecute.
 */
package com.solrafen.snappii.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.utils.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a PDF into the file cache (FileManager.getFile(url, "pdf"), where PDFRunListener
 * looks for it) and hands the file to onPostExecute, null when the download failed. With
 * showProgress a progress dialog runs meanwhile (the context must then be an Activity); with
 * openWhenDone the downloaded PDF is opened in a viewer. A failure is shown as a toast.
 */
public class PDFDownloader extends AsyncTask<Void, Integer, File> {
    private static final String TAG = PDFDownloader.class.getSimpleName();
    /**
     * Used for both the connect timeout and the read timeout, so each can take up to 60 seconds on
     * its own.
     */
    private static final int TIMEOUT_MS = 60000;

    private final Context context;
    private final String url;
    private final boolean showProgress;
    private final boolean openWhenDone;
    /**
     * Stays null when showProgress is false or showing failed, which is why every later use checks
     * it first.
     */
    private ProgressDialog progressDialog;

    public PDFDownloader(Context context, String url, boolean showProgress, boolean openWhenDone) {
        this.context = context;
        this.url = url;
        this.showProgress = showProgress;
        this.openWhenDone = openWhenDone;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(Utils.getLocalString("pdfLoadingMessage", "Loading PDF..."));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Starts indeterminate because the length may be unknown; onProgressUpdate
                // switches it to a percentage bar once the first value arrives.
                progressDialog.setIndeterminate(true);
                progressDialog.setMax(100);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot show progress", e);
                progressDialog = null;
            }
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        File target = new FileManager(context).getFile(url, "pdf");
        // Writing to a sibling file means the cached path never holds a half-written PDF if the
        // download breaks off.
        File partFile = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            int status = connection.getResponseCode();
            // Any other code, such as 206 or 304, is treated as a failure, so only a complete 200
            // body is stored.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            // This is -1 when the server sends no length, and then no progress is published.
            long total = connection.getContentLength();
            input = connection.getInputStream();
            output = new FileOutputStream(partFile);
            byte[] buffer = new byte[8192];
            long loaded = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                loaded += count;
                if (total > 0) {
                    // The multiplication is done in long, so large files cannot overflow it; for
                    // example, 4096 of 16384 bytes gives 25.
                    publishProgress((int) (loaded * 100 / total));
                }
            }
            output.close();
            // Closing before the rename flushes the data, and setting the field to null keeps the
            // finally block from closing the stream twice.
            output = null;
            // && binds tighter than ||, so this fails when an existing target cannot be deleted or
            // when the rename fails.
            if (target.exists() && !target.delete() || !partFile.renameTo(target)) {
                throw new IOException("Cannot store " + target);
            }
            return target;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot download " + url, e);
            // Removes any partial data so a later attempt starts clean.
            partFile.delete();
            return null;
        } finally {
            closeQuietly(input);
            closeQuietly(output);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressDialog != null) {
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(File resultFile) {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot dismiss progress", e);
            }
        }
        if (resultFile == null) {
            Toast.makeText(context, Utils.getLocalString("pdfLoadingErrorMessage", "Can't download PDF."), Toast.LENGTH_LONG).show();
        } else if (openWhenDone) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(resultFile), "application/pdf");
                // Starting an activity from a non-Activity context requires a new task.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.toString());
                Toast.makeText(context, "No PDF viewers", Toast.LENGTH_LONG).show();
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing left to do with a stream that cannot be closed
            }
        }
    }
}
