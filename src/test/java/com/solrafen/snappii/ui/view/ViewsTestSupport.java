/*
 * Helpers for the view tests. startWithDemoConfig builds a plain activity and sets the parsed demo
 * config on the application. showForm needs that config, because it looks the form control up
 * through the application's form manager. find walks the view tree depth-first and returns the
 * first SView with a matching control id, or null.
 */
package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.UniversalFormControl;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Test support of the views: the demo app's config and its forms, built as the app builds them. */
final class ViewsTestSupport {

    private ViewsTestSupport() {
    }

    static Activity startWithDemoConfig() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The path is relative, so the tests must run from the directory that holds stubs/.
        String text = new String(Files.readAllBytes(Paths.get("stubs/backend/data/config-1001.json")), "UTF-8");
        SnappiiApplication.setConfig(Config.parse(activity, text, 0));
        return activity;
    }

    /** Shows the form of that id as the activity's content, with the given value. */
    static FormView showForm(Activity activity, SFormValue value) {
        UniversalFormControl control = SnappiiApplication.getFormManager().getFormControl(value.getControlId());
        FormView form = FormView.createView(activity, control);
        activity.setContentView(form);
        form.setValue(value);
        // Runs the work queued on the main looper while the form was built and filled, so it is
        // done before the caller inspects the form.
        ShadowLooper.idleMainLooper();
        return form;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, String controlId) {
        if (root instanceof SView && controlId.equals(((SView) root).getControlId())) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), controlId);
                if (found != null) {
                    return (T) found;
                }
            }
        }
        return null;
    }
}
