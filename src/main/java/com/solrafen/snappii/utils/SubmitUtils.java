package com.solrafen.snappii.utils;

import android.content.Context;
import android.util.Log;

import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.database.FormSubmitTaskHelper;
import com.solrafen.snappii.database.FormSubmitTaskRecord;
import com.solrafen.snappii.ui.view.FormAction;
import com.solrafen.snappii.ui.view.SFormValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and stores the outgoing tasks of form submissions.
 */
public class SubmitUtils {

    private static final String TAG = SubmitUtils.class.getSimpleName();

    /**
     * A task for the form's values and a list of the control's actions of its own, which the
     * submit may shorten. A PDF form (also one shown full screen inside a form) brings its PDF
     * control's actions, which leave out email; a control with no actions (a list's add/edit form)
     * gets none. The task holds a copy of the values, so preparing them for the submit (uploads,
     * radio groups) does not change the form on screen.
     */
    public static FormSubmitTaskRecord compileSubmitTask(Context context, SnappiiButton control, SFormValue formValue) {
        List<FormAction> actions = new ArrayList<FormAction>();
        if (PdfFormControl.isPdfFormControl(control)) {
            actions.addAll(PdfFormControl.getPdfControl(control).getActions());
        } else if (control instanceof UniversalFormControl) {
            actions.addAll(((UniversalFormControl) control).getActions());
        }
        return new FormSubmitTaskRecord(formValue.clone(formValue.getControlId()), new Actions(actions));
    }

    /**
     * Stores the task in the outgoing queue, where it stays until a submit marks it finished. A
     * failure is logged.
     */
    public static void saveFormToOutgoing(Context context, FormSubmitTaskRecord record) {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        try {
            helper.create(record);
        } catch (Exception e) {
            Log.e(TAG, "on save form to outgoing", e);
        } finally {
            helper.close();
        }
    }
}
