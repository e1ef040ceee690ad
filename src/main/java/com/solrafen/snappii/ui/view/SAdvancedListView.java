package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceRemoveResult;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.listeners.UserInputListener;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of an AdvancedListControl or a TableSelectionControl. Tapping a row shows the item in
 * the list's detail form: in the framed detail view above the list when the detail form is framed,
 * otherwise as a form of its own. A list that allows it has edit (the detail form in edit mode) and
 * delete buttons on the rows of the user's items. A TableSelectionControl has check boxes instead
 * (a tap checks the row too) and its value holds the checked items as rows, which the submit
 * writes to its submit data source. It reloads when its filter changes (refresh) and after a
 * submit made from one of its cells (invalidated).
 */
public class SAdvancedListView extends SBaseListView implements InvalidateListener, Refreshable, SCanBeChanged, SCanBeCleared {

    protected FormView detailsView;
    protected ViewGroup detailsViewContainer;
    private UserInputListener userInputListener;

    public SAdvancedListView(Context context, AdvancedControl control, DatasourceItem item) {
        super(context, control, item);
        UniversalFormControl listDetail = control.getListDetail();
        if (listDetail != null && listDetail.getFrameType() == UniversalFormControl.FrameType.FRAMED_VIEW) {
            detailsViewContainer = new FrameLayout(context);
            detailsView = FormView.createView(context, listDetail);
            detailsViewContainer.addView(detailsView, 0);
            addView(detailsViewContainer, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (control instanceof TableSelectionControl) {
            value = new STableSelectionValue(control.getControlId());
        }
        getAdapter().setEditPermission(createEditPermission());
    }

    public static SAdvancedListView createView(Context context, AdvancedControl control, DatasourceItem item) {
        return new SAdvancedListView(context, control, item);
    }

    @Override
    protected CellViewAdapter createCellViewAdapter(Context context, DataSourceAdapter dataSourceAdapter) {
        CellViewAdapter cellViewAdapter = super.createCellViewAdapter(context, dataSourceAdapter);
        cellViewAdapter.setInvalidateListener(this);
        return cellViewAdapter;
    }

    /**
     * Check boxes for a table selection; edit and delete buttons, on the user's own items, for a
     * list that allows them; otherwise none.
     */
    private CellViewAdapter.EditPermission createEditPermission() {
        final AdvancedControl control = getAdvancedControl();
        if (control instanceof TableSelectionControl) {
            return new CellViewAdapter.EditPermission(this) {
                @Override
                public boolean isAllowItemEdit(DatasourceItem item) {
                    return false;
                }

                @Override
                public boolean isAllowItemDelete(DatasourceItem item) {
                    return false;
                }

                @Override
                public boolean isAllowItemSelect(DatasourceItem item) {
                    return true;
                }
            };
        }
        final boolean isAllowEdit = control.isAllowEdit() && hasItemEdit();
        if (!isAllowEdit && !control.isAllowDelete()) {
            return null;
        }
        return new CellViewAdapter.EditPermission(this) {
            @Override
            public boolean isAllowItemEdit(DatasourceItem item) {
                return isAllowEdit && isOwnItem(item);
            }

            @Override
            public boolean isAllowItemDelete(DatasourceItem item) {
                return control.isAllowDelete() && isOwnItem(item);
            }

            @Override
            public boolean isAllowItemSelect(DatasourceItem item) {
                return false;
            }

            /**
             * An item without an owner can be changed by anyone.
             */
            private boolean isOwnItem(DatasourceItem item) {
                return StringUtils.isBlank(item.getSnappiiUserId()) || item.getSnappiiUserId().equals(getUserId());
            }
        };
    }

    /**
     * An item is edited in the list's detail form.
     */
    protected boolean hasItemEdit() {
        return getAdvancedControl().getListDetail() != null;
    }

    @Override
    public void onItemClick(CellViewAdapter adapter, int position) {
        if (getAdvancedControl() instanceof TableSelectionControl) {
            adapter.checkItem(!adapter.getCheckedList().get(position, false), position);
            return;
        }
        DatasourceItem item = adapter.getItem(position);
        if (detailsView != null) {
            loadDataToDetailView(item);
        } else {
            showDetailsScreen(item, getAdvancedControl().getListDetail());
        }
    }

    /**
     * Shows the item in the framed detail view.
     */
    protected void loadDataToDetailView(DatasourceItem item) {
        SFormValue formValue = new SFormValue(detailsView.getControlId());
        formValue.setDatasourceItem(item);
        formValue.setParentControlId(getControlId());
        detailsView.setValue(formValue);
    }

    /**
     * Opens the detail form for the item.
     */
    protected void showDetailsScreen(DatasourceItem item, UniversalFormControl detailsControl) {
        if (detailsControl == null) {
            Log.e(TAG, "No detail form for list " + getControlId());
            return;
        }
        SFormValue formValue = new SFormValue(detailsControl.getControlId());
        formValue.setDatasourceItem(item);
        formValue.setParentControlId(getControlId());
        SnappiiApplication.getFormManager().pushForm(formValue);
    }

    /**
     * Opens the list's detail form for the item in edit mode (mode 2), whose submit updates it.
     */
    @Override
    public void onItemEdit(CellViewAdapter adapter, int position) {
        UniversalFormControl listDetail = getAdvancedControl().getListDetail();
        if (listDetail == null) {
            return;
        }
        SFormValue formValue = new SFormValue(listDetail.getControlId());
        formValue.setDatasourceItem(adapter.getItem(position));
        formValue.setParentControlId(getControlId());
        formValue.setMode(2);
        SnappiiApplication.getFormManager().pushForm(formValue);
    }

    /**
     * Asks, then removes the item's record; the data source's lists reload when it is gone.
     */
    @Override
    public void onItemDelete(CellViewAdapter adapter, int position) {
        final DatasourceItem item = adapter.getItem(position);
        new AlertDialog.Builder(getContext())
                .setMessage(Utils.getLocalString("deleteItemConfirmationMessage", "Do you really want to delete this item?"))
                .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteItem(item);
                    }
                })
                .setNegativeButton(Utils.getLocalString("noButton", "No"), null)
                .show();
    }

    private void deleteItem(DatasourceItem item) {
        String message;
        try {
            DataSourceRemoveResult result = DataSourceManager.getInstance().remove(item.getDataSourceId(), item.getPrimaryKey());
            message = result.isSuccess() ? Utils.getLocalString("itemDeletedMessage", "Deleted") : Utils.getLocalString("error", "Error");
        } catch (Exception e) {
            Log.e(TAG, "Can't delete item " + item.getPrimaryKey() + " of list " + getControlId(), e);
            message = Utils.getLocalString("error", "Error");
        }
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * The checked items become the rows of the table selection's value.
     */
    @Override
    public void onItemCheck(CellViewAdapter adapter, int position, boolean isChecked) {
        if (!(getAdvancedControl() instanceof TableSelectionControl)) {
            return;
        }
        STableSelectionValue selection = new STableSelectionValue(getControlId());
        for (DatasourceItem item : adapter.getCheckedItems()) {
            SFormValue row = new SFormValue(getControlId());
            row.setDatasourceItem(item);
            selection.getRows().add(row);
        }
        selection.setEmpty(selection.getRows().isEmpty());
        selection.setEnabled(value.isEnabled());
        selection.setDefault(false);
        value = selection;
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    /**
     * A table selection value checks the items of its rows (now and after each reload).
     */
    @Override
    public void setValue(SValue newValue) {
        if (getAdvancedControl() instanceof TableSelectionControl) {
            STableSelectionValue selection = newValue instanceof STableSelectionValue
                    ? (STableSelectionValue) newValue.clone(getControlId()) : new STableSelectionValue(getControlId());
            if (newValue != null) {
                selection.setEnabled(newValue.isEnabled());
            }
            List<Integer> hashCodes = new ArrayList<Integer>();
            for (SFormValue row : selection.getRows()) {
                if (row.getDatasourceItem() != null) {
                    hashCodes.add(row.getDatasourceItem().hashCode());
                }
            }
            selection.setEmpty(selection.getRows().isEmpty());
            getAdapter().clearCheckedList();
            getAdapter().checkItemsWithHashCodes(hashCodes);
            value = selection;
            setEnabled(selection.isEnabled());
            if (sViewListener.wantReceive()) {
                sViewListener.onValueChanged(this);
            }
        } else {
            super.setValue(newValue);
        }
    }

    @Override
    public void clear() {
        setValue(null);
    }

    @Override
    public void refresh() {
        reload(false);
    }

    /**
     * A submit made from one of the cells changed the data.
     */
    @Override
    public void invalidated(Object source) {
        reload(true);
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    @Override
    public void onDataLoadingStarted(CellViewAdapter adapter) {
        // CellViewAdapter keeps the scroll position itself.
    }

    @Override
    public void onDataLoaded(CellViewAdapter adapter) {
        // The rows are redrawn by CellViewAdapter, checked rows restored by their hash codes.
    }

    @Override
    public void onDataLoadingError(CellViewAdapter adapter, Exception e) {
        // CellViewAdapter shows its error row.
        Log.e(TAG, "List " + getControlId() + " could not load", e);
    }
}
