package com.solrafen.snappii.ui.adapters;

import android.content.Context;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.view.CellViewAdapter;
import com.solrafen.snappii.ui.view.SBaseListView;
import com.solrafen.snappii.utils.FavoritesUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of a favorites list. A reference row stands for an item of another data source; that item
 * is loaded when it is first asked for and kept until the list loads again.
 */
public class FavoritesCellViewAdapter extends CellViewAdapter {
    private final Map<String, DatasourceItem> referencedItems = new HashMap<String, DatasourceItem>();

    public FavoritesCellViewAdapter(Context ctx, SBaseListView advancedListView, DataSourceAdapter dsAdapter) {
        super(ctx, advancedListView, dsAdapter);
    }

    /**
     * The item a reference row points at, or the row itself when that item can't be found.
     */
    public DatasourceItem getReferencedItem(DatasourceItem item) {
        String key = item.getRawValues().get(FavoritesUtils.PARENT_DATA_SOURCE_ID) + "_"
                + item.getRawValues().get(FavoritesUtils.REFERENCE_PRIMARY_KEY);
        DatasourceItem referenced = referencedItems.get(key);
        if (referenced == null) {
            List<DatasourceItem> loaded = FavoritesUtils.loadReferencedItems(Collections.singletonList(item));
            if (loaded.isEmpty()) {
                return item;
            }
            referenced = loaded.get(0);
            referencedItems.put(key, referenced);
        }
        return referenced;
    }

    @Override
    public void onDataLoaded(DataSourceAdapter adapter) {
        referencedItems.clear();
        super.onDataLoaded(adapter);
    }
}
