package com.solrafen.snappii.utils;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceAddResult;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceSelectResult;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SelectDataQuery;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of a FAVORITES data source either copy an item (COPY) or point at it (REFERENCE): a
 * reference row holds the item's data source and primary key, and a mapping from its own fields
 * to the item's fields, whose values it shows.
 */
public class FavoritesUtils {
    private static final String TAG = FavoritesUtils.class.getSimpleName();

    public static final String FAVORITES_MODE = "favoritesMode";
    public static final String REFERENCE_MODE_VALUE = "Reference";
    public static final String PARENT_DATA_SOURCE_ID = "parentDataSourceId";
    public static final String REFERENCE_PRIMARY_KEY = "referencePrimaryKey";
    /**
     * A JSON object: favorites field id to the referenced item's field id.
     */
    public static final String REFERENCE_MAPPING = "referenceMapping";
    public static final String DETAIL_VIEW_ID = "detailViewId";
    public static final String FAVORITES_ROW_NAME = "favoritesRowName";

    public enum FavoritesMode {
        COPY, REFERENCE
    }

    private FavoritesUtils() {
    }

    public static FavoritesMode getItemMode(DatasourceItem item) {
        return REFERENCE_MODE_VALUE.equals(item.getRawValues().get(FAVORITES_MODE)) ? FavoritesMode.REFERENCE : FavoritesMode.COPY;
    }

    /**
     * The form that shows the referenced item, or null to use the list's detail form.
     */
    public static String getDetailViewId(DatasourceItem item) {
        return item.getRawValues().get(DETAIL_VIEW_ID);
    }

    /**
     * Loads the items the given reference rows point at, one query per referenced data source.
     * A data source that cannot be read is logged and skipped.
     */
    public static List<DatasourceItem> loadReferencedItems(List<DatasourceItem> referenceItems) {
        Map<Integer, List<String>> keysByDataSource = new LinkedHashMap<Integer, List<String>>();
        for (DatasourceItem item : referenceItems) {
            Integer dataSourceId = Integer.valueOf(item.getRawValues().get(PARENT_DATA_SOURCE_ID));
            if (!keysByDataSource.containsKey(dataSourceId)) {
                keysByDataSource.put(dataSourceId, new ArrayList<String>());
            }
            keysByDataSource.get(dataSourceId).add(item.getRawValues().get(REFERENCE_PRIMARY_KEY));
        }
        List<DatasourceItem> result = new ArrayList<DatasourceItem>();
        for (Map.Entry<Integer, List<String>> entry : keysByDataSource.entrySet()) {
            DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(entry.getKey());
            if (dataSource == null) {
                continue;
            }
            List<WhereItem> whereItems = new ArrayList<WhereItem>();
            for (String key : entry.getValue()) {
                WhereItem keyItem = new WhereItem(dataSource.getPrimaryKeyField());
                keyItem.setCondition(AdvancedSearchCondition.EQUALS);
                keyItem.setQueryVarValue("single", key);
                keyItem.setComparator(WhereItem.OR);
                whereItems.add(keyItem);
            }
            SelectDataQuery query = new SelectDataQuery();
            query.setDataSourceId(entry.getKey());
            query.setWhereItems(whereItems);
            try {
                DataSourceSelectResult selectResult = DataSourceManager.getInstance().selectSync(query);
                for (DatasourceItem item : selectResult.getItems()) {
                    if (item.getDataSourceId() == null) {
                        item.setDataSourceId(entry.getKey());
                    }
                    result.add(item);
                }
            } catch (Exception e) {
                Log.e(TAG, "on loading referenced items of " + entry.getKey(), e);
            }
        }
        return result;
    }

    /**
     * Adds a REFERENCE row for the item to the app's FAVORITES data source. The row maps each of
     * its fields that the item's data source also has to that field, copies those values, and is
     * named after the item's first filled visible field. A non-blank detailViewId is the form that
     * opens the row.
     */
    public static DataSourceAddResult addToFavorites(DatasourceItem item, String detailViewId) throws Exception {
        DataSource favorites = null;
        for (DataSource dataSource : SnappiiApplication.getConfig().getDataSources()) {
            if (dataSource.getType() == DataSource.Type.FAVORITES) {
                favorites = dataSource;
                break;
            }
        }
        if (favorites == null) {
            throw new IllegalStateException("The app has no favorites data source");
        }
        if (item.getDataSourceId() == null || StringUtils.isBlank(item.getPrimaryKey())) {
            throw new IllegalArgumentException("Only a stored row can be a favorite");
        }
        DataSource itemDataSource = SnappiiApplication.getConfig().getDataSourceById(item.getDataSourceId());
        Map<String, String> row = new HashMap<String, String>();
        JsonObject mapping = new JsonObject();
        for (DataField field : favorites.getFields()) {
            if (itemDataSource.getFieldById(field.getId()) != null && item.getRawValues().containsKey(field.getId())) {
                mapping.addProperty(field.getId(), field.getId());
                row.put(field.getId(), item.getRawValues().get(field.getId()));
            }
        }
        String name = "";
        for (DataField field : itemDataSource.getFields()) {
            String value = item.getRawValues().get(field.getId());
            if (!field.isHidden() && StringUtils.isNotBlank(value)) {
                name = value;
                break;
            }
        }
        row.put(FAVORITES_MODE, REFERENCE_MODE_VALUE);
        row.put(PARENT_DATA_SOURCE_ID, String.valueOf(item.getDataSourceId()));
        row.put(REFERENCE_PRIMARY_KEY, item.getPrimaryKey());
        row.put(REFERENCE_MAPPING, mapping.toString());
        row.put(FAVORITES_ROW_NAME, name);
        if (StringUtils.isNotBlank(detailViewId)) {
            row.put(DETAIL_VIEW_ID, detailViewId);
        }
        return DataSourceManager.getInstance().add(favorites.getId(), row);
    }

    /**
     * Reads a reference mapping; blank or unreadable text gives an empty mapping.
     */
    public static Map<String, String> parseMapping(String mapping) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (StringUtils.isNotBlank(mapping)) {
            try {
                JsonObject json = new JsonParser().parse(mapping).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    result.put(entry.getKey(), entry.getValue().getAsString());
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Bad favorites mapping: " + mapping, e);
            }
        }
        return result;
    }
}
