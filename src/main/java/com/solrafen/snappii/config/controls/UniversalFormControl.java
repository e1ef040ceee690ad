/*
 * Holds the configuration of a form control: its pages of child buttons, submit and reset options,
 * report-sharing choices and the actions run on submit. Filtering uses two optional sources, the
 * update-action server filter and the auto-fill settings' filter options, and the
 * ServerFilteredControl methods apply, merge, list and clear values across both. Because either
 * source may be null, each filter method checks both before using it. Setting the auto-fill
 * settings after setFilterValues leaves them without those values, so the order of calls matters.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.ui.view.FormAction;
import com.solrafen.snappii.ui.view.SValue;
import com.solrafen.snappii.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UniversalFormControl extends SnappiiButton implements ServerFilteredControl {

    public enum FrameType { BUTTON_VIEW, FRAMED_VIEW, FULLSCREEN_VIEW}

    public enum FormReportSharingMode {
        /**
         * Each constant carries the exact string used in configuration, which fromValue matches.
         */
        ALWAYS("always"), SAVE("save"), BY_USER_CHOICE("byUserChoice"), BY_INPUT_CHOICE("byInputChoice"), SAVE_OPTIONAL_VIEW("saveOptionalView"), NONE("none");

        private final String value;

        FormReportSharingMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches by exact, case-sensitive equality and falls back to NONE, so "byUserChoice"
         * gives BY_USER_CHOICE while "ByUserChoice", null or an unknown string all give NONE.
         */
        public static FormReportSharingMode fromValue(String text) {
            for (FormReportSharingMode reportSharingMode : FormReportSharingMode.values()) {
                if (reportSharingMode.getValue().equals(text)) {
                    return reportSharingMode;
                }
            }
            return NONE;
        }
    }

    public enum ActionAfterSubmit {
        /**
         * The stored strings differ in case ("Close" against "none"), so a lookup must use them
         * exactly as written here.
         */
        CLOSE("Close"), RESET("Reset"), CLEAR("Clear"), NONE("none");

        private final String value;

        ActionAfterSubmit(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Same lookup as FormReportSharingMode.fromValue: "Reset" gives RESET, but "reset" or null
         * gives NONE.
         */
        public static ActionAfterSubmit fromValue(String text) {
            for (ActionAfterSubmit actionAfterSubmit : ActionAfterSubmit.values()) {
                if (actionAfterSubmit.getValue().equals(text)) {
                    return actionAfterSubmit;
                }
            }
            return NONE;
        }
    }

    private String formId = "";
    private FrameType frameType = FrameType.BUTTON_VIEW;

    /**
     * Starts non-null, but setServerSearchCondition can replace it with null, which is why the
     * filter methods below check it before use.
     */
    private ParsingUtils.ServerSearchConditions updateActionServerFilter = new ParsingUtils.ServerSearchConditions();
    private ParsingUtils.ServerSortConditions updateActionServerSort = new ParsingUtils.ServerSortConditions();

    private boolean enableFormReportSharing = false;


    private boolean isCalculator; // Specifies if this control is being used as a calculator.
    private boolean isPercent; // Specifies if this control is being used as multiselection list in mode percent.

    private FormReportSharingMode formReportSharingMode = FormReportSharingMode.NONE;

    private String reportDialogText = "";
    private String booleanInputForChoiceId = "";
    private boolean allowUserChooseFormat = false;

	/**
	 * Field value which can be used as parent key value. 
	 */
	private String parentKey;
    
    
    /**
     * Stays null until setPages is called; the default constructor does not create it.
     */
    private List<List<SnappiiButton>> pages;
    
    private List<String> pageTitles;
        
    private List<FormAction> actions = new ArrayList<FormAction>();
    
    private AutoFillSettings autoFillSettings;
        
    private boolean reload;
    
    private boolean showMessages;

    private boolean useInvisibleFormMode;
    
    private boolean isSubmitButtonOnEachPage;

    private boolean showSubmitButton;
    private boolean showClearButton;
    private boolean showResetButton;

    private String successfulSubmitMessage ="";
    private String submitStartedMessage = "";
    private String submitButtonLabel = "";
            
    /**
     * Has no initializer, so the getter returns null rather than NONE until a value is set.
     */
    private ActionAfterSubmit actionAfterSubmit;
       
    public boolean isReload() {
    	return reload;
    }

    public void setReload(boolean reload) {
 	   this.reload = reload;
    }
   
    public UniversalFormControl() {
    	super();
    }
    
    /**
     * Unlike the no-argument constructor, which leaves the flag false, this one turns on the
     * submit button on each page.
     */
    public UniversalFormControl(SnappiiButton button) {
        super(button);
        isSubmitButtonOnEachPage = true;
    }
    
    /**
     * Set form Id.
     * @param formId  The form id
     */
    public void setFormId(String formId) {
        this.formId = formId;
    }
    
    /**
     * Get form Id.
     * @return form id  The form id
     */
    public String getFormId() {
        return formId;
    }    
    
    
    /**
     * Get pages. 
     * @return List of pages
     */
    @Override
    public List<List<SnappiiButton>> getPages() {
        return pages;
    }

    public void setPages(List<List<SnappiiButton>> pages) {
        this.pages = pages;
    }
    
    /**
     * Returns actions associated with this form
     * @return The FormAction list
     */
    public List<FormAction> getActions() {
		return actions;
	}
    
    /**
     * Scans in list order and returns the first action whose type is "submitByDatasource", or null
     * if none matches. Calling equals on the literal means an action with a null type is skipped
     * rather than failing.
     */
    public FormAction getDataSourceAction() {
        FormAction result = null;
        for (FormAction action: actions) {
            if ("submitByDatasource".equals(action.getActionType())) {
                result = action;
                break;
            }
        }
        return result;
    }

    /**
     * Same first-match scan as getDataSourceAction, but for the "email" action type; returns null
     * when no such action exists.
     */
    public FormAction getEmailAction() {
        FormAction result = null;
        for (FormAction action: actions) {
            if ("email".equals(action.getActionType())) {
                result = action;
                break;
            }
        }
        return result;
    }

    
    /**
     * Set actions associated with this form
     * @param actions Actions list
     */
    public void setActions(List<FormAction> actions) {
    	// The list is handed to FormAction.removeDoubleAction before it is stored, and the field
    	// then keeps the caller's own list object, so later changes by the caller show up here.
    	FormAction.removeDoubleAction(actions);        
        this.actions = actions;
    }
    
    /**
     * @return external filter conditions to open form with filter by parent entry fields.
     */
    public ParsingUtils.ServerSearchConditions getUpdateActionServerFilter() {
    	return updateActionServerFilter;
    }
    
    public boolean isShowMessages() {
        return showMessages;
    }

    public void setShowMessages(boolean showMessages) {
        this.showMessages = showMessages;
    }

    public boolean isUseInvisibleFormMode() {
        return useInvisibleFormMode;
    }

    public void setUseInvisibleFormMode(boolean useInvisibleFormMode) {
        this.useInvisibleFormMode = useInvisibleFormMode;
    }
    
    public String getParentKey() {
		return parentKey;
	}
	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

    public boolean isPercent() {
        return isPercent;
    }

    public void setPercent(boolean percent) {
        isPercent = percent;
    }

    public boolean isSubmitButtonOnEachPage() {
        return isSubmitButtonOnEachPage;
    }

    public void setSubmitButtonOnEachPage(boolean submitButtonOnEachPage) {
        isSubmitButtonOnEachPage = submitButtonOnEachPage;
    }

    public boolean isCalculator() {
        return isCalculator;
    }

    public void setCalculator(boolean calculator) {
        isCalculator = calculator;
    }

    public FrameType getFrameType() {
        return frameType;
    }

    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    public List<SortOption> getServerSortOptions() {
        // Returns the list inside the current sort conditions object itself, not a copy.
        return updateActionServerSort.serverSortOptions;
    }

    public void setServerSortOptions(ParsingUtils.ServerSortConditions serverSortOptions) {
        this.updateActionServerSort = serverSortOptions;
    }

	public void setServerSearchCondition(ParsingUtils.ServerSearchConditions serverSearchConditions) {
		this.updateActionServerFilter = serverSearchConditions;
	}

    public boolean isEnableFormReportSharing() {
        return enableFormReportSharing;
    }

    public void setEnableFormReportSharing(boolean enableFormReportSharing) {
        this.enableFormReportSharing = enableFormReportSharing;
    }

    public FormReportSharingMode getFormReportSharingMode() {
        return formReportSharingMode;
    }

    public void setFormReportSharingMode(FormReportSharingMode formReportSharingMode) {
        this.formReportSharingMode = formReportSharingMode;
    }

    public String getReportDialogText() {
        return reportDialogText;
    }

    public void setReportDialogText(String reportDialogText) {
        this.reportDialogText = reportDialogText;
    }

    public String getBooleanInputForChoiceId() {
        return booleanInputForChoiceId;
    }

    public void setBooleanInputForChoiceId(String booleanInputForChoiceId) {
        this.booleanInputForChoiceId = booleanInputForChoiceId;
    }

    public boolean isAllowUserChooseFormat() {
        return allowUserChooseFormat;
    }

    public void setAllowUserChooseFormat(boolean allowUserChooseFormat) {
        this.allowUserChooseFormat = allowUserChooseFormat;
    }
    
    public List<String> getPageTitles() {
        return pageTitles;
    }

    public void setPageTitles(List<String> pageTitles) {
        this.pageTitles = pageTitles;
    }  
    
    public AutoFillSettings getAutoFillSettings() {
        return autoFillSettings;
    }

    public void setAutoFillSettings(AutoFillSettings autoFillSettings) {
        this.autoFillSettings = autoFillSettings;
    }
    
    public boolean isShowSubmitButton() {
        return showSubmitButton;
    }

    public void setShowSubmitButton(boolean showSubmitButton) {
        this.showSubmitButton = showSubmitButton;
    }

    public boolean isShowClearButton() {
        return showClearButton;
    }

    public void setShowClearButton(boolean showClearButton) {
        this.showClearButton = showClearButton;
    }
    
    public boolean isShowResetButton() {
        return showResetButton;
    }

    public void setShowResetButton(boolean showResetButton) {
        this.showResetButton = showResetButton;
    }

    public ActionAfterSubmit getActionAfterSubmit() {
        return actionAfterSubmit;
    }

    public void setActionAfterSubmit(ActionAfterSubmit actionAfterSubmit) {
        this.actionAfterSubmit = actionAfterSubmit;
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values) {
        if(updateActionServerFilter != null) {
            // The same map instance goes to both sources, so a later change to the map through one
            // source also shows in the other and in the caller's map.
            updateActionServerFilter.searchFilterValues = values;
        }
        if(autoFillSettings != null) {
            // Only runs when auto-fill settings exist at call time; settings attached later do not
            // receive these values.
            autoFillSettings.getFilterOptions().searchFilterValues = values;
        }
    }

    /**
     * Get the filter values.
     * @return  the combined filter values, or null if none are set
     */
    @Override
    public HashMap<String, SValue> getFilterValues() {
        HashMap<String, SValue> result = null;
        // Builds a map only if at least one source holds a non-null map, so with no values
        // anywhere the result is null, while an empty source map gives an empty result.
        if((autoFillSettings != null && autoFillSettings.getFilterOptions().searchFilterValues != null) || (updateActionServerFilter != null && updateActionServerFilter.searchFilterValues != null)) {
            // A fresh map is returned on each call, so adding or removing keys in it does not
            // touch either source map.
            result = new HashMap<String, SValue>();
            if(autoFillSettings != null && autoFillSettings.getFilterOptions().searchFilterValues != null) {
                result.putAll(autoFillSettings.getFilterOptions().searchFilterValues);
            }
            if(updateActionServerFilter != null && updateActionServerFilter.searchFilterValues != null) {
                // Server-filter values go in last and win on duplicate keys: auto-fill {a:1, b:2}
                // plus server filter {b:3} gives {a:1, b:3}.
                result.putAll(updateActionServerFilter.searchFilterValues);
            }
        }
        return result;
    }

    @Override
    public List<String> getFilterVariables() {
        // Server-filter variables come first, then auto-fill ones; names found in both sources
        // appear twice, since nothing removes duplicates.
        List<String> result = new ArrayList<String>();
        if(updateActionServerFilter != null) {
            result.addAll(updateActionServerFilter.getVariables());
        }
        if(autoFillSettings != null) {
            result.addAll(autoFillSettings.getFilterOptions().getVariables());
        }
        return result;
    }

    @Override
    public boolean isFilterReady() {
        // A missing source counts as ready, so the control is ready when each source present
        // reports ready, and it is also ready when both are null.
        return (getAutoFillSettings() == null || getAutoFillSettings().getFilterOptions().isFilterReady())
                && (getUpdateActionServerFilter() == null || getUpdateActionServerFilter().isFilterReady())
                ;
    }

    @Override
    public void clearFilterValues(){
        // Empties the maps in place rather than dropping them, so the map given to
        // setFilterValues, shared by both sources, is emptied for its caller too.
        if(updateActionServerFilter != null && updateActionServerFilter.searchFilterValues != null) {
            updateActionServerFilter.searchFilterValues.clear();
        }
        if(autoFillSettings != null && autoFillSettings.getFilterOptions().searchFilterValues != null) {
            autoFillSettings.getFilterOptions().searchFilterValues.clear();
        }
    }

    public String getSuccessfulSubmitMessage() {
        return successfulSubmitMessage;
    }

    public void setSuccessfulSubmitMessage(String successfulSubmitMessage) {
        this.successfulSubmitMessage = successfulSubmitMessage;
    }

    public String getSubmitStartedMessage() {
        return submitStartedMessage;
    }

    public void setSubmitStartedMessage(String submitStartedMessage) {
        this.submitStartedMessage = submitStartedMessage;
    }

    public String getSubmitButtonLabel() {
        return submitButtonLabel;
    }

    public void setSubmitButtonLabel(String submitButtonLabel) {
        this.submitButtonLabel = submitButtonLabel;
    }

}
