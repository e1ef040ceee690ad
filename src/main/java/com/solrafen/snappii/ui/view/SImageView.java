/*
 * Shows and captures picture-like form values: images, videos shown by their thumbnail, and
 * scanned codes shown by a drawn picture. createView picks the empty value type from the control,
 * with VideoInput giving SVideoValue, CodeInput giving SCodeValue and anything else SImageValue,
 * and makes the view tappable only for those three input controls. A tap starts an outside
 * activity through ResultRequestFragment. Its result listener saves the bitmap or stream as a
 * time-named file in app storage and builds a value that points at the file URI. onUserValue then
 * replaces the held value, redraws and notifies both listeners, while setValue clones or converts
 * a given value and notifies only the SViewListener.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.RecordQuality;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.scanner.ScannerIntentBuilder;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows a picture: an image value's picture, a video's thumbnail or a scanned code's picture (each
 * a URL or a local file URI). As an input a tap fills it: a PhotoInput takes a photo or picks one
 * from the gallery, a VideoInput records a video, a CodeInput scans a code and draws its picture.
 * Files are kept in the app's file storage and the value's path becomes their file URI, which the
 * submit uploads.
 */
public class SImageView extends ImageView implements SView<SValue>, SCanBeChanged, SCanBeCleared, View.OnClickListener {
    private static final String TAG = SImageView.class.getSimpleName();
    /**
     * Subdirectories of app storage, passed to the file manager, one for each kind of saved file.
     */
    private static final String PHOTO_DIR = "photos";
    private static final String VIDEO_DIR = "videos";
    private static final String CODE_DIR = "codes";
    /**
     * Requested pixel width of a drawn code; 2D codes are requested at 400 × 400 and linear ones
     * at 400 × 200.
     */
    private static final int CODE_IMAGE_SIZE = 400;

    private String controlId;
    private SnappiiFrame frame;
    /**
     * The configuring control; its class decides the empty value type, the placeholder icon and
     * what a tap does.
     */
    private SnappiiButton control;
    /**
     * Set in createView; for a view built only through a constructor it stays null until setValue
     * is called.
     */
    private SValue value;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;

    public SImageView(Context context) {
        super(context);
        // FIT_CENTER scales the whole picture into the view and keeps its aspect ratio.
        setScaleType(ScaleType.FIT_CENTER);
    }

    public SImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public static SView createView(Context context, SnappiiButton control) {
        SImageView view = new SImageView(context);
        // The control must be set before createEmptyValue and isInput run, because both test its
        // type.
        view.control = control;
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        // Starts empty, so showImage draws the placeholder icon.
        view.value = view.createEmptyValue();
        if (view.isInput()) {
            // Only input controls get the edit-text background and the click listener; any other
            // control only displays.
            view.setBackgroundResource(android.R.drawable.edit_text);
            view.setOnClickListener(view);
        }
        view.showImage();
        return view;
    }

