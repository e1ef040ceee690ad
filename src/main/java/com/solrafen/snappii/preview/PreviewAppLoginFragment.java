/*
 * Shows a login form and signs the user in through the shared network requestor. The login button
 * and the keyboard's Done action both call login, which hides the keyboard and checks
 * connectivity. doLogin then starts the request under a progress dialog. On success, the callback
 * stores the returned user in the application and in user preferences and notifies a LoginListener
 * host; on failure it shows an error toast. Each path dismisses the dialog held in the shared
 * field.
 */
package com.solrafen.snappii.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SHttpException;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;

public class PreviewAppLoginFragment extends Fragment {
    private static final String TAG = PreviewAppLoginFragment.class.getSimpleName();

    private EditText txtLogin, txtPass;
    /**
     * Kept in a field so the asynchronous callbacks can dismiss the dialog that doLogin opened.
     */
    private ProgressDialog dialog;
    private NewSnappiiRequestor requestor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The form is inflated with a no-title-bar platform theme, whatever the host activity's
        // theme is.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_NoTitleBar);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        final ViewGroup layout = (ViewGroup) localInflater.inflate(R.layout.preview_login_layout, container, false);
        txtLogin = (EditText)layout.findViewById(R.id.txt_preview_login);
        txtPass = (EditText)layout.findViewById(R.id.txt_preview_password);
        txtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only Done submits the form; other editor actions return false, so default
                // handling continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login(v);
                    result = true;
                }
                return result;
            }
        });

        requestor = SnappiiApplication.getRequestor();

        final Button loginButton = (Button) layout.findViewById(R.id.btn_preview_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(v);
            }
        });

        return layout;
    }

    private void login(View v) {
        // Uses the window token of the view that triggered login to hide the soft keyboard before
        // any dialog appears.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // When offline, only an alert is shown and no request is made.
        if (!Utils.isConnected()) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.networkErrorTitle));
            alertDialog.setMessage(getString(R.string.loginErrorTitle) + ": Not connected to internet.");
            alertDialog.show();
        } else {
            // The inputs are sent exactly as typed, including empty strings.
            String username = txtLogin.getText().toString();
            String password = txtPass.getText().toString();
            doLogin(username, password);
        }
    }

    private void doLogin(final String login, final String password) {
        // Indeterminate progress dialog with an empty title; it stays up until one of the result
        // paths dismisses it.
        dialog = ProgressDialog.show(getActivity(), "", getString(R.string.loggingInText), true);

        try {
            // Takes the two credentials, an app id string and the callback; any exception thrown
            // while starting the call is caught below.
            requestor.getUserLogin(login, password, "YOUR_APP_ID", new BaseAsyncHandler<UserLoginInfo>() {
                @Override
                public void onSuccess(UserLoginInfo loginInfo) {
                    try {
                        // An id of -1 in a successful response is treated as a credential
                        // mismatch, and nothing is stored.
                        if (loginInfo.getId() == -1) {
                            Toast.makeText(getActivity(), "Email address and password do not match", Toast.LENGTH_LONG).show();
                        } else {
                            SnappiiApplication.getInstance().setUserInfo(loginInfo);
                            // Stores the profile fields and removes any saved password. apply()
                            // updates memory at once and writes to disk asynchronously.
                            SharedPreferences settings = PreferencesDelegate.getUserSettings();
                            SharedPreferences.Editor ed = settings.edit();
                            ed.putString("username", loginInfo.getName());
                            ed.putInt("userid", loginInfo.getId());
                            ed.putString("useremail", loginInfo.getEmail());
                            ed.putString("memberid", loginInfo.getMemberId());
                            ed.putString("usertype", loginInfo.getUserType());
                            ed.remove("userpass");
                            ed.apply();
                            Toast.makeText(getActivity(), "Your login is successful", Toast.LENGTH_LONG).show();
                            notifyLoggedIn();
                        }
                    } finally {
                        // Because this runs in finally, the dialog is dismissed even if storing
                        // the user or notifying the host throws.
                        dialog.dismiss();
                    }
                }

                @Override
                public void onError(Exception e) {
                    StringBuilder errorTextBuilder = new StringBuilder();
                    errorTextBuilder.append("Your login is unsuccessful");

                    // Only an SHttpException adds a server message, giving "Your login is
                    // unsuccessful. " followed by that message.
                    if (e instanceof SHttpException) {
                        errorTextBuilder.append(". ");
                        errorTextBuilder.append(((SHttpException)e).getSnappiiMessage());
                    }
                    Toast.makeText(getActivity(), errorTextBuilder.toString(), Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            // Handles failures raised while starting the request, as opposed to failures reported
            // through onError.
            Log.e(TAG, e.getMessage(), e);
            Toast.makeText(getActivity(), "Your login is unsuccessful", Toast.LENGTH_LONG).show();
            dialog.dismiss();
        }
    }

    /**
     * Only a host that implements LoginListener is told about the login.
     */
    private void notifyLoggedIn() {
        Activity activity = getActivity();
        if (activity instanceof LoginListener) {
            ((LoginListener) activity).onLoggedIn();
        }
    }
}
