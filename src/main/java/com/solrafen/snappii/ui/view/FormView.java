package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.interfaces.Validator;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.submit.Submitter;
import com.solrafen.snappii.ui.activities.AutoFiller;
import com.solrafen.snappii.ui.activities.FormLevelAutoFiller;
import com.solrafen.snappii.ui.adapters.FormPageAdapter;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.styled.SystemButton;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A configured form: its pages in a ViewPager (FormPageAdapter), each control's view at its frame,
 * and a bar with the submit, clear and reset buttons the form asks for. It keeps the form's values
 * in one SFormValue (the very object given to setValue), runs the default-value and control-value
 * formulas over them, checks the required inputs and submits through Submitter. A form pushed for
 * a result (a table row) gives its values back to the form below instead of submitting.
 */
public class FormView extends FrameLayout implements SView<SFormValue>, SButtonListener, SCanBeCleared,
        SCanBeReseted, InvalidateListener, Submitter.SubmissionListener,
        ControlValueFormulasManager.OnValueRecalculatedListener, ControlValueFormulasManager.OnEnableRecalculatedListener,
        ControlValueFormulasManager.OnShowRecalculatedListener, ControlValueFormulasManager.OnItemListValueRecalculatedListener,
        ControlValueFormulasManager.OnDefaultValueRecalculatedListener {

    private static final String TAG = FormView.class.getSimpleName();
    /**
     * How the form is shown: on its own, or as the custom form of an advanced list (which only
     * writes to its data source).
     */
    public enum Type {
        DEFAULT, ADVANCED_LIST_CUSTOM_FORM
    }

    private UniversalFormControl control;
    private String controlId;
    private SnappiiFrame frame;
    private SFormValue formValue;
    private Type formType = Type.DEFAULT;
    private SViewFactory viewFactory;

    // What the pages were built for; a value with another mode or item rebuilds them.
    private boolean built;
    private int builtMode;
    private DatasourceItem builtItem;

    private final Map<String, SnappiiButton> controls = new LinkedHashMap<String, SnappiiButton>();
    private final Map<String, SView> views = new LinkedHashMap<String, SView>();
    private final Map<String, Integer> controlPages = new HashMap<String, Integer>();
    private int buildingPage;
    private ViewPager pager;
    private FormPageAdapter pageAdapter;
    private View buttonBar;
    private SystemButton submitButton;
    private SystemButton clearButton;
    private SystemButton resetButton;

    private ControlValueFormulasManager formulasManager;
    private DefaultValueFormulasManager defaultValueFormulasManager;
    /**
     * Set while the form itself pushes values into its views, so their change reports are not
     * taken for input.
     */
    private boolean updatingViews;
    private boolean submitting;

    private SViewListener sViewListener = SViewListener.DUMMY;
    private InvalidateListener invalidateListener;
    private Submitter.SubmissionListener submissionListener;
    private FormManager.NavigationAction navigationAction = FormManager.NavigationAction.DEFAULT;
    private Bundle startArguments;

    private final SViewListener controlListener = new SViewListener() {
        @Override
        public void onValueChanged(SView view) {
            if (!updatingViews && formValue != null && view.getValue() != null) {
                onControlValueChanged(view.getValue());
            }
        }

        @Override
        public boolean wantReceive() {
            return true;
        }
    };

    public FormView(Context context) {
        super(context);
    }

    public static FormView createView(Context context, UniversalFormControl control) {
        FormView view = new FormView(context);
        view.control = control;
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        view.viewFactory = new SViewFactory(context, NewSnappiiRequestor.getSharedInstance());
        return view;
    }

    public void setFormType(Type formType) {
        this.formType = formType;
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }

    /**
     * Also told when a submission starts and ends and after it (FormView applies the form's
     * action after submit first).
     */
    public void setSubmissionListener(Submitter.SubmissionListener submissionListener) {
        this.submissionListener = submissionListener;
    }

    /**
     * How the form was entered and the extras its opener gave (FormFragment's "action_to" and
     * "start_arguments"). A table row form keeps the table as the parent of its values.
     */
    public void setStartArguments(FormManager.NavigationAction action, Bundle startArguments) {
        this.navigationAction = action != null ? action : FormManager.NavigationAction.DEFAULT;
        this.startArguments = startArguments;
        if (startArguments != null && startArguments.containsKey(STableInputView.PARENT_CONTROL_ID_KEY) && formValue != null) {
            formValue.setParentControlId(startArguments.getString(STableInputView.PARENT_CONTROL_ID_KEY));
        }
        updateButtons();
    }

    /**
     * The answer of a form this form pushed for a result: an edited table row goes into the table
     * named by "table_id" at "position" (-1 adds a row).
     */
    public void setFormResult(SFormValue result, Bundle returnedStartArguments) {
        if (result == null || returnedStartArguments == null) {
            return;
        }
        String tableId = returnedStartArguments.getString(STableInputView.TABLE_ID_KEY);
        SView view = views.get(tableId);
        if (view instanceof STableInputView) {
            ((STableInputView) view).setRow(returnedStartArguments.getInt(STableInputView.POSITION_KEY, -1), result);
            SValue tableValue = view.getValue();
            if (tableValue != null && formValue != null) {
                onControlValueChanged(tableValue);
            }
        } else {
            Log.e(TAG, "No table " + tableId + " in form " + controlId + " for the returned row");
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A form nobody gave values to (a framed form of a page) starts empty.
        if (formValue == null) {
            setValue(new SFormValue(controlId));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Building

    private void build(int mode, DatasourceItem item) {
        removeAllViews();
        controls.clear();
        views.clear();
        controlPages.clear();
        buildingPage = -1;

        List<List<SnappiiButton>> pages = control.getPages(mode);
        for (List<SnappiiButton> page : pages) {
            for (SnappiiButton pageControl : page) {
                controls.put(pageControl.getControlId(), pageControl);
            }
        }

        pager = new ViewPager(getContext());
        pager.setId(View.generateViewId());
        pageAdapter = new FormPageAdapter(getContext(), pages, control.getPageTitles(), item, viewFactory,
                new LayoutBuilder.LayoutBuilderListener() {
                    @Override
                    public void onBuildStarted() {
                        buildingPage++;
                    }

                    @Override
                    public boolean onPreCreated(SnappiiButton control) {
                        return true;
                    }

                    @Override
                    public void onViewCreated(SnappiiButton control, SView view) {
                        onControlViewCreated(control, view);
                    }

                    @Override
                    public void onBuildFinished() {
                    }
                });
        if (pages.size() > 1 && control.getPageTitles() != null && !control.getPageTitles().isEmpty()) {
            PagerTitleStrip titleStrip = new PagerTitleStrip(getContext());
            ViewPager.LayoutParams titleParams = new ViewPager.LayoutParams();
            titleParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            titleParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            titleParams.gravity = Gravity.TOP;
            pager.addView(titleStrip, titleParams);
        }
        pager.setAdapter(pageAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(createButtonBar(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        built = true;
        builtMode = mode;
        builtItem = item;
        updateButtons();
    }

    private void onControlViewCreated(SnappiiButton control, SView view) {
        final String id = control.getControlId();
        views.put(id, view);
        controlPages.put(id, buildingPage);
        view.setSViewListener(controlListener);
        if (view instanceof SCustomButtonView) {
            ((SCustomButtonView) view).setListener(this);
        }
        if (view instanceof FormView) {
            ((FormView) view).setInvalidateListener(this);
        }
        if (view instanceof SCanBeChanged) {
            final SView changedView = view;
            ((SCanBeChanged) view).setUserInputListener(new UserInputListener() {
                @Override
                public void onUserInput() {
                    // Typed by the user: default-value formulas no longer overwrite it.
                    if (changedView.getValue() != null) {
                        changedView.getValue().setDefault(false);
                    }
                }
            });
        }
    }

    private View createButtonBar() {
        LinearLayout bar = new LinearLayout(getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        resetButton = new SystemButton(getContext());
        resetButton.setText(Utils.getLocalString("resetButton", "Reset"));
        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        bar.addView(resetButton, params);

        clearButton = new SystemButton(getContext());
        clearButton.setText(Utils.getLocalString("clearButton", "Clear"));
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });
        bar.addView(clearButton, params);

        submitButton = new SystemButton(getContext());
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        bar.addView(submitButton, params);
        buttonBar = bar;
        return bar;
    }

    /**
     * Shows the buttons the form asks for. A form that answers a result always has its submit
     * button, labelled Save. Without submit on each page, submit shows on the last page only.
     */
    private void updateButtons() {
        if (!built) {
            return;
        }
        boolean forResult = isResultForm();
        boolean lastPage = pager.getCurrentItem() >= pageAdapter.getCount() - 1;
        boolean showSubmit = forResult || (control.isShowSubmitButton() && (control.isSubmitButtonOnEachPage() || lastPage));
        if (forResult) {
            submitButton.setText(Utils.getLocalString("saveButton", "Save"));
        } else {
            submitButton.setText(StringUtils.isNotEmpty(control.getSubmitButtonLabel()) ? control.getSubmitButtonLabel()
                    : Utils.getLocalString("submitButton", "Submit"));
        }
        submitButton.setVisibility(showSubmit ? VISIBLE : GONE);
        submitButton.setEnabled(!submitting);
        clearButton.setVisibility(control.isShowClearButton() && !forResult ? VISIBLE : GONE);
        resetButton.setVisibility(control.isShowResetButton() && !forResult ? VISIBLE : GONE);
        boolean anyButton = submitButton.getVisibility() == VISIBLE || clearButton.getVisibility() == VISIBLE
                || resetButton.getVisibility() == VISIBLE;
        buttonBar.setVisibility(anyButton ? VISIBLE : GONE);
    }

    private boolean isResultForm() {
        return navigationAction == FormManager.NavigationAction.ENTER_TABLE_EDIT_FORM
                || SnappiiApplication.getFormManager().isWaitingForResult(controlId);
    }

    // ---------------------------------------------------------------------------------------------
    // Values

    @Override
    public SFormValue getValue() {
        return formValue;
    }

    /**
     * Shows the values and keeps working on this very object. Controls without a value get one:
     * the form's auto-fill, the field of the form's data source item, or an empty value; those
     * then take their default values. The formulas run over the result.
     */
    @Override
    public void setValue(SFormValue value) {
        formValue = value != null ? value : new SFormValue(controlId);
        if (startArguments != null && startArguments.containsKey(STableInputView.PARENT_CONTROL_ID_KEY)) {
            formValue.setParentControlId(startArguments.getString(STableInputView.PARENT_CONTROL_ID_KEY));
        }
        DatasourceItem item = formValue.getDatasourceItem();
        if (!built || builtMode != formValue.getMode() || builtItem != item) {
            build(formValue.getMode(), item);
        }
        List<SValue> filledValues = fillMissingValues();
        showValues();
        startFormulas(filledValues);
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    /**
     * Gives every control a value and returns the values that came with data (given, auto-filled
     * or from the item), which default values must not replace.
     */
    private List<SValue> fillMissingValues() {
        List<SValue> filledValues = new ArrayList<SValue>(formValue.getValues());
        for (SValue autoFillValue : new FormLevelAutoFiller().getAutoFillValues(control)) {
            if (formValue.getValueByControlId(autoFillValue.getControlId()) == null) {
                formValue.addControlValue(autoFillValue);
                filledValues.add(autoFillValue);
            }
        }
        DatasourceItem autoFillItem = new AutoFiller(formType).getAutoFillItem(control, formValue);
        DatasourceItem item = formValue.getDatasourceItem();
        for (SnappiiButton pageControl : controls.values()) {
            String id = pageControl.getControlId();
            if (formValue.getValueByControlId(id) != null) {
                continue;
            }
            SValue value = null;
            if (autoFillItem != null) {
                value = DataSourceUtils.getValueFromDatasourceItem(autoFillItem, pageControl);
            }
            if (value == null && item != null) {
                value = DataSourceUtils.getValueFromDatasourceItem(item, pageControl);
            }
            if (value != null) {
                value.setControlId(id);
                filledValues.add(value);
            } else {
                value = viewFactory.createControlValue(pageControl, item);
            }
            formValue.addControlValue(value);
        }
        return filledValues;
    }

    private void showValues() {
        for (Map.Entry<String, SView> entry : views.entrySet()) {
            SValue value = formValue.getValueByControlId(entry.getKey());
            if (value != null) {
                showValue(entry.getValue(), value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void showValue(SView view, SValue value) {
        boolean wasUpdating = updatingViews;
        updatingViews = true;
        try {
            view.setValue(value);
        } finally {
            updatingViews = wasUpdating;
        }
    }

    /**
     * A value entered in a control: it goes into the form's values and the formulas that use it
     * run again.
     */
    private void onControlValueChanged(SValue value) {
        formValue.addControlValue(value);
        if (formulasManager != null) {
            formulasManager.onValueUpdated(value);
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    /**
     * Starts the formulas over the current values: the default values of the controls without a
     * value in filledValues (none when filledValues is null), then the control-value formulas.
     */
    private void startFormulas(List<SValue> filledValues) {
        if (formulasManager != null) {
            formulasManager.setEnabled(false);
        }
        if (defaultValueFormulasManager != null) {
            defaultValueFormulasManager.setEnabled(false);
            defaultValueFormulasManager = null;
        }
        if (filledValues != null) {
            List<SnappiiButton> withoutValues = DefaultValueFormulasManager.getControlsWithoutValues(controls.values(), filledValues);
            defaultValueFormulasManager = new DefaultValueFormulasManager(withoutValues, formValue);
            defaultValueFormulasManager.setEnabled(true);
            defaultValueFormulasManager.setDefaultValueRecalculatedListener(this);
        }

        formulasManager = new ControlValueFormulasManager(controls.values(), formValue);
        formulasManager.setEnabled(true);
        formulasManager.setValueRecalculatedListener(this);
        formulasManager.setEnableRecalculatedListener(this);
        formulasManager.setShowRecalculatedListener(this);
        formulasManager.setItemListValueRecalculatedListener(this);

        if (defaultValueFormulasManager != null) {
            defaultValueFormulasManager.recalculateAll();
        }
        formulasManager.recalculateAll();
    }

    @Override
    public void valueRecalculated(String controlId, String value) {
        SView view = views.get(controlId);
        SnappiiButton recalculated = controls.get(controlId);
        if (view instanceof Refreshable && recalculated instanceof ServerFilteredControl) {
            // A list or a data source field reloads with its filter filled from the form.
            formulasManager.assignReplaceValuesToFilter((ServerFilteredControl) recalculated);
            ((Refreshable) view).refresh();
            return;
        }
        SValue formulaValue = getOrCreateValue(controlId);
        formulaValue.setTextValue(value);
        formulaValue.setEmpty(StringUtils.isEmpty(value));
        formValue.addControlValue(formulaValue);
        if (view != null) {
            showValue(view, formulaValue);
        }
        formulasManager.onValueUpdated(formulaValue);
    }

    @Override
    public void defaultValueRecalculated(String controlId, String value) {
        SValue current = formValue.getValueByControlId(controlId);
        // A value the user typed keeps winning over the default.
        if (current != null && current.isDefault() != null && !current.isDefault()) {
            return;
        }
        SValue defaultValue = getOrCreateValue(controlId);
        defaultValue.setDefault(true);
        defaultValue.setTextValue(value);
        defaultValue.setEmpty(StringUtils.isEmpty(value));
        formValue.addControlValue(defaultValue);
        SView view = views.get(controlId);
        if (view != null) {
            showValue(view, defaultValue);
        }
        if (formulasManager != null) {
            formulasManager.onValueUpdated(defaultValue);
        }
    }

    @Override
    public void enableRecalculated(String controlId, boolean isEnabled) {
        SValue value = formValue.getValueByControlId(controlId);
        if (value != null) {
            value.setEnabled(isEnabled);
        }
        SView view = views.get(controlId);
        if (view != null) {
            ((View) view).setEnabled(isEnabled);
        }
    }

    @Override
    public void showRecalculated(String controlId, boolean isVisible) {
        SView view = views.get(controlId);
        if (view != null) {
            // GONE lets the page close the gap of controls that move up when one is hidden.
            ((View) view).setVisibility(isVisible ? VISIBLE : GONE);
        }
    }

    @Override
    public void itemListValueRecalculated(String controlId, String elementId, String value) {
        SView view = views.get(controlId);
        SnappiiButton uploadControl = controls.get(controlId);
        if (view instanceof SDataUploadInputView && uploadControl instanceof FileUploadInput) {
            String fieldId = ((FileUploadInput) uploadControl).getFieldIdByFormulaField(elementId);
            ((SDataUploadInputView) view).getValue().setFormulasFields(fieldId, value);
        }
    }

    /**
     * The form's value of the control, or a new empty one of the control's kind.
     */
    private SValue getOrCreateValue(String controlId) {
        SValue value = formValue.getValueByControlId(controlId);
        if (value == null) {
            SnappiiButton valueControl = controls.get(controlId);
            value = valueControl != null ? viewFactory.createControlValue(valueControl, null) : new SValue(controlId);
        }
        return value;
    }

    // ---------------------------------------------------------------------------------------------
    // Actions

    /**
     * Clicks of the form's button controls.
     */
    @Override
    public boolean onSButtonClick(SView view) {
        if (formValue == null) {
            setValue(new SFormValue(controlId));
        }
        new SButtonActionFactory()
                .setRequestor(viewFactory.getRequestor())
                .setButtons(new ArrayList<SnappiiButton>(controls.values()))
                .setFormValue(formValue)
                .setParentView(this)
                .getListener(view)
                .execute();
        return true;
    }

    /**
     * Checks the inputs, then submits the form's values; a form pushed for a result hands them to
     * the form below instead.
     */
    public void submit() {
        if (formValue == null) {
            setValue(new SFormValue(controlId));
        }
        if (submitting || !validate()) {
            return;
        }
        FormManager formManager = SnappiiApplication.getFormManager();
        if (formManager.isWaitingForResult(controlId)) {
            formManager.popFormWithResult(formValue);
            return;
        }
        SFormValue submitted = formValue.clone(formValue.getControlId());
        if (control instanceof PdfFormControl) {
            submitted.addControlValue(createPdfFormValue());
        }
        Submitter submitter = new Submitter(getContext(), control, submitted, formType);
        submitter.setSubmissionListener(this);
        submitter.submit();
    }

    /**
     * The PDF form's template with one field per filled input, named by the input's parameter
     * name: a picture as its %%path%% placeholder (uploaded by the submit), any other input as its text.
     */
    private SPdfFormValue createPdfFormValue() {
        SPdfFormValue pdfFormValue = (SPdfFormValue) viewFactory.createControlValue(control, null);
        for (SnappiiButton input : controls.values()) {
            SValue value = formValue.getValueByControlId(input.getControlId());
            if (input instanceof FormInput && StringUtils.isNotEmpty(((FormInput) input).getParameterName()) && !isMissing(value)) {
                PdfField field = new PdfField();
                field.name = ((FormInput) input).getParameterName();
                field.itemType = value instanceof SImageValue ? FieldType.TEXT_IMAGE : FieldType.TEXT;
                field.value = value instanceof SImageValue ? "%%" + ((SImageValue) value).getPath() + "%%" : value.getTextValue();
                pdfFormValue.getPdfFormFields().add(field);
            }
        }
        return pdfFormValue;
    }

    /**
     * Every shown input must be valid (views that are Validators check themselves) and every
     * required input must have a value. The first failing one is shown with a message.
     */
    private boolean validate() {
        for (Map.Entry<String, SView> entry : views.entrySet()) {
            SView view = entry.getValue();
            if (((View) view).getVisibility() != VISIBLE) {
                continue;
            }
            String message = null;
            if (view instanceof Validator && ((Validator) view).isEnabled()) {
                Validator validator = (Validator) view;
                validator.setValue(view.getValue());
                ValidationResult result = validator.validate();
                if (!result.isValid()) {
                    message = result.getMessage();
                }
            }
            SnappiiButton input = controls.get(entry.getKey());
            if (message == null && input instanceof FormInput && ((FormInput) input).isRequired()
                    && isMissing(formValue.getValueByControlId(entry.getKey()))) {
                String title = StringUtils.isNotBlank(input.getTitle()) || !(input instanceof TextInput)
                        ? input.getTitle() : ((TextInput) input).getPlaceHolder();
                message = Utils.getLocalString("requiredFieldMessage", "Please fill in the required field")
                        + (StringUtils.isNotBlank(title) ? ": " + title : "");
            }
            if (message != null) {
                Integer page = controlPages.get(entry.getKey());
                if (page != null) {
                    pager.setCurrentItem(page);
                }
                ((View) view).requestFocus();
                Utils.showAlertMessage(message, getContext());
                return false;
            }
        }
        return true;
    }

    private static boolean isMissing(SValue value) {
        if (value == null || value.isEmpty()) {
            return true;
        }
        if (value instanceof STableValueBase) {
            return ((STableValueBase) value).getRows().isEmpty();
        }
        if (value instanceof SFileValue) {
            return StringUtils.isBlank(((SFileValue) value).getPath());
        }
        if (value instanceof SCalendarValue) {
            return ((SCalendarValue) value).getCalendar() == null;
        }
        if (value instanceof SLocationValue || value instanceof SFormValue) {
            return false;
        }
        return StringUtils.isBlank(value.getTextValue());
    }

    /**
     * Empties every input.
     */
    @Override
    public void clear() {
        emptyInputs(false);
    }

    /**
     * Empties every input, then gives each its default value again.
     */
    @Override
    public void reset() {
        emptyInputs(true);
    }

    private void emptyInputs(boolean reset) {
        if (formValue == null) {
            return;
        }
        for (Map.Entry<String, SView> entry : views.entrySet()) {
            SView view = entry.getValue();
            if (reset ? view instanceof SCanBeReseted : view instanceof SCanBeCleared) {
                if (reset) {
                    ((SCanBeReseted) view).reset();
                } else {
                    ((SCanBeCleared) view).clear();
                }
                if (view.getValue() != null) {
                    formValue.addControlValue(view.getValue());
                }
            } else {
                SValue empty = viewFactory.createControlValue(controls.get(entry.getKey()), null);
                formValue.addControlValue(empty);
                showValue(view, empty);
            }
        }
        // Default-value formulas run again only on a reset.
        startFormulas(reset ? new ArrayList<SValue>() : null);
    }

    @Override
    public void onSubmissionStarted() {
        submitting = true;
        updateButtons();
        if (submissionListener != null) {
            submissionListener.onSubmissionStarted();
        }
    }

    @Override
    public void onSubmissionFinished() {
        submitting = false;
        updateButtons();
        if (submissionListener != null) {
            submissionListener.onSubmissionFinished();
        }
    }

    /**
     * Applies the form's action after submit (close, clear or reset), and tells the list showing
     * the form that its data changed.
     */
    @Override
    public void doAfterSubmit() {
        UniversalFormControl.ActionAfterSubmit action = control.getActionAfterSubmit();
        if (action == UniversalFormControl.ActionAfterSubmit.CLOSE) {
            SnappiiApplication.getFormManager().popForm();
        } else if (action == UniversalFormControl.ActionAfterSubmit.CLEAR) {
            clear();
        } else if (action == UniversalFormControl.ActionAfterSubmit.RESET) {
            reset();
        }
        invalidated(this);
        if (submissionListener != null) {
            submissionListener.doAfterSubmit();
        }
    }

    /**
     * Data changed by this form or a form inside it: the list holding this form reloads.
     */
    @Override
    public void invalidated(Object source) {
        if (invalidateListener != null) {
            invalidateListener.invalidated(source);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // SView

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
