package com.solrafen.snappii.ui.view;

/**
 * A document file (a PDF report). Uploaded as a PDF report when the form is submitted.
 */
public class SDocumentValue extends SFileValue {

    private static final long serialVersionUID = 1L;

    public SDocumentValue() {
        super();
    }

    public SDocumentValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SDocumentValue result) {
        super.copyTo(result);
    }

    @Override
    public SDocumentValue clone(String controlId) {
        SDocumentValue clone = new SDocumentValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    /**
     * The URL of the PDF document; the same as the path.
     */
    public void setPdfUrl(String pdfUrl) {
        setPath(pdfUrl);
    }

    @Override
    protected String getJsonType() {
        return "document";
    }
}
