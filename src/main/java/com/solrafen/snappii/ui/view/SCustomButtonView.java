package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ControlTheme;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * View of a button control (and of a "label" or a calculated field, which are not clickable): its caption,
 * or the text of its value, in the control's font and colour theme, over the control's image when
 * it has one. A click goes to the SButtonListener.
 */
public class SCustomButtonView extends Button implements SView<SValue>, View.OnClickListener {

    private static final String TAG = SCustomButtonView.class.getSimpleName();
    public static final String LABEL_TYPE = "label";

    private String controlId;
    private SnappiiFrame frame;
    private SValue value;
    private String caption = "";
    private SButtonListener listener;
    private SViewListener sViewListener = SViewListener.DUMMY;

    public SCustomButtonView(Context context) {
        super(context);
        super.setOnClickListener(this);
    }

    public SCustomButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(this);
    }

    public SCustomButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnClickListener(this);
    }

    public static SView createView(Context context, SnappiiButton control) {
        // A label or a calculated field is styled as plain text, not as a button.
        SCustomButtonView view = isText(control) ? new SCustomButtonView(context, null, android.R.attr.textViewStyle)
                : new SCustomButtonView(context);
        view.setUp(control);
        return view;
    }

    private static boolean isText(SnappiiButton control) {
        return LABEL_TYPE.equals(control.getControlType()) || control instanceof CalculatedField;
    }

    /**
     * Takes the control's id, frame, caption, font, colour theme and image; a "label" control and
     * a calculated field (which shows its result) are not clickable, have no button background
     * and, without a colour theme of their own, the config's foreground colour.
     */
    protected void setUp(SnappiiButton control) {
        setControlId(control.getControlId());
        setFrame(control.getFrame());
        caption = control.getTitle() != null ? control.getTitle() : "";
        setText(caption);
        setGravity(Gravity.CENTER);
        setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()),
                StylingUtils.getStyleByName(control.getCustomFontStyle()));
        if (control.getFontSize() > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, control.getFontSize());
        }
        if (control.getColorTheme() == null && isText(control)) {
            setTextColor(SnappiiApplication.getConfig().getForegroundColor().toColor());
        } else {
            applyTheme(control.getColorTheme() != null ? control.getColorTheme()
                    : SnappiiApplication.getConfig().getButtonTheme());
        }
        if (isText(control)) {
            setClickable(false);
            setFocusable(false);
            ViewUtils.setBackgroundDrawable(this, new ColorDrawable(Color.TRANSPARENT));
        }
        if (StringUtils.isNotBlank(control.getImage())) {
            loadImage(control.getImage());
        }
    }

    private void applyTheme(ControlTheme theme) {
        if (theme == null) {
            return;
        }
        if (theme.getTextColor() != null) {
            setTextColor(theme.getTextColor().toColor());
        }
        if (theme.getTranslucent()) {
            ViewUtils.setBackgroundDrawable(this, new ColorDrawable(Color.TRANSPARENT));
        } else if (theme.getBackgroundColor() != null) {
            ViewUtils.setBackgroundDrawable(this, new ColorDrawable(theme.getBackgroundColor().toColor()));
        }
    }

    /**
     * Loads the control's image asynchronously at the frame's size and shows it as the background.
     */
    private void loadImage(String url) {
        ImageSize size = new ImageSize(Math.max(1, (int) frame.getWidth()), Math.max(1, (int) frame.getHeight()));
        ImageLoader.getInstance().displayImage(url, new NonViewAware(size, ViewScaleType.FIT_INSIDE),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ViewUtils.setBackgroundDrawable(SCustomButtonView.this,
                                new BitmapDrawable(getResources(), loadedImage));
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Log.e(TAG, "Can't load image " + imageUri + " of " + controlId);
                    }
                });
    }

    public void setListener(SButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onSButtonClick(this);
        }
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
     * A value with text (a list cell's field, a formula result) replaces the caption; an empty one
     * shows the caption again.
     */
    @Override
    public void setValue(SValue value) {
        this.value = value;
        if (value != null) {
            setText(StringUtils.isNotEmpty(value.getTextValue()) && !value.isEmpty() ? value.getTextValue() : caption);
            setEnabled(value.isEnabled());
        } else {
            setText(caption);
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
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }
}
