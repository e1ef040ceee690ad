/*
 * A button that lets the user pick a file, copies it into the app's upload storage, asks for
 * confirmation and then sends it with the requestor to the control's data source. The picked path
 * lives in an SDataUploadValue, which setValue either replaces or keeps. isUploading is set before
 * the request and cleared on the UI thread when the request ends. While it is set, taps are
 * ignored and the caption changes. After a successful upload the data source is synced with its
 * listeners.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.common.io.Files;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.ErrorCode;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SHttpException;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads a data file (e.g. CSV) into the input's data source. A tap picks the file; it is copied
 * into the app's storage and, once confirmed, sent with the backend's multipleadd operation, each
 * uploaded row also getting the values the input's formula fields computed (the value's fields
 * mapping). Lists of that data source are told to reload afterwards.
 */
public class SDataUploadInputView extends Button implements SView<SValue>, SCanBeChanged, SCanBeCleared, View.OnClickListener {
    private static final String TAG = SDataUploadInputView.class.getSimpleName();
    /**
     * The folder in app storage that picked files are copied into, through the file manager's
     * fileToStorage.
     */
    private static final String UPLOAD_DIR = "uploads";
    /**
     * The uploaded rows are added to those the data source has.
     */
    private static final String DEFAULT_ADD_TYPE = "append";

    private String controlId;
    private SnappiiFrame frame;
    private FileUploadInput control;
    private NewSnappiiRequestor requestor;
    private SDataUploadValue value;
    /**
     * True from the start of a request until onUploadFinished's Runnable runs. While it is true,
     * taps are ignored, the button stays disabled and the caption shows the uploading message.
     */
    private boolean isUploading;
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * May stay null. Only onFilePicked calls it, once a picked file has been stored.
     */
    private UserInputListener userInputListener;

