/*
 * Shows a web page for an SValue inside the app. createView takes the control's id and frame and
 * installs a plain WebViewClient. setValue stores the value, loads its URL if there is one, and
 * then notifies the listener if it wants changes. The listener starts as SViewListener.DUMMY and
 * is never null, so setValue calls it without checking.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows the page of a web search result (an SWebViewValue's URL, or the URL in another value's
 * text); links open inside the view.
 */
public class SWebView extends WebView implements SView<SValue> {

    private String controlId;
    private SnappiiFrame frame;
    private SValue value;
    private SViewListener sViewListener = SViewListener.DUMMY;

    public SWebView(Context context) {
        super(context);
    }

    public static SView createView(Context context, SnappiiButton control) {
        SWebView view = new SWebView(context);
        view.controlId = control.getControlId();
        view.frame = control.getFrame();
        // With a WebViewClient set, clicked links load in this view instead of being handed to
        // another app.
        view.setWebViewClient(new WebViewClient());
        return view;
    }

    @Override
    public void setValue(SValue value) {
        this.value = value;
        // An SWebViewValue gives its URL, any other value's text is taken as the URL, and a null
        // value gives no URL.
        String url = value instanceof SWebViewValue ? ((SWebViewValue) value).getUrl()
                : value != null ? value.getTextValue() : null;
        // A blank or null URL loads nothing and the previous page stays, yet the new value is
        // still stored and reported.
        if (StringUtils.isNotBlank(url)) {
            loadUrl(url);
        }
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
        // Null falls back to DUMMY so setValue can call the listener unconditionally.
        this.sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }
}
