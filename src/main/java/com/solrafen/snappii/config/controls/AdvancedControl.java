package com.solrafen.snappii.config.controls;

import com.google.common.base.Optional;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the list controls: a list of the items of a data source, each row laid out with the cell
 * controls, filtered by the server search options (whose variables take values from the form) and sorted
 * by the sort options. Tapping a row opens the detail form. The list can be shared as a PDF report by
 * e-mail.
 */
public abstract class AdvancedControl extends SnappiiButton implements ServerFilteredControl {

    private int dataSourceId;
    private List<SnappiiButton> cellControls = new ArrayList<SnappiiButton>();
    private int cellViewWidth;
    private int cellViewHeight;
    private UniversalFormControl listDetail;
    private ParsingUtils.ServerSearchConditions serverSearchOptions = new ParsingUtils.ServerSearchConditions();
    private List<SortOption> sortOptions = new ArrayList<SortOption>();
    private final List<DataField> searchFields = new ArrayList<DataField>();
    private boolean allowEdit;
    private boolean allowDelete;
    private String emailAddress = "";
    private int emailFormat;
    private Optional<Integer> emailFormatForSharingFromApp = Optional.absent();
    private boolean includeUserInfoToShare;
    private String pdfReportTemplateId = "";
    private String sharingBinding = "";
    private String subject = "";
    private String message = "";

    public AdvancedControl(SnappiiButton base) {
        super(base);
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public List<SnappiiButton> getCellControls() {
        return cellControls;
    }

    public void setCellControls(List<SnappiiButton> cellControls) {
        this.cellControls = cellControls;
    }

    /**
     * Row width in pixels; 0 or less fills the list's width.
     */
    public int getCellViewWidth() {
        return cellViewWidth;
    }

    public void setCellViewWidth(int cellViewWidth) {
        this.cellViewWidth = cellViewWidth;
    }

    /**
     * Row height in pixels; 0 or less gives the default row height.
     */
    public int getCellViewHeight() {
        return cellViewHeight;
    }

    public void setCellViewHeight(int cellViewHeight) {
        this.cellViewHeight = cellViewHeight;
    }

    /**
     * The form showing a tapped row, or null.
     */
    public UniversalFormControl getListDetail() {
        return listDetail;
    }

    public void setListDetail(UniversalFormControl listDetail) {
        this.listDetail = listDetail;
    }

    public ParsingUtils.ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    public void setServerSearchOptions(ParsingUtils.ServerSearchConditions serverSearchOptions) {
        this.serverSearchOptions = serverSearchOptions;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(List<SortOption> sortOptions) {
        this.sortOptions = sortOptions;
    }

    /**
     * The fields the list's advanced search offers; with none the list has no search.
     */
    public List<DataField> getSearchFields() {
        return searchFields;
    }

    /**
     * Whether the user may edit the list's items.
     */
    public boolean isAllowEdit() {
        return allowEdit;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    /**
     * Whether the user may delete the list's items.
     */
    public boolean isAllowDelete() {
        return allowDelete;
    }

    public void setAllowDelete(boolean allowDelete) {
        this.allowDelete = allowDelete;
    }

    /**
     * Address the PDF report is sent to; it may hold user tags.
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Report format number; 0 means none is configured for the list.
     */
    public int getEmailFormat() {
        return emailFormat;
    }

    public void setEmailFormat(int emailFormat) {
        this.emailFormat = emailFormat;
    }

    /**
     * Report format used when the list is shared from the app and the list has none of its own.
     */
    public Optional<Integer> getEmailFormatForSharingFromApp() {
        return emailFormatForSharingFromApp;
    }

    public void setEmailFormatForSharingFromApp(Optional<Integer> emailFormatForSharingFromApp) {
        this.emailFormatForSharingFromApp = emailFormatForSharingFromApp;
    }

    public boolean getIncludeUserInfoToShare() {
        return includeUserInfoToShare;
    }

    public void setIncludeUserInfoToShare(boolean includeUserInfoToShare) {
        this.includeUserInfoToShare = includeUserInfoToShare;
    }

    public boolean hasPdfReportTemplate() {
        return pdfReportTemplateId != null && !pdfReportTemplateId.isEmpty();
    }

    public String getPdfReportTemplateId() {
        return pdfReportTemplateId;
    }

    public void setPdfReportTemplateId(String pdfReportTemplateId) {
        this.pdfReportTemplateId = pdfReportTemplateId;
    }

    /**
     * JSON text of the report's field bindings, or "".
     */
    public String getSharingBinding() {
        return sharingBinding;
    }

    public void setSharingBinding(String sharingBinding) {
        this.sharingBinding = sharingBinding;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public List<String> getFilterVariables() {
        return serverSearchOptions.getVariables();
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values) {
        serverSearchOptions.searchFilterValues = values;
    }

    @Override
    public HashMap<String, SValue> getFilterValues() {
        return serverSearchOptions.searchFilterValues;
    }

    @Override
    public void clearFilterValues() {
        if (serverSearchOptions.searchFilterValues != null) {
            serverSearchOptions.searchFilterValues.clear();
        }
    }

    @Override
    public boolean isFilterReady() {
        return serverSearchOptions.isFilterReady();
    }
}