    public SDataUploadInputView(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public static SView createView(Context context, FileUploadInput control, NewSnappiiRequestor requestor) {
        SDataUploadInputView view = new SDataUploadInputView(context);
        // The control must be set before setValue below, because showValue reads its title.
        view.control = control;
        view.requestor = requestor;
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        view.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()),
                StylingUtils.getStyleByName(control.getCustomFontStyle()));
        if (control.getFontSize() > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, control.getFontSize());
        }
        // setValue(null) creates an empty, enabled value, so showValue has a value to read and the
        // caption (the title or "Choose file") appears before any file is picked.
        view.setValue(null);
        return view;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * The value itself: formula results are written into its fields mapping in place.
     */
    @Override
    public SDataUploadValue getValue() {
        return value;
    }

    /**
     * Takes an SDataUploadValue as it is; any other value keeps the picked file and takes only its
     * enabled state.
     */
    @Override
    public void setValue(SValue newValue) {
        if (newValue instanceof SDataUploadValue) {
            // The incoming value is cloned under this view's control id, including a new fields
            // map, so later edits here do not touch the caller's object.
            value = (SDataUploadValue) newValue.clone(getControlId());
        } else {
            if (value == null) {
                value = new SDataUploadValue(getControlId());
                value.setEmpty(true);
            }
            // A null value counts as enabled. A disabled value of another type disables the input
            // but leaves the picked file in place.
            value.setEnabled(newValue == null || newValue.isEnabled());
        }
        showValue();
        // The button stays disabled while an upload runs, even when the value is enabled.
        setEnabled(value.isEnabled() && !isUploading);
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    private void showValue() {
        if (isUploading) {
            setText(Utils.getLocalString("uploadingMessage", "Uploading..."));
        } else if (StringUtils.isNotBlank(value.getLoadedPath())) {
            setText(new File(value.getLoadedPath()).getName());
        } else {
            setText(StringUtils.isNotBlank(control.getTitle()) ? control.getTitle() : Utils.getLocalString("chooseFileButton", "Choose file"));
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores taps while the view is disabled or while a request is in flight.
        if (!isEnabled() || isUploading) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // The picker's result comes back through a ResultRequestFragment listener. A cancelled
            // pick, or one without a URI, is ignored and leaves the value unchanged.
            ResultRequestFragment.startForResult(getContext(), intent, new ResultRequestFragment.ResultListener() {
                @Override
                public void onResult(int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                        onFilePicked(data.getData());
                    }
                }
            });
        } catch (RuntimeException e) {
            // A runtime failure while starting the picker is logged and reported with a generic
            // error toast, instead of escaping the click handler.
            Log.e(TAG, "Can't open a file picker", e);
            Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_LONG).show();
        }
    }

    private void onFilePicked(Uri uri) {
        try {
            // The file is copied before the value changes, so an IOException from the copy leaves
            // the previous file and caption in place.
            File file = copyToStorage(uri);
            value.setLoadedPath(file.getPath());
            value.setEmpty(false);
            value.setDefault(false);
            showValue();
            // Listeners hear of the new file before the dialog appears, so they see the pick even
            // if the upload is then cancelled.
            if (userInputListener != null) {
                userInputListener.onUserInput();
            }
            if (sViewListener.wantReceive()) {
                sViewListener.onValueChanged(this);
            }
            // Sending needs a separate OK in the dialog. Cancel keeps the file picked but sends
            // nothing.
            confirmUpload(file.getName());
        } catch (IOException e) {
            Log.e(TAG, "Can't store the picked file", e);
            Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_LONG).show();
        }
    }

    private File copyToStorage(Uri uri) throws IOException {
        String name = null;
        // The content provider's display name is preferred. The cursor is closed in finally
        // whether or not a row was read.
        Cursor cursor = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (StringUtils.isBlank(name)) {
            // The fallback when the provider gives no name is the URI's last path segment, or
            // "upload" when there is none.
            name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "upload";
        }
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Can't read " + uri);
        }
        // The name is split into base and extension, e.g. "report.csv" gives "report" and "csv",
        // to get the target file in the uploads folder.
        File file = SnappiiApplication.getInstance().getFileManager()
                .fileToStorage(UPLOAD_DIR, Files.getNameWithoutExtension(name), Files.getFileExtension(name));
        // Closes the stream.
        SnappiiApplication.getInstance().getFileManager().writeStreamToFile(in, file);
        return file;
    }

    private void confirmUpload(String fileName) {
        new AlertDialog.Builder(getContext())
                .setMessage(Utils.getLocalString("uploadFileQuestion", "Upload %@?", fileName))
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        upload();
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    private void upload() {
        // Without a connection nothing changes: the view does not enter the uploading state and
        // only a toast is shown.
        if (!Utils.isConnected()) {
            Toast.makeText(getContext(), Utils.getLocalString("noInternetConnection", "No internet connection"), Toast.LENGTH_LONG).show();
            return;
        }
        // An add type already set on the value is kept. Only a blank one becomes append.
        if (StringUtils.isBlank(value.getAddType())) {
            value.setAddType(DEFAULT_ADD_TYPE);
        }
        // The uploading state is set before the request, so the caption switches and taps are
        // blocked at once.
        isUploading = true;
        setEnabled(false);
        showValue();
        // Captured as final so both callbacks use the same data source id.
        final int dataSourceId = control.getDataSourceId();
        requestor.uploadDocument(value, dataSourceId, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                onUploadFinished(null);
                // Only success triggers the sync of the data source with its listeners. On error
                // the data is left as it was.
                DataSourceManager.getInstance().syncDatasourceWithListeners(dataSourceId);
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Upload into data source " + dataSourceId + " failed", e);
                onUploadFinished(e);
            }
        });
    }

    private void onUploadFinished(final Exception error) {
        // Both callbacks finish through post, so the flag, enabled state, caption and toast are
        // updated on the view's UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                isUploading = false;
                // Restores the enabled state from the value, so an input that was disabled in the
                // meantime stays disabled.
                setEnabled(value.isEnabled());
                showValue();
                String message = error == null ? Utils.getLocalString("uploadSuccessMessage", "Data uploaded")
                        : getErrorMessage(error);
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static String getErrorMessage(Exception error) {
        // Only an SHttpException is parsed for a server error code. Any other exception maps to
        // NONE and therefore to the generic message.
        ErrorCode code = error instanceof SHttpException ? JsonResponseParser.parseError((SHttpException) error) : ErrorCode.NONE;
        switch (code) {
            case DUBLICATE_COLUMN:
                return Utils.getLocalString("uploadDuplicateColumnError", "The file has a column twice");
            case NO_COLUMN:
                return Utils.getLocalString("uploadNoColumnError", "The file lacks a column of the data source");
            case INCORRECT_FILE_FORMAT:
                return Utils.getLocalString("uploadFileFormatError", "The file format is not supported");
            case INCORRECT_COLUMN_FORMAT:
                return Utils.getLocalString("uploadColumnFormatError", "A column holds values of the wrong kind");
            default:
                return Utils.getLocalString("error", "Error");
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
        // Keeps an existing value's control id in step with the view's.
        if (value != null) {
            value.setControlId(controlId);
        }
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    @Override
    public void clear() {
        // Clearing goes through setValue with a fresh empty value, so the picked path, add type
        // and fields mapping are dropped and the sViewListener is notified.
        SDataUploadValue empty = new SDataUploadValue(getControlId());
        empty.setEmpty(true);
        setValue(empty);
    }
}
