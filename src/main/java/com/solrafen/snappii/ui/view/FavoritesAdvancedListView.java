/*
 * Shows favorites in an advanced list, where each row is either a copy or a reference to another
 * data source item. Selecting a row shows a detail form chosen for that item: the form id stored
 * in the favorite, or else the list's detail control. Forms are built once and cached by control
 * id, and reference rows show the referenced item, fetched through FavoritesCellViewAdapter.
 * Editing a copy row uses the inherited edit. Editing a reference row opens a rename dialog that
 * saves the name through DataSourceManager and puts the old name back if saving fails.
 */
package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUpdateResult;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.adapters.FavoritesCellViewAdapter;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FavoritesAdvancedListView extends  SAdvancedListView {
    /**
     * Detail forms cached by control id, so switching between rows reuses one FormView per form.
     */
    private Map<String, FormView> detailsViewMap = new HashMap<String, FormView>();

    public FavoritesAdvancedListView(Context context, AdvancedControl control, DatasourceItem item) {
        super(context, control, item);
    }

    public static FavoritesAdvancedListView createView(Context context, AdvancedControl control, DatasourceItem item){
        return new FavoritesAdvancedListView(context, control, item);
    }
    @Override
    protected void loadDataToDetailView(DatasourceItem item) {
        // The form currently shown is cached under its own id before it can be swapped out.
        if(detailsView !=null && !detailsViewMap.containsKey(detailsView.getControlId())) {
            detailsViewMap.put(detailsView.getControlId(), detailsView);
        }
        String controlId = FavoritesUtils.getDetailViewId(item);
        if(StringUtils.isEmpty(controlId)) {
            controlId = getAdvancedControl().getListDetail().getControlId();
        }
        // A missing form is built from getDetailsControl with a framed frame type.
        if(!detailsViewMap.containsKey(controlId)){
            UniversalFormControl detailsControl = getDetailsControl(item);
            detailsControl.setFrameType(UniversalFormControl.FrameType.FRAMED_VIEW);
            FormView detailsView = FormView.createView(getContext(), detailsControl);
            detailsViewMap.put(controlId, detailsView);
        }
        // The container holds one detail form at index 0. It is replaced only when the shown
        // form's id differs, and only when some form is already shown.
        if(detailsView != null && !detailsView.getControlId().equals(controlId)){
            detailsViewContainer.removeView(detailsView);
            detailsView = detailsViewMap.get(controlId);
            detailsViewContainer.addView(detailsView, 0);
        }
        super.loadDataToDetailView(getOriginalItem(item));
    }

    @Override
    protected void showDetailsScreen(DatasourceItem item, UniversalFormControl detailsControl){
        // The passed control is ignored and the form is chosen from the item. The referenced item
        // is shown only when the favorite stores its own form id.
        super.showDetailsScreen(StringUtils.isEmpty(FavoritesUtils.getDetailViewId(item))?item:getOriginalItem(item),
                getDetailsControl(item));
    }

    private DatasourceItem getOriginalItem(DatasourceItem item){
        // The cast holds because createCellViewAdapter always builds a FavoritesCellViewAdapter.
        return FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE ?
                ((FavoritesCellViewAdapter) getAdapter()).getReferencedItem(item):item;
    }
    /**
     * A favorite is renamed in place; only a copied row needs the detail form.
     */
    @Override
    protected boolean hasItemEdit() {
        return true;
    }

    @Override
    public void onItemEdit(final CellViewAdapter adapter, final int postition) {
        final DatasourceItem item = adapter.getItem(postition);
        if(FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.COPY){
            super.onItemEdit(adapter, postition);
            return;
        }

        // The dialog is filled with the row's current display name.
        String title = item.getValues().get(FavoritesUtils.FAVORITES_ROW_NAME).getTextValue();
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        alert.setTitle("Enter name");

        final EditText input = new EditText(getContext());
        alert.setView(input);
        input.setText(title);
        alert.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String name = input.getText().toString();
                String message;
                // An empty name closes the dialog with no change and no message.
                if(!StringUtils.isEmpty(name)) {
                    // put returns the previous raw name, which is kept so a failed update can
                    // restore it.
                    final String oldName = item.getRawValues().put(FavoritesUtils.FAVORITES_ROW_NAME, name);
                    try {
                        DataSourceManager dataSourceManager = DataSourceManager.getInstance();
                        DataSourceUpdateResult dataSourceUpdateResult = dataSourceManager.update(item.getDataSourceId(), item.getPrimaryKey(), item.getRawValues());

                        if (!dataSourceUpdateResult.isSuccess()) {
                            item.getRawValues().put(FavoritesUtils.FAVORITES_ROW_NAME, oldName);
                            message = Utils.getLocalString("error");
                        } else {
                            message = Utils.getLocalString("formSubmissionMessage");
                            // The display value and list refresh happen only after a successful
                            // update.
                            item.getValues().get(FavoritesUtils.FAVORITES_ROW_NAME).setTextValue(name);
                            FavoritesAdvancedListView.this.getAdapter().notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        // Any exception during the update shows the error message instead, and the
                        // row keeps its old name.
                        Log.e(SBaseListView.TAG, e.getMessage(), e);
                        item.getRawValues().put(FavoritesUtils.FAVORITES_ROW_NAME, oldName);
                        message = Utils.getLocalString("error");
                    }
                    Toast.makeText(FavoritesAdvancedListView.this.getContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        });

        alert.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }


    protected UniversalFormControl getDetailsControl(DatasourceItem item) {
        UniversalFormControl control;
        // A reference row with a stored form id uses that config control. Every other case uses
        // the list's detail control.
        if(FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            String detailViewId = FavoritesUtils.getDetailViewId(item);
            control = StringUtils.isEmpty(detailViewId) ? getAdvancedControl().getListDetail()
                    : (UniversalFormControl) SnappiiApplication.getConfig().getControlById(detailViewId);
        } else {
            control = getAdvancedControl().getListDetail();
        }

        return control;
    }

    @Override
    protected CellViewAdapter createCellViewAdapter(Context context, DataSourceAdapter dataSourceAdapter){
        CellViewAdapter cellViewAdapter = new FavoritesCellViewAdapter(context, FavoritesAdvancedListView.this, dataSourceAdapter);
        // The list itself is registered as the adapter's invalidate listener.
        cellViewAdapter.setInvalidateListener(FavoritesAdvancedListView.this);
        return cellViewAdapter;
    }


}
