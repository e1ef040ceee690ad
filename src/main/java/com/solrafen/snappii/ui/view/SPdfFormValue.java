package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.ui.view.PDFForms.PdfField;

import java.util.ArrayList;
import java.util.List;

/**
 * A filled PDF form: the path of the PDF template (after submit, the URL of the generated PDF)
 * and the fields written onto it.
 */
public class SPdfFormValue extends SValue {

    private static final long serialVersionUID = 1L;

    private String path;
    private ArrayList<PdfField> pdfFormFields = new ArrayList<PdfField>();

    public SPdfFormValue() {
        super();
    }

    public SPdfFormValue(String controlId) {
        super(controlId);
    }

    protected void copyTo(SPdfFormValue result) {
        super.copyTo(result);
        result.path = path;
        result.pdfFormFields = new ArrayList<PdfField>();
        for (PdfField field : pdfFormFields) {
            result.pdfFormFields.add(new PdfField(field));
        }
    }

    @Override
    public SPdfFormValue clone(String controlId) {
        SPdfFormValue clone = new SPdfFormValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The live list of fields.
     */
    public List<PdfField> getPdfFormFields() {
        return pdfFormFields;
    }

    /**
     * The PDF's path or URL is what the form sends for this control.
     */
    @Override
    public String toString() {
        return path == null ? "" : path;
    }

    @Override
    protected String getJsonType() {
        return "pdf";
    }
}
