package com.solrafen.snappii.database;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;

import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Test support of the data side: the demo app's config with extra data sources and controls, and where items. */
public final class DataTestSupport {

    private DataTestSupport() {
    }

    /** Makes the demo config plus the given JSON arrays of data sources and controls the app's config. */
    public static Activity loadDemoConfig(String extraDataSources, String extraControls) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String text = new String(Files.readAllBytes(Paths.get("stubs/backend/data/config-1001.json")), "UTF-8");
        JsonObject root = new JsonParser().parse(text).getAsJsonObject();
        root.getAsJsonArray("dataSources").addAll(new JsonParser().parse(extraDataSources).getAsJsonArray());
        root.add("controls", new JsonParser().parse(extraControls));
        SnappiiApplication.setConfig(Config.parse(activity, root.toString(), 0));
        return activity;
    }

    public static WhereItem where(String fieldId, String type, AdvancedSearchCondition condition, String value, String comparator) {
        WhereItem item = new WhereItem(new DataField(fieldId, type, false));
        item.setCondition(condition);
        item.setQueryVarValue("single", value);
        item.setComparator(comparator);
        return item;
    }
}
