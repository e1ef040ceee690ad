/*
 * Checks the demo app's account buttons end to end. Setup opens app 1001 against the started
 * backend and switches to the fourth tab; tests then press buttons found by control ID on that
 * form and wait for the login state in SnappiiApplication, a toast or an alert dialog to change.
 * form() and button() look the fragment up again on every call, because logging in or out rebuilds
 * the form and swaps the login button for the logout one. The removal tests call
 * RemoveAccountButtonListener directly, once against the backend and once with a requestor whose
 * removeUser throws.
 */
package com.solrafen.snappii.ui.listeners;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.snappii.DemoForms;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.RemoveAccountButtonListener;
import com.solrafen.snappii.ui.view.FormView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** The demo app's account buttons on its "More" tab: log in, forgotten password, log out, remove the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountButtonsTest {
    private ActivityController<TabBottomAppActivity> controller;
    private TabBottomAppActivity activity;

    @Before
    public void openMoreTab() throws Exception {
        Waiting.startBackend();
        Intent intent = new Intent().putExtra("appid", 1001).putExtra("appname", "Demo App").putExtra("appversion", "1.0.2")
                .putExtra("isFinished", "false").putExtra("itunesversion", "1.0.0");
        controller = Robolectric.buildActivity(TabBottomAppActivity.class, intent).setup();
        activity = controller.get();
        // Any form at all means the first tab has loaded and the tab bar can be used.
        Waiting.until(() -> form() != null);
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(3).performClick();
        // The first tab's form is shown until the switch completes, so the wait checks for the
        // moreForm control id.
        Waiting.until(() -> form() != null && "moreForm".equals(form().getControlId()));
    }

    @After
    public void destroy() {
        // Destroyed after every test so that no activity carries over into the next one.
        controller.destroy();
    }

    private FormView form() {
        Fragment shown = activity.getFragmentManager().findFragmentById(android.R.id.tabcontent);
        // Null while the fragment is missing, is not a FormFragment, or has no FormView yet, so
        // waits can poll it.
        return shown instanceof FormFragment && shown.getView() instanceof FormView ? (FormView) shown.getView() : null;
    }

    private View button(String controlId) {
        // The tests rely on this being null when the shown form lacks the control, for example the
        // login button once a user is logged in.
        return form() == null ? null : DemoForms.find(form(), controlId);
    }

    /** Presses the login button and returns the login dialog it shows. */
    private Dialog openLogin() {
        button("loginButton").performClick();
        // Runs the pending fragment transaction, so the dialog can be found by its tag right away.
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    @Test
    public void theLoginButtonLogsTheUserInAndTheLogoutButtonOut() throws Exception {
        Dialog login = openLogin();
        ((TextView) login.findViewById(R.id.txt_login_email)).setText("demo@example.com");
        ((TextView) login.findViewById(R.id.txt_login_password)).setText("demo123");
        login.findViewById(R.id.btn_login).performClick();
        // Compared by identity with EMPTY_USER; it also waits for the logout button, because the
        // form is rebuilt after the login.
        Waiting.until(() -> SnappiiApplication.getInstance().getUserInfo() != SnappiiApplication.EMPTY_USER
                && button("logoutButton") != null);
        assertNull(button("loginButton"));

        button("logoutButton").performClick();
        Waiting.until(() -> button("loginButton") != null);
        // Logging out puts back the very EMPTY_USER instance.
        assertSame(SnappiiApplication.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
    }

    @Test
    public void forgotPasswordAsksTheServerAndShowsItsAnswer() throws Exception {
        Dialog login = openLogin();
        TextView email = (TextView) login.findViewById(R.id.txt_login_email);
        View forgot = login.findViewById(R.id.btn_forgot_password);
        email.setText("demo@example.com");
        forgot.performClick();
        // A known email gets the app's own confirmation text.
        Waiting.until(() -> activity.getString(R.string.emailButtonTappedMessage).equals(ShadowToast.getTextOfLatestToast()));
        email.setText("nobody@example.com");
        forgot.performClick();
        // An unknown email gets the server's message.
        Waiting.until(() -> "There is no user with this email address".equals(ShadowToast.getTextOfLatestToast()));

        // Offline, no request is made: the no-connection dialog is checked at once, without
        // waiting.
        DemoForms.connected(activity, false);
        forgot.performClick();
        assertEquals(activity.getString(R.string.noInternetConnection), DemoForms.dialogMessage());
    }

    @Test
    public void removingTheAccountAfterConfirmationDeletesTheUserOnTheServerAndLogsOut() throws Exception {
        NewSnappiiRequestor requestor = new NewSnappiiRequestor(activity);
        String email = "leaving" + System.nanoTime() + "@example.com";
        // With a null handler the call runs synchronously and returns its result; the optional
        // fields go as empty strings.
        NewSnappiiRequestor.SyncCallResult signedUp = requestor.signupUser(email, "Leaving", "pw1", "", "", "", "", "", "", "", null);
        new LoginResponseHandler(activity, email, "pw1", user -> { }, false).handleSyncLogin(signedUp);
        assertEquals(email, SnappiiApplication.getInstance().getUserInfo().getEmail());

        new RemoveAccountButtonListener(activity, requestor).execute();
        // execute first asks for confirmation and removes nothing yet.
        assertEquals(activity.getString(R.string.removeAccountConfirmationMessage), DemoForms.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming queues the removal on the main thread; idling runs it before the checks.
        ShadowLooper.idleMainLooper();
        assertSame(SnappiiApplication.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
        // A synchronous login for the removed email now fails; the app id passed is a plain
        // placeholder string.
        assertEquals("There is no user with this email address", requestor.getUserLogin(email, "pw1", "x", null).errorMessage);
    }

    @Test
    public void aRemovalThatFailsLeavesTheUserLoggedIn() {
        UserLoginInfo user = new UserLoginInfo();
        user.setId(7);
        // Set only locally, with id 7, so nothing is sent to the server before the removal.
        SnappiiApplication.getInstance().setUserInfo(user);
        // A requestor whose removeUser throws, as when the network is unreachable.
        NewSnappiiRequestor offline = new NewSnappiiRequestor(activity) {
            @Override
            public String removeUser(AsyncHandler<String> handler) throws IOException {
                throw new IOException("Network is unreachable");
            }
        };
        new RemoveAccountButtonListener(activity, offline).execute();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The same user instance stays set after the failed removal.
        assertSame(user, SnappiiApplication.getInstance().getUserInfo());
    }
}
