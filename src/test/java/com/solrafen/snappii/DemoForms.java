package com.solrafen.snappii;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SelectDataQuery;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SFormValue;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Test support of the buttons and submits: the demo app's forms built by the app's code, and the backend's rows. */
public final class DemoForms {

    /** An activity with the demo app's config and strings loaded, and the backend stand-in started. */
    public static Activity start() throws Exception {
        Waiting.startBackend();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String text = new String(Files.readAllBytes(Paths.get("stubs/backend/data/config-1001.json")), "UTF-8");
        SnappiiApplication.setConfig(Config.parse(activity, text, 0));
        SnappiiApplication.getInstance().setLocalizationStrings(Utils.getLocalizationMap(activity));
        return activity;
    }

    /** Shows the form of the value as the activity's content. */
    public static FormView show(Activity activity, SFormValue value) {
        FormView form = FormView.createView(activity, SnappiiApplication.getFormManager().getFormControl(value.getControlId()));
        activity.setContentView(form);
        form.setValue(value);
        ShadowLooper.idleMainLooper();
        return form;
    }

    /** The view of the control inside the form, or null. */
    public static View find(View view, String controlId) {
        if (view instanceof SView && !(view instanceof FormView) && controlId.equals(((SView) view).getControlId())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), controlId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void connected(Context context, boolean connected) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The backend's row of the data source whose field has the value (any row for a null field), asked for as the app asks. */
    public static DatasourceItem row(int dataSourceId, String field, String value) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query, DataSourceManager.DataSourceType.GLOBAL).getItems()) {
            if (field == null || value.equals(item.getRawValues().get(field))) {
                return item;
            }
        }
        return null;
    }

    /** The message and the title of the latest dialog, or null. */
    public static String dialogMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    public static String dialogTitle() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
