package com.solrafen.snappii.ui.activities;

import android.util.Log;

import com.solrafen.snappii.config.controls.AutoFillSettings;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceSelectResult;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SelectDataQuery;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SFormValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the data-source record that a form with auto-fill settings is filled from: the first
 * record (in the settings' sort order) of their data source that matches their filter, whose
 * variables take the form's current values. The caller copies the record's fields into the controls that have no value.
 */
public class AutoFiller {

    private static final String TAG = AutoFiller.class.getSimpleName();

    private final FormView.Type formType;

    public AutoFiller(FormView.Type formType) {
        this.formType = formType;
    }

    /**
     * Null when the form has no auto-fill settings, when it is a list's add/edit form that already
     * holds the item it edits, when a filter variable has no value yet, or when no record matches.
     * The query runs synchronously.
     */
    public DatasourceItem getAutoFillItem(UniversalFormControl control, SFormValue formValue) {
        AutoFillSettings settings = control.getAutoFillSettings();
        if (settings == null) {
            return null;
        }
        DatasourceItem formItem = formValue.getDatasourceItem();
        if (formType == FormView.Type.ADVANCED_LIST_CUSTOM_FORM && formItem != null && !formItem.isEmpty()) {
            return null;
        }
        List<SnappiiButton> controls = new ArrayList<SnappiiButton>();
        if (control.getPages() != null) {
            for (List<SnappiiButton> page : control.getPages()) {
                controls.addAll(page);
            }
        }
        new ControlValueFormulasManager(controls, formValue).assignReplaceValuesToFilter(control);
        if (!settings.getFilterOptions().isFilterReady()) {
            return null;
        }
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(settings.getDataSourceId());
        query.setWhereItems(settings.getFilterOptions().getWhereItems());
        query.setRequestParams(settings.getFilterOptions().requestParams);
        if (settings.getSortOptions() != null) {
            query.setSortOptions(settings.getSortOptions());
        }
        query.setStart(0);
        query.setPageSize(1);
        try {
            DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
            if (result != null && !result.getItems().isEmpty()) {
                return result.getItems().get(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "on auto fill select", e);
        }
        return null;
    }
}
