package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.interfaces.SViewListener;

import org.apache.commons.lang3.StringUtils;

/**
 * Button that opens a PDF (PDFRunListener runs on its click). It keeps its caption; its value
 * holds the PDF's URL (the document's path), and an icon shows whether that PDF is downloaded
 * (open) or still to be downloaded. PDFRunListener refreshes it when a download ends.
 */
public class SPDFButtonView extends SCustomButtonView {
    private SDocumentValue document;
    private SViewListener sViewListener = SViewListener.DUMMY;

    public SPDFButtonView(Context context) {
        super(context);
    }

    public static SView createView(Context context, SnappiiButton control) {
        SPDFButtonView view = new SPDFButtonView(context);
        view.setUp(control);
        view.setValue(null);
        return view;
    }

    @Override
    public SDocumentValue getValue() {
        return document;
    }

    /**
     * Takes an SDocumentValue as it is; the text of any other value is the PDF's URL.
     */
    @Override
    public void setValue(SValue value) {
        if (value instanceof SDocumentValue) {
            document = (SDocumentValue) value.clone(getControlId());
        } else {
            document = new SDocumentValue(getControlId());
            document.setEmpty(true);
            if (value != null) {
                document.setEnabled(value.isEnabled());
                if (!value.isEmpty() && StringUtils.isNotBlank(value.getTextValue())) {
                    document.setPdfUrl(value.getTextValue());
                    document.setEmpty(false);
                }
            }
        }
        setEnabled(document.isEnabled());
        refresh();
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        super.setSViewListener(listener);
        this.sViewListener = listener != null ? listener : SViewListener.DUMMY;
    }

    /**
     * Shows whether the value's PDF is in the download cache.
     */
    public void refresh() {
        String url = document != null ? document.getPath() : null;
        boolean isDownloaded = StringUtils.isNotBlank(url)
                && SnappiiApplication.getInstance().getFileManager().getFile(url, "pdf").exists();
        setCompoundDrawablesWithIntrinsicBounds(0, 0,
                isDownloaded ? android.R.drawable.ic_menu_view : android.R.drawable.stat_sys_download, 0);
    }
}
