package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base for two-state inputs. The background is a StateListDrawable whose checked and unchecked
 * images load asynchronously. A disabled control is drawn at alpha 70 of 255.
 */
public abstract class TwoStateInputView<V extends STwoStateValue> extends CompoundButton implements CompoundButton.OnCheckedChangeListener, ImageLoadingListener, SCanBeChanged,
        SView<V> {

    private static final String TAG = TwoStateInputView.class.getSimpleName();

    protected String controlId;
    Pair<String, String> inputImageUri;
    private SnappiiFrame frame;
    protected UserInputListener userInputListener;
    protected SViewListener sViewListener = SViewListener.DUMMY;

    private Map<String, Bitmap> icons = new ConcurrentHashMap<String, Bitmap>();
    StateListDrawable stateListDrawable = null;

    /**
     * Creates the control with no styles, enabling touch events and setting no additional padding.
     *
     * @param context Context provided to the control.
     */
    public TwoStateInputView(Context context) {
        this(context, null);
    }

    /**
     * Creates the control with an attribute set, enabling touch events and setting no additional padding.
     *
     * @param context Context provided to the control.
     * @param attributeSet Attribute set for additional styling.
     */
    public TwoStateInputView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Creates the control with an attribute set and default style attributes, enabling touch events and setting no additional padding.
     *
     * @param context Context provided to the control.
     * @param attributeSet Attribute set for additional styling.
     * @param defaultStyleAttributes Default style attributes.
     */
    public TwoStateInputView(Context context, AttributeSet attributeSet, int defaultStyleAttributes) {
        super(context, attributeSet, defaultStyleAttributes);
        init(context);
    }

    /**
     * Enables touch events, sets padding to 0 and registers this control as its own checked change listener.
     */
    private void init(Context context) {
        setClickable(true);
        setPadding(0, 0, 0, 0);

        // Listening to itself lets every checked change, including ones set from code, reach the
        // user input listener.
        setOnCheckedChangeListener(this);
    }

    /**
     * Accessor for getting the frame for the control
     *
     * @return SnappiiFrame instance for this control
     */
    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    /**
     * Set the frame for the control
     *
     * @param frame SnappiiFrame instance for this control
     */
    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    /**
     * Updates the enabled state of the control from the value passed to it.
     *
     * @param value Value to be set on the control
     */
    @Override
    public void setValue(V value) {
        // A null value leaves the enabled state as it is.
        if (value != null) {
            setEnabled(value.isEnabled());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // applyBackgroundAlpha dereferences getBackground(), so a background must exist whenever
        // the enabled state changes.
        applyBackgroundAlpha();
    }

    /**
     * Accessor for getting the control Id
     *
     * @return String for the control Id.
     */
    @Override
    public String getControlId() {
        return controlId;
    }

    /**
     * Sets the control Id in the object.
     *
     * @param controlId The control Id to be set to the object.
     */
    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    public void load(String yesImageUri, String noImageUri) {
        // The URIs are kept so that onLoadingComplete can map each loaded image to its state.
        inputImageUri = Pair.create(yesImageUri, noImageUri);
        // Each call starts a new drawable, so images from an earlier load are not carried over.
        stateListDrawable = new StateListDrawable();
        stateListDrawable.setAlpha(isEnabled() ? 255 : 70);
        ViewUtils.setBackgroundDrawable(this, stateListDrawable);
        // Both loads are asynchronous. States are added in whatever order the loads complete.
        loadIcon(yesImageUri);
        loadIcon(noImageUri);
    }

    public void loadIcon(String imageUri) {
        // The frame must be set before loading. Its size is truncated to int for decoding, e.g.
        // 48.7 becomes 48.
        ImageSize size = new ImageSize((int) getFrame().getWidth(), (int) getFrame().getHeight());
        // NonViewAware keeps the loader from binding to this view, so images arrive only through
        // the listener callbacks below.
        ImageAware imageAware = new NonViewAware(size, ViewScaleType.FIT_INSIDE);
        ImageLoader.getInstance().displayImage(imageUri, imageAware, this);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        Throwable cause = failReason.getCause();
        // A failed load leaves its state without an image. The cause's message is logged when one
        // exists.
        Log.e(TAG, cause != null ? cause.getMessage() : "Loading of image " + imageUri + " failed", cause);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        icons.put(imageUri, loadedImage);
        Drawable drawImage = new BitmapDrawable(getContext().getResources(), loadedImage);

        int[] stateSet;
        // Callbacks for URIs matching neither state, such as ones from an earlier load, are
        // ignored. If both URIs are equal, only the checked state ever receives an image.
        if (inputImageUri.first.equals(imageUri)) {
            stateSet = new int[] { android.R.attr.state_checked };
        } else if (inputImageUri.second.equals(imageUri)) {
            // A negated attribute matches any state that is not checked.
            stateSet = new int[] { -android.R.attr.state_checked };
        } else {
            return;
        }
        stateListDrawable.addState(stateSet, drawImage);
        // Reapplied so the newly added image follows the current enabled state.
        applyBackgroundAlpha();
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        Log.e(TAG, "Loading of image " + imageUri + " cancelled " + getControlId());
    }

    private void updateView() {
        invalidate();
        refreshDrawableState();
    }

    private void applyBackgroundAlpha() {
        // 70 of 255 gives about 27% opacity for disabled controls.
        getBackground().setAlpha(isEnabled() ? 255 : 70);
    }

}
