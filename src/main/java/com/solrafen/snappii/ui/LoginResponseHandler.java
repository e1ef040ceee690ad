package com.solrafen.snappii.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SHttpException;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the backend's answer to a login or sign-up. A user (id other than -1) becomes the app's
 * logged-in user and is stored in the user settings (never its password), then the LoginListener
 * gets it. Otherwise the error listener is told and, when messages are shown, a toast says why.
 */
public class LoginResponseHandler {
    private static final String TAG = LoginResponseHandler.class.getSimpleName();

    public interface OnErrorListener {
        void onError();
    }

    private final Context context;
    private final String email;
    private final String password;
    private final LoginListener loginListener;
    private final boolean showMessages;
    private OnErrorListener errorListener;

    public LoginResponseHandler(Context context, String email, String password, LoginListener loginListener) {
        this(context, email, password, loginListener, true);
    }

    /**
     * showMessages false keeps the handler off the UI, as needed when the answer is handled on a
     * background thread.
     */
    public LoginResponseHandler(Context context, String email, String password, LoginListener loginListener, boolean showMessages) {
        this.context = context;
        this.email = email;
        this.password = password;
        this.loginListener = loginListener;
        this.showMessages = showMessages;
    }

    public void setErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * The handler to pass to NewSnappiiRequestor.getUserLogin/signupUser.
     */
    public AsyncHandler<UserLoginInfo> getAsyncHandler() {
        return new AsyncHandler<UserLoginInfo>() {
            @Override
            public void onSuccess(UserLoginInfo info) {
                handleUser(info);
            }

            @Override
            public void onError(Exception e) {
                String message = e.getMessage();
                if (e instanceof SHttpException && StringUtils.isNotBlank(((SHttpException) e).getSnappiiMessage())) {
                    message = ((SHttpException) e).getSnappiiMessage();
                }
                fail(message);
            }
        };
    }

    /**
     * Handles the answer of a synchronous login or sign-up call; null means the request failed.
     */
    public void handleSyncLogin(NewSnappiiRequestor.SyncCallResult callResult) {
        if (callResult == null) {
            fail("No connection to the server");
        } else if (callResult.hasError()) {
            fail(callResult.errorMessage);
        } else {
            handleUser(UserLoginInfo.parseFromString(callResult.validResponse));
        }
    }

    private void handleUser(UserLoginInfo info) {
        if (info == null || info.getId() == UserLoginInfo.NO_USER_ID) {
            fail("Email address and password do not match");
            return;
        }
        if (StringUtils.isEmpty(info.getEmail())) {
            info.setEmail(email);
        }
        SnappiiApplication.getInstance().setUserInfo(info);

        SharedPreferences.Editor editor = PreferencesDelegate.getUserSettings().edit();
        editor.putString("username", info.getName());
        editor.putInt("userid", info.getId());
        editor.putString("useremail", info.getEmail());
        editor.putString("memberid", info.getMemberId());
        editor.putString("usertype", info.getUserType());
        editor.remove("userpass");
        editor.apply();

        if (loginListener != null) {
            loginListener.onLogin(info);
        }
    }

    private void fail(String message) {
        Log.e(TAG, "Login failed: " + message);
        if (showMessages && context != null) {
            String text = Utils.getLocalString("loginErrorTitle", "Login error");
            if (StringUtils.isNotBlank(message)) {
                text += ": " + message;
            }
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
        if (errorListener != null) {
            errorListener.onError();
        }
    }
}
