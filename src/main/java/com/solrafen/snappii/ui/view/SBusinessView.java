package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the business of a search result (an SBusinessValue): name, description, addresses and
 * phone, with the phone, addresses and web links tappable.
 */
public class SBusinessView extends TextView implements SView<SValue> {

    private String controlId;
    private SnappiiFrame frame;
    private SValue value;
    private SViewListener sViewListener = SViewListener.DUMMY;
    private Business detailsRequestedFor;

    public SBusinessView(Context context) {
        super(context);
    }

    public static SView createView(Context context, SnappiiButton control) {
        SBusinessView view = new SBusinessView(context);
        view.controlId = control.getControlId();
        view.frame = control.getFrame();
        if (control.getFontSize() > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, control.getFontSize());
        }
        view.setAutoLinkMask(Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES);
        return view;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        Business business = value instanceof SBusinessValue ? ((SBusinessValue) value).getBusiness() : null;
        List<String> lines = new ArrayList<String>();
        if (business != null && business != detailsRequestedFor && StringUtils.isNotBlank(business.getGoogleReference())
                && StringUtils.isBlank(business.getPhone())) {
            // A place found through Google comes without its phone and site: they are fetched once, then shown.
            detailsRequestedFor = business;
            SnappiiApplication.getRequestor().getBusinessDetailsFromGoogle(business, new BaseAsyncHandler<Business>() {
                @Override
                public void onSuccess(Business result) {
                    setValue(SBusinessView.this.value);
                }
            });
        }
        if (business != null) {
            lines.add(business.getName());
            lines.add(business.getDescription());
            if (business.getAddresses() != null) {
                for (Address address : business.getAddresses()) {
                    lines.add(address.toString());
                }
            }
            lines.add(business.getPhone());
            lines.add(business.getUrl());
        } else if (value != null) {
            lines.add(value.getTextValue());
        }
        List<String> shown = new ArrayList<String>();
        for (String line : lines) {
            if (StringUtils.isNotBlank(line)) {
                shown.add(line);
            }
        }
        setText(StringUtils.join(shown, "\n"));
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public SValue getValue() {
        return value;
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
