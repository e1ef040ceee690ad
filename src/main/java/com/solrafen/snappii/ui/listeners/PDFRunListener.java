/*
 * Shows a PDF for a URL. A copy already in the file manager's storage is opened in an external
 * viewer; otherwise the file is downloaded when online and the button view refreshed, or an error
 * alert is shown when offline. The view must be an SPDFButtonView, because execute casts it before
 * the file check.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.asynctask.PDFDownloader;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.view.SPDFButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

public class PDFRunListener implements Executor {
    private String url;
    private Context context;
    private SView view;
    private static final String TAG = PDFRunListener.class.getName();

    public PDFRunListener (Context context, String url, SView view) {
        this.url = url;
        this.context = context;
        this.view = view;
    }


    @Override
    public void execute() {
        FileManager fileManager = new FileManager(context);
        File resultFile = fileManager.getFile(url, "pdf");
        ((SPDFButtonView) view).getValue().setPdfUrl(url);
        if (resultFile.exists()) {
            try {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                // A file URI with the PDF MIME type lets any installed viewer open it. With none
                // installed, ActivityNotFoundException is caught and a toast shown.
                intent.setDataAndType(Uri.fromFile(resultFile), "application/pdf");
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.toString());
                Toast.makeText(context, "No PDF viewers", Toast.LENGTH_LONG).show();
            }
        } else {
            if (Utils.isConnected()) {
                // PDFDownloader gets the context, the URL and two true flags. After its own
                // post-processing, the button view is refreshed so it can show the downloaded
                // state.
                PDFDownloader pdfDownloader = new PDFDownloader(context, url, true, true) {
                    @Override
                    protected void onPostExecute(File resultFile) {
                        super.onPostExecute(resultFile);
                        if (view instanceof SPDFButtonView) {
                            ((SPDFButtonView) view).refresh();
                        }
                    }
                };
                // The download runs asynchronously and execute returns at once. Nothing in this
                // method opens the file once it arrives.
                pdfDownloader.execute();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
                alertDialog.setMessage(Utils.getLocalString("pdfLoadingErrorMessage", "Can't download PDF."));
                alertDialog.setButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            }
        }
    }
}
