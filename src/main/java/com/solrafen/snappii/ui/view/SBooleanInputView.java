/*
 * Renders a boolean form control as a toggle, either with yes/no labels (DEFAULT) or with yes/no
 * images drawn as its background (CHECKBOX). createView configures the font and frame, and starts
 * asynchronous Universal Image Loader requests whose bitmaps land in the icons map, keyed by URL.
 * setValue applies values from code. onCheckedChanged handles toggling: it writes the configured
 * yes or no text into the value, marks it non-empty and notifies the UserInputListener. clear and
 * reset both end in setValue, and the SViewListener hears every change it asks for.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.StylingUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SBooleanInputView extends ToggleButton implements android.widget.CompoundButton.OnCheckedChangeListener,
                                                               ImageLoadingListener, SCanBeChanged, SCanBeCleared,
                                                               SCanBeReseted, SView<SValue> {
    private static final String TAG = SBooleanInputView.class.getName();

    private String controlId;
    private SnappiiFrame frame;
    private SBooleanValue value;
    private SBooleanValue defaultValue;
    /**
     * Keyed by image URL, the same strings input.getYesImage and getNoImage return; filled from
     * image loader callbacks, which is why a concurrent map is used.
     */
    private Map<String, Bitmap> icons;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    private BooleanInput input;

    public SBooleanInputView(Context context) {
        super(context);
        icons = new ConcurrentHashMap<>();
    }

    public SBooleanInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        icons = new ConcurrentHashMap<>();
    }

    public SBooleanInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        icons = new ConcurrentHashMap<>();
    }

    /**
     * input must be set before any setValue or setEnabled, since both read its type. The frame
     * must be set before loadIcon, which sizes images from it. The checked listener is attached
     * last, so setup itself triggers no onCheckedChanged.
     */
    public static SView createView(Context context, BooleanInput control) {
        SBooleanInputView view = new SBooleanInputView(context);
        view.input = control;
        view.setControlId(control.getControlId());
        view.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()),
                         StylingUtils.getStyleByName(control.getCustomFontStyle()));
        view.setPadding(0, 0, 0, 0);
        view.setFrame(control.getFrame());
        switch (control.getType()) {
            case DEFAULT:
                view.setLabelView(control);
                break;
            case CHECKBOX:
                view.setLabelView(control);
                view.loadIcon(control.getNoImage());
                view.loadIcon(control.getYesImage());
                break;
        }
        view.setOnCheckedChangeListener(view);
        return view;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame controlFrame) {
        this.frame = controlFrame;
    }

    @Override
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        // value must be non-null. A copy bound to this control id is stored; a plain value (a
        // formula result) becomes a yes/no value with its text.
        this.value = value instanceof SBooleanValue ? (SBooleanValue) value.clone(getControlId()) : new SBooleanValue(getControlId());
        // The text is copied from the incoming value even when it was not a boolean value.
        this.value.setTextValue(value.getTextValue());
        // setChecked fires onCheckedChanged whenever the state flips. That handler overwrites the
        // text with the configured yes or no value, marks it non-empty and calls the user input
        // listener too.
        setChecked(this.value.asBoolean() && !this.value.isEmpty());
        switch (input.getType()) {
            case DEFAULT:
                setText(isChecked() ? input.getYesLabel() : input.getNoLabel());
                break;
            case CHECKBOX:
                // Until the image has loaded, the lookup gives null; onLoadingComplete redraws
                // once the bitmap arrives.
                setImageView((isChecked()) ? icons.get(input.getYesImage()) : icons.get(input.getNoImage()));
                break;
        }
        setEnabled(value.isEnabled());

        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super.setEnabled runs only on a real change, but CHECKBOX still reapplies the alpha,
        // because setImageView replaces the background drawable.
        if (enabled != isEnabled()) {
            super.setEnabled(enabled);
        }

        // apply alpha on setEnabled, when background is loaded bg has its own alpha
        if (input.getType() == BooleanInput.BooleanInputType.CHECKBOX) {
            applyBackgroundAlpha();
        }
    }

    // use for image buttons it works with background not with view or src
    private void applyBackgroundAlpha() {
        // 255 is fully opaque and 70 dims the image; both go on the current background only.
        getBackground().setAlpha(isEnabled() ? 255 : 70);
    }

    public SValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(SBooleanValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (input.getType()) {
            case DEFAULT:
                setText(isChecked ? input.getYesLabel() : input.getNoLabel());
                break;
            case CHECKBOX:
                setImageView((isChecked) ? icons.get(input.getYesImage()) : icons.get(input.getNoImage()));
                break;
        }

        // value must already exist, so setValue has to run before the first toggle.
        value.setTextValue(isChecked ? input.getYesValue() : input.getNoValue());
        value.setEmpty(false);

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
    public void setControlId(String id) {
        this.controlId = id;
    }

    @Override
    public void clear() {
        // SBooleanValue.setEmpty(true) leaves the empty flag false and writes the control's no
        // value, so this clears to an unchecked "no" rather than a blank.
        SBooleanValue empty = new SBooleanValue(getControlId());
        empty.setEmpty(true);
        setValue(empty);
    }

    @Override
    public void reset() {
        // Falls back to clear when no default is set.
        SValue defaultValue = getDefaultValue();
        if (defaultValue != null) {
            setValue(defaultValue);
        } else {
            clear();
        }
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    private void setLabelView(BooleanInput control) {
        // Missing labels become empty strings, so the toggle shows no text for that state.
        setTextOn((control.getYesLabel() != null) ? control.getYesLabel() : "");
        setTextOff((control.getNoLabel() != null) ? control.getNoLabel() : "");
    }

    private void setImageView(Bitmap icon) {
        // The bitmap becomes the background, so the alpha is reapplied and the view redrawn.
        Drawable d = new BitmapDrawable(getResources(), icon);
        //noinspection deprecation
        setBackgroundDrawable(d);
        applyBackgroundAlpha();
        invalidate();
        refreshDrawableState();
    }

    /**
     * Picks the image from the stored value; no value, or an empty or false one, shows the no
     * image.
     */
    private void updateView() {
        if (value == null) {
            setImageView(icons.get(input.getNoImage()));
        } else if (value.asBoolean() && !value.isEmpty()) {
            setImageView(icons.get(input.getYesImage()));
        } else {
            setImageView(icons.get(input.getNoImage()));
        }
    }

    // loads the icon asynchronously; the result arrives in onLoadingComplete
    public void loadIcon(String url) {
        // The frame's float size is truncated to whole pixels and used as the target size;
        // NonViewAware keeps the loader from binding to a view, so the bitmap reaches only the
        // callbacks below.
        ImageSize imageSize = new ImageSize((int) getFrame().getWidth(), (int) getFrame().getHeight());
        ImageAware imageAware = new NonViewAware(imageSize, ViewScaleType.FIT_INSIDE);
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(url, imageAware, this);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if ((failReason != null) && (failReason.getCause() != null)) {
            Log.e(TAG, failReason.getCause().getMessage(), failReason.getCause());
        } else {
            Log.e(TAG, "load image failed: " + imageUri);
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Stored under the requested URL so the yes/no lookups find it, then the current value is
        // drawn with it.
        icons.put(imageUri, loadedImage);
        updateView();
        applyBackgroundAlpha();
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        Log.e(TAG, "Loading of image " + imageUri + " cancelled " + getControlId());
    }

}
