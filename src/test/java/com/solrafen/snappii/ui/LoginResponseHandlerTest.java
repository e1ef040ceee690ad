/*
 * Sends logins through NewSnappiiRequestor to the backend and lets LoginResponseHandler turn the
 * answer into the app's user, then checks SnappiiApplication's current user, the stored user
 * settings, toasts and the handler's two callbacks. Successful logins are collected in logins and
 * failures counted in errors. The asynchronous path passes the handler's async handler to the
 * request; the synchronous path hands the requestor's returned answer to handleSyncLogin.
 */
package com.solrafen.snappii.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.SharedPreferences;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.PreferencesDelegate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The backend's answer to a login becomes the app's user (LoginResponseHandler); LoginUtils logs out. */
@RunWith(RobolectricTestRunner.class)
public class LoginResponseHandlerTest {
    private Activity activity;
    private NewSnappiiRequestor requestor;
    /**
     * Each successful login appends its user here.
     */
    private final List<UserLoginInfo> logins = new ArrayList<UserLoginInfo>();
    /**
     * A one-element array lets the error lambda change the count, since captured locals must be
     * effectively final.
     */
    private final int[] errors = {0};

    @Before
    public void setUp() throws Exception {
        Waiting.startBackend();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        requestor = new NewSnappiiRequestor(activity);
    }

    /**
     * showMessages decides whether this handler shows toasts.
     */
    private LoginResponseHandler handler(String email, String password, boolean showMessages) {
        LoginResponseHandler handler = new LoginResponseHandler(activity, email, password, logins::add, showMessages);
        handler.setErrorListener(() -> errors[0]++);
        return handler;
    }

    @Test
    public void aUserWhoLogsInIsTheAppsUserUntilLogout() throws Exception {
        requestor.getUserLogin("demo@example.com", "demo123", "1001", handler("demo@example.com", "demo123", true).getAsyncHandler());
        Waiting.until(() -> !logins.isEmpty());
        UserLoginInfo user = SnappiiApplication.getInstance().getUserInfo();
        assertSame(logins.get(0), user);
        assertEquals("demo@example.com", user.getEmail());
        SharedPreferences settings = PreferencesDelegate.getUserSettings();
        // After login the user's id is stored in the settings but the password is not.
        assertEquals(user.getId(), settings.getInt("userid", -1));
        assertNull(settings.getString("userpass", null));

        LoginUtils.logout(true, activity);
        assertSame(SnappiiApplication.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
        // Logging out restores the empty user and the no-user id, and the true argument shows the
        // logout toast.
        assertEquals(UserLoginInfo.NO_USER_ID, settings.getInt("userid", 0));
        assertEquals("", settings.getString("userpass", null));
        assertEquals("You have logged out.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedLoginSaysWhyAndAFormsLoginIsHandledQuietly() throws Exception {
        requestor.getUserLogin("demo@example.com", "wrong", "1001", handler("demo@example.com", "wrong", true).getAsyncHandler());
        Waiting.until(() -> errors[0] == 1);
        assertEquals("Login error: Email address and password do not match", ShadowToast.getTextOfLatestToast());
        assertSame(SnappiiApplication.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());

        // a form's login action answers on a background thread: no toast there
        handler("anna@example.com", "anna123", false).handleSyncLogin(null);
        assertEquals(2, errors[0]);
        assertEquals(1, ShadowToast.shownToastCount());
        handler("anna@example.com", "anna123", false)
                .handleSyncLogin(requestor.getUserLogin("anna@example.com", "anna123", "1001", null));
        assertEquals("anna@example.com", SnappiiApplication.getInstance().getUserInfo().getEmail());
        // Only the synchronous success has reached the login listener, because the refused login
        // added nothing.
        assertEquals(1, logins.size());
    }
}
