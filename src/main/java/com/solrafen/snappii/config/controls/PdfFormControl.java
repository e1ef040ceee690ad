/*
 * Models a form control that shows a PDF template. Its constructor parses the template, URL field,
 * upload and help settings, and data-submit mappings from the control JSON. Static helpers locate
 * a PDF form control for a generic control: the control itself, its single child, or a full-screen
 * PDF on the first page of a universal form. The action list inherited from the parent form is
 * filtered to drop email actions.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.HelpMessageMode;
import com.solrafen.snappii.ui.view.FormAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PdfFormControl extends UniversalFormControl {

    private String pdfFormTemplate;
    private String pdfUrlFieldId;
    private boolean importFormAnotherApp = false;
    private HelpMessageMode helpMessageMode;
    private String helpMessageUrl;
    private boolean showDefaultControlAction = true;
    /**
     * Stays null unless the JSON has "dataSourceSubmitMapping"; callers must handle a null map.
     */
    private Map<String,PdfFormDataMapping> pdfFormDataMappings = null;
    private boolean isControlForEdit = false;

    public PdfFormControl() {
        super();
    }

    public PdfFormControl(final SnappiiButton base, final JsonObject ctrlObj) {
        super(base);
        parse(ctrlObj);
    }

    private void parse(final JsonObject ctrlObj) {
        if (ctrlObj.has("pdfFormTemplate")) {
            setPdfFormTemplate(ctrlObj.get("pdfFormTemplate").getAsString());
        }
        if (ctrlObj.has("pdfUrlFieldId")) {
            // Angle brackets are stripped, so "<photoUrl>" is stored as "photoUrl".
            final String pdfUrlFieldId = ctrlObj.get("pdfUrlFieldId").getAsString().replace("<", "").replace(">", "");
            setPdfUrlFieldId(pdfUrlFieldId);
        }
        if (ctrlObj.has("allowToUploadOwnPdf")){
            setImportFormAnotherApp(ctrlObj.get("allowToUploadOwnPdf").getAsInt() == 1);
        }
        // When "helpMode" is present, "helpMessageUrl" must be present too, or json.get returns
        // null and getAsString fails.
        if (ctrlObj.has("helpMode")) {
            setHelpMessageMode(HelpMessageMode.fromInt(ctrlObj.get("helpMode").getAsInt()));
            setHelpMessageUrl(ctrlObj.get("helpMessageUrl").getAsString());
        }
        if (ctrlObj.has("dataSourceSubmitMapping")) {
            this.pdfFormDataMappings = new HashMap<>();
            final JsonArray dataMappingJson = ctrlObj.getAsJsonArray("dataSourceSubmitMapping");
            // Mappings are keyed by input field id, so a later mapping with the same id replaces
            // an earlier one, and mappings whose dontUse() is true are left out.
            for (int i = 0; i<dataMappingJson.size(); i++) {
                final PdfFormDataMapping mapping = PdfFormDataMapping.fromJson(dataMappingJson.get(i).getAsJsonObject());
                if (!mapping.dontUse()) {
                    pdfFormDataMappings.put(mapping.getInputFieldId(), mapping);
                }
            }
        }
    }

    public String getPdfFormTemplate() {
        return pdfFormTemplate;
    }

    public void setPdfFormTemplate(String pdfFormTemplate) {
        this.pdfFormTemplate = pdfFormTemplate;
    }

    public String getPdfUrlFieldId() {
        return pdfUrlFieldId;
    }

    public void setPdfUrlFieldId(String pdfUrlFieldId) {
        this.pdfUrlFieldId = pdfUrlFieldId;
    }

    /**
     * The null check here is needed because getPdfControl calls methods on its argument without
     * one.
     */
    public static boolean isPdfFormControl(SnappiiButton control) {
        return control != null && getPdfControl(control) != null;
    }

    @Override
    public List<FormAction> getActions() {
        // The parent's list is copied first so removing entries through the iterator leaves the
        // parent's list untouched.
        final List<FormAction> result = new ArrayList<>(super.getActions());
        final Iterator<FormAction> it = result.iterator();
        while (it.hasNext()) {
            final FormAction action = it.next();
            if (action.getActionType().equals("email")) {
                it.remove();
            }
        }
        return result;
    }

    /**
     * Cases are tried in order. An exact PdfFormControl wins. Next comes a control whose only
     * child is one. Last comes a universal form, searched for a full-screen PDF control. Any other
     * control yields null.
     */
    public static PdfFormControl getPdfControl(SnappiiButton control) {
        PdfFormControl resultControl = null;
        if (control instanceof PdfFormControl) {
            resultControl = (PdfFormControl) control;
        } else if((control.getControls() != null) && (control.getControls().size() == 1) && (control.getControls().get(0) instanceof PdfFormControl)) {
            resultControl = (PdfFormControl)control.getControls().get(0);
        } else if (control instanceof UniversalFormControl) {

            resultControl = getFullscreenPdfForm((UniversalFormControl) control);

        }
        return resultControl;
    }

    /**
     * Only the first page is searched, and the first PDF control there with FULLSCREEN_VIEW is
     * returned. No pages, or no such control, gives null.
     */
    private static PdfFormControl getFullscreenPdfForm(final UniversalFormControl control) {
        if (!control.getPages().isEmpty()) {
            PdfFormControl fullscreenControl = null;
            final List<SnappiiButton> firstPage = control.getPages().get(0);
            for (final SnappiiButton button : firstPage) {
                if (button instanceof PdfFormControl && ((PdfFormControl) button).getFrameType() == UniversalFormControl.FrameType.FULLSCREEN_VIEW) {
                    fullscreenControl = (PdfFormControl) button;
                    break;
                }
            }
            return fullscreenControl;
        } else {
            return null;
        }
    }

    @Override
    public boolean isAllowUserChooseFormat() {
        return false;
    }

    public boolean isControlForEdit() {
        return isControlForEdit;
    }

    public void setControlForEdit(boolean isControlForEdit) {
        this.isControlForEdit = isControlForEdit;
    }

    public boolean isImportFormAnotherApp() {
        return importFormAnotherApp;
    }

    public void setImportFormAnotherApp(boolean showImportFormButton) {
        this.importFormAnotherApp = showImportFormButton;
    }

    public HelpMessageMode getHelpMessageMode() {
        return helpMessageMode;
    }

    public void setHelpMessageMode(HelpMessageMode helpMessageMode) {
        this.helpMessageMode = helpMessageMode;
    }

    public String getHelpMessageUrl() {
        return helpMessageUrl;
    }

    public void setHelpMessageUrl(String helpMessageUrl) {
        this.helpMessageUrl = helpMessageUrl;
    }

    public boolean isShowDefaultControlAction() {
        return showDefaultControlAction;
    }

    public void setShowDefaultControlAction(boolean showDefaultControlAction) {
        this.showDefaultControlAction = showDefaultControlAction;
    }

    public Map<String, PdfFormDataMapping> getPdfFormDataMappings() {
        return pdfFormDataMappings;
    }

    public void matchDataSourceTypes(Config config) {
    }
}
