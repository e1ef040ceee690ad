package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.ViewParent;
import android.widget.Toast;

import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataSourceAddResult;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.Utils;

/**
 * Button that adds an item to the user's favorites: the item of the list row it sits on (set by
 * the row), or else the item of the form it sits on, with the form that shows it (the list's
 * detail form, or that form). Its action (execute) is what a click runs.
 */
public class SAddToFavoritesButtonView extends SCustomButtonView implements Executor {
    private static final String TAG = SAddToFavoritesButtonView.class.getSimpleName();

    private DatasourceItem datasourceItem;

    public SAddToFavoritesButtonView(Context context) {
        super(context);
    }

    public static SView createView(Context context, SnappiiButton control) {
        SAddToFavoritesButtonView view = new SAddToFavoritesButtonView(context);
        view.setUp(control);
        return view;
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    /**
     * The form that shows the item: the detail form of the list the row sits in, or the form the
     * button sits on.
     */
    private String findDetailViewId() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof SBaseListView) {
                UniversalFormControl listDetail = ((SBaseListView) parent).getAdvancedControl().getListDetail();
                return listDetail != null ? listDetail.getControlId() : null;
            }
            if (parent instanceof FormView) {
                return ((FormView) parent).getControlId();
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * The row's item, or the item of the nearest enclosing form.
     */
    private DatasourceItem findItem() {
        if (datasourceItem != null) {
            return datasourceItem;
        }
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof FormView) {
                SFormValue formValue = ((FormView) parent).getValue();
                return formValue != null ? formValue.getDatasourceItem() : null;
            }
            parent = parent.getParent();
        }
        return null;
    }

    @Override
    public void execute() {
        DatasourceItem item = findItem();
        String message;
        if (item == null || item.isEmpty()) {
            Log.e(TAG, "No item to add to the favorites for " + getControlId());
            message = Utils.getLocalString("error", "Error");
        } else {
            try {
                DataSourceAddResult result = FavoritesUtils.addToFavorites(item, findDetailViewId());
                message = result.isSuccess() ? Utils.getLocalString("addedToFavoritesMessage", "Added to favorites")
                        : Utils.getLocalString("error", "Error");
            } catch (Exception e) {
                Log.e(TAG, "Can't add item " + item.getPrimaryKey() + " to the favorites", e);
                message = Utils.getLocalString("error", "Error");
            }
        }
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }
}