    private boolean isInput() {
        return control instanceof PhotoInput || control instanceof VideoInput || control instanceof CodeInput;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SValue getValue() {
        return value;
    }

    /**
     * Takes a picture, video or code value as it is. The text of any other value (a data-source
     * field, a formula result) is the picture's URL, or the code for a CodeInput.
     */
    @Override
    public void setValue(SValue newValue) {
        // Values of these types are cloned whole, keeping their path, thumbnail or code, and the
        // copy is bound to this control.
        if (newValue instanceof SFileValue || newValue instanceof SCodeValue) {
            value = newValue.clone(getControlId());
        } else {
            // Any other value, null included, is converted to this control's own empty value type,
            // so value is never null after this call.
            value = createEmptyValue();
            if (newValue != null) {
                value.setEnabled(newValue.isEnabled());
                String text = newValue.getTextValue();
                // An empty source or blank text leaves the converted value empty, so a field
                // holding only spaces shows the placeholder.
                if (!newValue.isEmpty() && StringUtils.isNotBlank(text)) {
                    // For a code control the text is stored as the code itself; for an image or
                    // video control it becomes the file path.
                    if (value instanceof SCodeValue) {
                        value.setTextValue(text);
                    } else if (value instanceof SFileValue) {
                        ((SFileValue) value).setPath(text);
                    }
                    value.setEmpty(false);
                }
            }
        }
        showImage();
        // The view's enabled state follows the value's flag, and onClick ignores taps while the
        // view is disabled.
        setEnabled(value.isEnabled());
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    /**
     * The picture to show: a video's thumbnail, a code's picture, a file's path.
     */
    private String getPicturePath() {
        // A null result makes showImage draw the control's placeholder.
        if (value == null || value.isEmpty()) {
            return null;
        }
        // A video is shown by its thumbnail rather than by the path of the video file.
        if (value instanceof SVideoValue) {
            return ((SVideoValue) value).getThumbnail();
        }
        if (value instanceof SCodeValue) {
            return ((SCodeValue) value).getPath();
        }
        if (value instanceof SFileValue) {
            return ((SFileValue) value).getPath();
        }
        // Any other value type falls back to its text as the picture URL.
        return value.getTextValue();
    }

    private void showImage() {
        String path = getPicturePath();
        // With no picture, any pending load is cancelled first, so a slow earlier download cannot
        // replace the placeholder.
        if (StringUtils.isNotBlank(path)) {
            // ImageLoader loads the URL or file URI into this view asynchronously.
            ImageLoader.getInstance().displayImage(path, this, DrawableManager.getDisplayOptions(true));
        } else {
            ImageLoader.getInstance().cancelDisplayTask(this);
            if (control instanceof VideoInput) {
                setImageResource(android.R.drawable.ic_media_play);
            } else if (control instanceof CodeInput) {
                setImageResource(android.R.drawable.ic_menu_search);
            } else if (control instanceof PhotoInput) {
                setImageResource(android.R.drawable.ic_menu_camera);
            } else {
                // A control that is not an input shows nothing when there is no picture.
                setImageDrawable(null);
            }
        }
    }

    /**
     * Every branch returns a value of the type that matches the control, already marked empty and
     * bound to this control's id.
     */
    private SValue createEmptyValue() {
        SValue empty;
        if (control instanceof VideoInput) {
            empty = new SVideoValue(getControlId());
        } else if (control instanceof CodeInput) {
            empty = new SCodeValue(getControlId());
        } else {
            empty = new SImageValue(getControlId());
        }
        empty.setEmpty(true);
        return empty;
    }

    @Override
    public void onClick(View v) {
        if (!isEnabled()) {
            return;
        }
        if (control instanceof VideoInput) {
            recordVideo();
        } else if (control instanceof CodeInput) {
            scanCode();
        } else {
            // Only a PhotoInput reaches this branch, because the click listener is set for the
            // three input controls alone.
            choosePhotoSource();
        }
    }

    /**
     * Offers taking a photo, picking one, and removing the current one when there is one.
     */
    private void choosePhotoSource() {
        // The remove entry is offered only while a picture is shown, so the dialog lists two or
        // three items.
        final boolean hasPhoto = StringUtils.isNotBlank(getPicturePath());
        String[] items = hasPhoto
                ? new String[]{Utils.getLocalString("takePhotoButton", "Take photo"), Utils.getLocalString("choosePhotoButton", "Choose from gallery"), Utils.getLocalString("removePhotoButton", "Remove photo")}
                : new String[]{Utils.getLocalString("takePhotoButton", "Take photo"), Utils.getLocalString("choosePhotoButton", "Choose from gallery")};
        new AlertDialog.Builder(getContext())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The indexes match the item arrays: 0 takes a photo, 1 picks one, and 2
                        // removes the photo and exists only in the three-item list.
                        if (which == 0) {
                            takePhoto();
                        } else if (which == 1) {
                            pickPhoto();
                        } else {
                            // Removing replaces the value with a new empty one, which is reported
                            // as user input just like a new photo.
                            onUserValue(createEmptyValue());
                        }
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    /**
     * The camera app hands back a small photo in the "data" extra.
     */
    private void takePhoto() {
        startForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new ResultRequestFragment.ResultListener() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
                    return;
                }
                // Any other result shape, such as an extra that holds no bitmap, is ignored
                // without a message.
                Object photo = data.getExtras().get("data");
                if (photo instanceof Bitmap) {
                    try {
                        // The bitmap is saved as a JPEG at quality 90 in the photos directory, and
                        // its file URI becomes the value's path.
                        File file = saveBitmap((Bitmap) photo, PHOTO_DIR, Bitmap.CompressFormat.JPEG, "jpg");
                        onUserFile(Uri.fromFile(file).toString());
                    } catch (IOException e) {
                        showError("Can't store the photo", e);
                    }
                }
            }
        });
    }

    private void pickPhoto() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for content that openInputStream can
        // read, which copyToStorage needs.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startForResult(intent, new ResultRequestFragment.ResultListener() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                    return;
                }
                try {
                    // The picked content is copied into app storage instead of keeping its content
                    // URI, and the file is named with a .jpg extension.
                    File file = copyToStorage(data.getData(), PHOTO_DIR, "jpg");
                    onUserFile(Uri.fromFile(file).toString());
                } catch (IOException e) {
                    showError("Can't store the picked picture", e);
                }
            }
        });
    }

    private void recordVideo() {
        VideoInput videoInput = (VideoInput) control;
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // A zero or negative maximum adds no duration limit to the intent.
        if (videoInput.getMaxDuration() > 0) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoInput.getMaxDuration());
        }
        // EXTRA_VIDEO_QUALITY takes 0 for low and 1 for high; every quality other than LOW records
        // at 1.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoInput.getRecordQuality() == RecordQuality.LOW ? 0 : 1);
        startForResult(intent, new ResultRequestFragment.ResultListener() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                    return;
                }
                try {
                    // The recorded video is copied from its content URI into the videos directory.
                    File file = copyToStorage(data.getData(), VIDEO_DIR, "mp4");
                    SVideoValue video = new SVideoValue(getControlId());
                    video.setPath(Uri.fromFile(file).toString());
                    // MINI_KIND asks for a small frame thumbnail; a null result leaves the
                    // thumbnail unset, and the video value is still stored.
                    Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                    if (thumbnail != null) {
                        File thumbnailFile = saveBitmap(thumbnail, VIDEO_DIR, Bitmap.CompressFormat.JPEG, "jpg");
                        video.setThumbnail(Uri.fromFile(thumbnailFile).toString());
                    }
                    // Marked non-empty here because this value is built directly rather than
                    // through onUserFile.
                    video.setEmpty(false);
                    onUserValue(video);
                } catch (IOException e) {
                    showError("Can't store the video", e);
                }
            }
        });
    }

    /**
     * Scans with the zxing scanner ("SCAN_RESULT", "SCAN_RESULT_FORMAT") and draws the scanned code
     * as the value's picture.
     */
    private void scanCode() {
        ScannerIntentBuilder builder = new ScannerIntentBuilder(getContext());
        // QR and BAR limit the scanner to that kind of code; any other code type scans all
        // formats.
        switch (((CodeInput) control).getCodeType()) {
            case QR:
                builder.qrMode();
                break;
            case BAR:
                builder.barMode();
                break;
            default:
                builder.allMode();
                break;
        }
        startForResult(builder.build(), new ResultRequestFragment.ResultListener() {
            @Override
            public void onResult(int resultCode, Intent data) {
                // A cancelled scan, or one with no result text, leaves the current value
                // untouched.
                if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("SCAN_RESULT") == null) {
                    return;
                }
                String code = data.getStringExtra("SCAN_RESULT");
                SCodeValue codeValue = new SCodeValue(getControlId());
                codeValue.setTextValue(code);
                codeValue.setEmpty(false);
                try {
                    // The format name reported by the scanner chooses how the code is drawn.
                    Bitmap picture = drawCode(code, data.getStringExtra("SCAN_RESULT_FORMAT"));
                    File file = saveBitmap(picture, CODE_DIR, Bitmap.CompressFormat.PNG, "png");
                    codeValue.setPath(Uri.fromFile(file).toString());
                } catch (WriterException | IllegalArgumentException | IOException e) {
                    // The code text is kept without a picture.
                    Log.e(TAG, "Can't draw the code " + code, e);
                }
                onUserValue(codeValue);
            }
        });
    }

    private static Bitmap drawCode(String code, String formatName) throws WriterException {
        // QR_CODE is used when the format name is missing or is not a BarcodeFormat constant.
        BarcodeFormat format = BarcodeFormat.QR_CODE;
        if (formatName != null) {
            try {
                format = BarcodeFormat.valueOf(formatName);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown code format " + formatName + ", drawn as a QR code");
            }
        }
        // The four 2D formats are drawn square; every other format is treated as a linear barcode
        // and drawn at half height.
        boolean isLinear = format != BarcodeFormat.QR_CODE && format != BarcodeFormat.DATA_MATRIX
                && format != BarcodeFormat.AZTEC && format != BarcodeFormat.PDF_417;
        // encode throws WriterException or IllegalArgumentException for code text it cannot encode
        // in that format, and scanCode catches both.
        BitMatrix matrix = new MultiFormatWriter().encode(code, format, CODE_IMAGE_SIZE, isLinear ? CODE_IMAGE_SIZE / 2 : CODE_IMAGE_SIZE);
        // The bitmap takes the matrix's own width and height rather than the requested size.
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // Each set module becomes a black pixel and each unset one a white pixel.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    private void startForResult(Intent intent, ResultRequestFragment.ResultListener listener) {
        try {
            // A failure to start the activity is logged and shown as a toast instead of escaping
            // from the tap handler.
            ResultRequestFragment.startForResult(getContext(), intent, listener);
        } catch (RuntimeException e) {
            // No camera, gallery or scanner app, a missing permission, or no activity.
            showError("Can't start " + intent.getAction(), e);
        }
    }

    private File newFile(String dir, String extension) throws IOException {
        // The file name is the current time in milliseconds followed by the given extension.
        return SnappiiApplication.getInstance().getFileManager()
                .fileToStorage(dir, Long.toString(System.currentTimeMillis()), extension);
    }

    private File saveBitmap(Bitmap bitmap, String dir, Bitmap.CompressFormat format, String extension) throws IOException {
        File file = newFile(dir, extension);
        // The finally block closes the stream even when compress throws; the quality of 90 applies
        // to JPEG, and PNG ignores it.
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(format, 90, out);
        } finally {
            out.close();
        }
        return file;
    }

    private File copyToStorage(Uri uri, String dir, String extension) throws IOException {
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        // openInputStream can return null, which is turned into IOException so callers handle a
        // single error path.
        if (in == null) {
            throw new IOException("Can't read " + uri);
        }
        // The target file is created only after the source has opened.
        File file = newFile(dir, extension);
        // Closes the stream.
        SnappiiApplication.getInstance().getFileManager().writeStreamToFile(in, file);
        return file;
    }

    private void showError(String message, Exception e) {
        Log.e(TAG, message, e);
        // The log keeps the message and exception, while the user sees only the localized generic
        // error text.
        Toast.makeText(getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_LONG).show();
    }

    private void onUserFile(String path) {
        // The cast holds because only photo results call this method, and for those controls
        // createEmptyValue returns an SImageValue.
        SFileValue file = (SFileValue) createEmptyValue();
        file.setPath(path);
        // A blank path yields an empty value.
        file.setEmpty(StringUtils.isBlank(path));
        onUserValue(file);
    }

    /**
     * A value the user made (a photo, a video, a scanned code, or a removed photo): shown, and
     * reported as input.
     */
    private void onUserValue(SValue userValue) {
        // The new value takes the old value's enabled flag and, being user input, is marked
        // non-default.
        userValue.setEnabled(value.isEnabled());
        userValue.setDefault(false);
        // Stored without cloning, because every caller builds the value with this control's id.
        value = userValue;
        showImage();
        // The UserInputListener is called before the SViewListener, the same order SEditTextView
        // uses.
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
        // Keeps the held value's id in step with the view's id.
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
        // Clearing goes through setValue, so the empty value is reported to the SViewListener but
        // not as user input.
        setValue(null);
    }
}
