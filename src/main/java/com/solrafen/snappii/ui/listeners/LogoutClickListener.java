/*
 * Logs the user out through LoginUtils with false as the flag, then re-renders the activity so the
 * interface reflects the logged-out state.
 */
package com.solrafen.snappii.ui.listeners;

import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.utils.LoginUtils;

public class LogoutClickListener implements Executor {

    private TabBottomAppActivity activity;

    public LogoutClickListener(TabBottomAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        LoginUtils.logout(false, activity);
        activity.renderApp();
    }
}
