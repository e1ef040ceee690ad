package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.broadcastreceiver.SnappiiActionBroadcastReceiver;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SFormValue;

/**
 * Shows one form of the running app: the form of the control id in its arguments, with the values
 * the FormManager keeps for it. Arguments (as SnappiiActionBroadcastReceiver puts them):
 * "controlId", "action_from", "action_to", "navigationDirection", "start_arguments", and when a form
 * pushed for a result answered, "formResult" with "returned_start_arguments".
 */
public class FormFragment extends SnappiiBaseFragment {
    private static final String TAG = FormFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forms take part in the host's options menu (a login form hides the login item).
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        String controlId = arguments.getString(SnappiiActionBroadcastReceiver.CONTROL_ID);
        FormManager formManager = SnappiiApplication.getFormManager();
        UniversalFormControl control = SnappiiApplication.getConfig() == null ? null : formManager.getFormControl(controlId);
        if (control == null) {
            // E.g. restored by the fragment manager before the app's config is loaded again.
            Log.e(TAG, "No form to show for " + controlId);
            return new FrameLayout(getActivity());
        }

        FormView formView = FormView.createView(getActivity(), control);
        formView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        SFormValue formValue = formManager.getCurrentFormValue();
        if (formValue != null && controlId.equals(formValue.getControlId())) {
            formView.setValue(formValue);
        }
        formView.setStartArguments((FormManager.NavigationAction) arguments.getSerializable("action_to"),
                arguments.getBundle("start_arguments"));
        // A result is applied once; after a recreation the form value already holds it.
        if (savedInstanceState == null && arguments.containsKey("formResult")) {
            formView.setFormResult((SFormValue) arguments.getSerializable("formResult"),
                    arguments.getBundle("returned_start_arguments"));
        }
        return formView;
    }

    /**
     * Called after a login done by this form succeeded: the app is shown again for the user.
     */
    public void onLogin(UserLoginInfo userLoginInfo) {
        showAppForUser();
    }

    /**
     * Called after a sign-up done by this form succeeded: the app is shown again for the new user.
     */
    public void onSignup(UserLoginInfo userLoginInfo) {
        showAppForUser();
    }

    private void showAppForUser() {
        Activity activity = getActivity();
        if (activity instanceof TabBottomAppActivity) {
            ((TabBottomAppActivity) activity).renderApp();
            activity.invalidateOptionsMenu();
        }
    }
}
