package com.solrafen.snappii.ui.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.broadcastreceiver.SnappiiActionBroadcastReceiver;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;

import java.util.LinkedList;

/**
 * Form navigation of a running app. It keeps the stack of shown forms (their live form values) and
 * announces every change with a SnappiiActionBroadcastReceiver.INTENT_ACTION broadcast through
 * LocalBroadcastManager; the activity's SnappiiActionBroadcastReceiver then shows a FormFragment
 * for the control id in the tab content. A FormFragment takes the values of its form from
 * getCurrentFormValue().
 */
public class FormManager {

    private static final String TAG = FormManager.class.getSimpleName();

    /**
     * How a form was entered. The receiver hands "from" and "to" to the FormFragment.
     */
    public enum NavigationAction {
        DEFAULT, ENTER_TABLE_EDIT_FORM, NEAR_BY_ITEM_ENTER
    }

    private final LinkedList<Entry> stack = new LinkedList<Entry>();

    public FormManager() {
    }

    /**
     * Starts the navigation of a tab: the stack holds only this form, which is shown.
     */
    public synchronized void setRootForm(SFormValue formValue) {
        stack.clear();
        stack.push(new Entry(formValue, NavigationAction.DEFAULT, null, false));
        sendNavigation(formValue.getControlId(), 0, NavigationAction.DEFAULT, NavigationAction.DEFAULT, null, null, null);
    }

    public void pushForm(SFormValue formValue) {
        pushForm(formValue, NavigationAction.DEFAULT);
    }

    /**
     * Shows the form of formValue's control id over the current one; back returns to it.
     */
    public synchronized void pushForm(SFormValue formValue, NavigationAction action) {
        push(new Entry(formValue, action, null, false));
    }

    /**
     * Like pushForm, but the form answers with popFormWithResult: the form below then receives
     * the result and these start extras back.
     */
    public synchronized void pushFormForResult(SFormValue formValue, NavigationAction action, Bundle startExtras) {
        push(new Entry(formValue, action, startExtras, true));
    }

    /**
     * Values of the form on top of the stack (the one shown last), or null when nothing is shown.
     * The form view works on this very object, so returning to it shows what was entered.
     */
    public synchronized SFormValue getCurrentFormValue() {
        return stack.isEmpty() ? null : stack.peek().formValue;
    }

    /**
     * The form to show for a pushed control id: the config's form, or another control (a button
     * with child controls, a search button) shown as a form of its own pages. Null for an id the
     * config doesn't know.
     */
    public UniversalFormControl getFormControl(String controlId) {
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(controlId);
        if (control == null || control instanceof UniversalFormControl) {
            return (UniversalFormControl) control;
        }
        UniversalFormControl form = new UniversalFormControl(control);
        form.setPages(control.getPages());
        form.setFrameType(UniversalFormControl.FrameType.FULLSCREEN_VIEW);
        return form;
    }

    /**
     * True when the form on top was pushed for a result and shows formValue's control.
     */
    public synchronized boolean isWaitingForResult(String controlId) {
        return !stack.isEmpty() && stack.peek().forResult && stack.peek().formValue.getControlId().equals(controlId);
    }

    public synchronized boolean canGoBack() {
        return stack.size() > 1;
    }

    /**
     * Back: removes the top form and shows the one below.
     *
     * @return false when there is no form to go back to
     */
    public synchronized boolean popForm() {
        if (!canGoBack()) {
            return false;
        }
        Entry left = stack.pop();
        Entry shown = stack.peek();
        sendNavigation(shown.formValue.getControlId(), SnappiiActionBroadcastReceiver.BACK, left.action, shown.action,
                shown.startExtras, null, null);
        return true;
    }

    /**
     * Ends a form pushed for a result: the form below is shown and receives the result with the
     * start extras given to pushFormForResult.
     */
    public synchronized boolean popFormWithResult(SFormValue result) {
        if (!canGoBack()) {
            return false;
        }
        Entry left = stack.pop();
        Entry shown = stack.peek();
        sendNavigation(shown.formValue.getControlId(), SnappiiActionBroadcastReceiver.BACK, left.action, shown.action,
                shown.startExtras, result, left.startExtras != null ? left.startExtras : new Bundle());
        return true;
    }

    private void push(Entry entry) {
        NavigationAction from = stack.isEmpty() ? NavigationAction.DEFAULT : stack.peek().action;
        stack.push(entry);
        sendNavigation(entry.formValue.getControlId(), SnappiiActionBroadcastReceiver.FORWARD, from, entry.action,
                entry.startExtras, null, null);
    }

    private void sendNavigation(String controlId, int direction, NavigationAction from, NavigationAction to,
                                Bundle startExtras, SFormValue result, Bundle returnedStartExtras) {
        Intent intent = new Intent(SnappiiActionBroadcastReceiver.INTENT_ACTION);
        intent.putExtra(SnappiiActionBroadcastReceiver.CONTROL_ID, controlId);
        intent.putExtra(SnappiiActionBroadcastReceiver.NAVIGATION_DIRECTION, direction);
        intent.putExtra(SnappiiActionBroadcastReceiver.NAVIGATION_ACTION_FROM, from);
        intent.putExtra(SnappiiActionBroadcastReceiver.NAVIGATION_ACTION_TO, to);
        if (startExtras != null) {
            intent.putExtra(SnappiiActionBroadcastReceiver.START_EXTRAS, startExtras);
        }
        if (result != null) {
            intent.putExtra(SnappiiActionBroadcastReceiver.RESULT_FORM_VALUE, result);
            intent.putExtra(SnappiiActionBroadcastReceiver.RETURNED_START_EXTRAS, returnedStartExtras);
        }
        if (SnappiiApplication.getContext() == null) {
            Log.e(TAG, "No application context, navigation to " + controlId + " dropped");
            return;
        }
        LocalBroadcastManager.getInstance(SnappiiApplication.getContext()).sendBroadcast(intent);
    }

    private static class Entry {
        private final SFormValue formValue;
        private final NavigationAction action;
        private final Bundle startExtras;
        private final boolean forResult;

        private Entry(SFormValue formValue, NavigationAction action, Bundle startExtras, boolean forResult) {
            this.formValue = formValue;
            this.action = action;
            this.startExtras = startExtras;
            this.forResult = forResult;
        }
    }
}
