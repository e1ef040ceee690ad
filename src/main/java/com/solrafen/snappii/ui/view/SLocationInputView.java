/*
 * Edits a map point as a form control: a FrameLayout stacks a cropped map picture under a
 * translucent label showing the address or the coordinates. The point lives in an SLocationValue.
 * setValue replaces it with a copy or a conversion, and the picker result updates it in place.
 * showValue redraws both children from that value and the address. A click starts
 * LocationInputActivity through ResultRequestFragment, and onLocationPicked stores the answer,
 * then tells the UserInputListener and the SViewListener.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.activities.LocationInputActivity;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

/**
 * Location input: the map picture of the chosen point with its address (or coordinates) under it. A
 * tap opens the map picker (LocationInputActivity) at the current point; the picked point, its
 * address and the map snapshot come back as the new value.
 */
public class SLocationInputView extends FrameLayout implements SView<SValue>, SCanBeChanged, SCanBeCleared, View.OnClickListener {
    private static final String TAG = SLocationInputView.class.getSimpleName();

    private String controlId;
    private SnappiiFrame frame;
    /**
     * Never null: init creates an empty value, and every branch of setValue assigns one.
     */
    private SLocationValue value;
    /**
     * Set only from the picker result. setValue resets it, so a new value shows its coordinates
     * rather than an old address.
     */
    private String address;
    private ImageView mapImage;
    private TextView label;
    /**
     * DUMMY stands in for no listener, so calls need no null check; setSViewListener maps null to
     * it.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;

    public SLocationInputView(Context context) {
        super(context);
        init();
    }

    public SLocationInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Children are added before showValue runs, since it writes to both. The empty value is made
     * while controlId is still null, and setControlId later copies the id into it.
     */
    private void init() {
        setBackgroundResource(android.R.drawable.edit_text);
        mapImage = new ImageView(getContext());
        mapImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mapImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(Color.argb(160, 255, 255, 255));
        label.setTextColor(Color.BLACK);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setOnClickListener(this);
        value = createEmptyValue();
        showValue();
    }

    public static SView createView(Context context, LocationInput control) {
        SLocationInputView view = new SLocationInputView(context);
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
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

    @Override
    public SLocationValue getValue() {
        return value;
    }

    /**
     * Takes an SLocationValue as it is; the text of any other value is read as "latitude,longitude".
     */
    @Override
    public void setValue(SValue newValue) {
        address = null;
        if (newValue instanceof SLocationValue) {
            // Cloned under this control's id, so later in-place changes from the picker do not
            // touch the caller's object.
            value = (SLocationValue) newValue.clone(getControlId());
        } else {
            value = createEmptyValue();
            if (newValue != null) {
                value.setEnabled(newValue.isEnabled());
                if (!newValue.isEmpty() && StringUtils.isNotBlank(newValue.getTextValue())) {
                    // SLocationValue.setTextValue parses the text. "52.5, 13.4" sets latitude 52.5
                    // and longitude 13.4, while "Berlin" stays as text with coordinates 0 and 0,
                    // which hasLocation treats as no point.
                    value.setTextValue(newValue.getTextValue());
                    value.setEmpty(false);
                }
            }
        }
        showValue();
        setEnabled(value.isEnabled());
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    /**
     * Coordinates of exactly 0 and 0 count as no point, so such a value shows the placeholder and
     * is not sent to the picker.
     */
    private boolean hasLocation() {
        return !value.isEmpty() && (value.getLatitude() != 0 || value.getLongitude() != 0);
    }

    private void showValue() {
        if (!hasLocation()) {
            // Cancelling a pending load keeps an image of an earlier point from replacing the
            // placeholder when it arrives.
            ImageLoader.getInstance().cancelDisplayTask(mapImage);
            mapImage.setImageResource(android.R.drawable.ic_menu_mylocation);
            label.setText(Utils.getLocalString("chooseLocationMessage", "Choose location"));
            return;
        }
        // The snapshot path from the picker wins; without it, LocationUtils is asked for a map
        // image URL of the point.
        String path = StringUtils.isNotBlank(value.getPath()) ? value.getPath() : LocationUtils.getMapImageUrl(value);
        if (StringUtils.isNotBlank(path)) {
            ImageLoader.getInstance().displayImage(path, mapImage, DrawableManager.getDisplayOptions(true));
        }
        // Locale.US fixes the decimal point: 52.5 and 13.4 show as "52.500000, 13.400000".
        label.setText(StringUtils.isNotBlank(address) ? address
                : String.format(Locale.US, "%.6f, %.6f", value.getLatitude(), value.getLongitude()));
    }

    private SLocationValue createEmptyValue() {
        SLocationValue empty = new SLocationValue(getControlId());
        empty.setEmpty(true);
        return empty;
    }

    @Override
    public void onClick(View v) {
        if (!isEnabled()) {
            return;
        }
        Intent intent = new Intent(getContext(), LocationInputActivity.class);
        if (hasLocation()) {
            intent.putExtra("latitude", value.getLatitude());
            intent.putExtra("longitude", value.getLongitude());
        }
        try {
            ResultRequestFragment.startForResult(getContext(), intent, new ResultRequestFragment.ResultListener() {
                @Override
                public void onResult(int resultCode, Intent data) {
                    // A cancelled pick or a missing intent leaves the value as it was.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        onLocationPicked(data);
                    }
                }
            });
        } catch (RuntimeException e) {
            // A failure to start the picker is logged and shown as a toast instead of propagating
            // out of the click.
            Log.e(TAG, "Can't open the location picker", e);
            Toast.makeText(getContext(), Utils.getLocalString("mapIsUnavailable", "map is unavailable"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The picker's result: latitude, longitude, "adress" (sic) and "file", the URI of the map
     * snapshot.
     */
    private void onLocationPicked(Intent data) {
        // Missing extras default to 0, which hasLocation reads as no point. setLocation also
        // rewrites the text to "latitude,longitude".
        value.setLocation(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
        // A null file clears an earlier snapshot path, so showValue falls back to the built map
        // URL.
        value.setPath(data.getStringExtra("file"));
        // The value is changed in place, not copied, so an object obtained earlier from getValue
        // sees the new point.
        value.setEmpty(false);
        value.setDefault(false);
        address = data.getStringExtra("adress");
        showValue();
        // Only a pick made by the user reports user input; setValue notifies just the
        // SViewListener.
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
        setValue(null);
    }
}
