/*
 * Starts login in one of two ways. Without a configured default login form, it shows a
 * LoginFragment dialog; otherwise it pushes that form onto the form manager.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.FragmentTransaction;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.view.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class LoginClickListener implements Executor {

    private TabBottomAppActivity activity;

    public LoginClickListener(TabBottomAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        Config config = SnappiiApplication.getConfig();
        if (StringUtils.isBlank(config.getDefaultLoginFormId())) {
            FragmentTransaction ft = this.activity.getFragmentManager().beginTransaction();
            LoginFragment loginFragment = new LoginFragment();
            // After login through the dialog, the app is re-rendered and the options menu rebuilt
            // so both reflect the logged-in state.
            loginFragment.setLoginListener(new LoginListener() {
                @Override
                public void onLogin(UserLoginInfo userInfo) {
                    activity.renderApp();
                    activity.invalidateOptionsMenu();
                }
            });
            loginFragment.show(ft, "dialog");
        } else {
            // The form path sets no callback here, so whatever follows login is left to the pushed
            // form.
            SFormValue value = new SFormValue(config.getDefaultLoginFormId());
            SnappiiApplication.getFormManager().pushForm(value);
        }
    }
}
