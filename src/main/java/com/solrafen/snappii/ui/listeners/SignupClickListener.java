/*
 * Reads the app config on each execute, so the default sign-up form is checked at click time. The
 * activity hosts the dialog, and the login callback later re-renders it.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.FragmentTransaction;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.fragments.SignupFragment;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.view.SFormValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Starts sign-up: the sign-up dialog fragment when no default sign-up form is configured,
 * otherwise pushes that form.
 */
public class SignupClickListener implements Executor {

    private TabBottomAppActivity activity;

    public SignupClickListener(TabBottomAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        Config config = SnappiiApplication.getConfig();
        // isBlank treats a null, empty or whitespace-only id alike, so any of them leads to the
        // dialog.
        if (StringUtils.isBlank(config.getDefaultSignUpFormId())) {
            FragmentTransaction ft = this.activity.getFragmentManager().beginTransaction();
            SignupFragment signupFragment = new SignupFragment();
            signupFragment.setListener(new LoginListener() {
                @Override
                public void onLogin(UserLoginInfo userInfo) {
                    // The signed-up user is logged in: the app is shown for that user.
                    activity.renderApp();
                    // Asks the framework to rebuild the options menu, so its items are worked out
                    // again for the logged-in user.
                    activity.invalidateOptionsMenu();
                }
            });
            // show adds the dialog to this transaction under the tag "dialog" and commits it.
            signupFragment.show(ft, "dialog");
        } else {
            // The value carries only the form id; no data source row or parent is given to the
            // pushed form.
            SFormValue value = new SFormValue(config.getDefaultSignUpFormId());
            SnappiiApplication.getFormManager().pushForm(value);
        }
    }
}
