/*
 * Shows a login dialog that sends the entered email, password and optional member ID to the
 * server. The requestor created in onCreate carries the request, and LoginResponseHandler turns
 * the reply into either an onLogin call or an error callback. Success closes the dialog and is
 * passed on to the listener given through setLoginListener. The dialog also offers password
 * recovery and, when enabled, sign-up through either the default dialog or a custom form. The
 * requestor is released in onDestroy.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.ui.listeners.ForgotPasswordListener;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class LoginFragment extends DialogFragment {

    private static final String TAG = LoginFragment.class.getSimpleName();
    private Config config;
    private NewSnappiiRequestor requestor;
    private View view;
    private LoginListener loginListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance and shared by the login and forgot-password requests.
        // It is released in onDestroy.
        requestor = new NewSnappiiRequestor(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.login_layout, container, false);
        // requestFeature must run before the window content is set, so the title bar is dropped
        // here, before the dialog attaches the inflated view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        try {
            config = SnappiiApplication.getConfig();

            final Button btnLogin = (Button) view.findViewById(R.id.btn_login);
            // The member-ID label and field are made visible only for the "ownerAssigned" member
            // type. Otherwise they keep the visibility set in the layout.
            if ((config.getMemberType() != null) && (config.getMemberType().equals("ownerAssigned"))) {
                ((TextView) view.findViewById(R.id.textView5)).setVisibility(View.VISIBLE);
                ((EditText) view.findViewById(R.id.txt_member_id)).setVisibility(View.VISIBLE);
            }
            final EditText txtLogin = (EditText) view.findViewById(R.id.txt_login_email);
            final EditText txtPass = (EditText) view.findViewById(R.id.txt_login_password);
            final EditText txtMemId = (EditText) view.findViewById(R.id.txt_member_id);

            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        // Disabling the button blocks repeat submissions while a request is
                        // pending. Only the error callback enables it again, because success
                        // closes the dialog.
                        v.setEnabled(false);
                        Utils.hideKeyboard(v.getContext(), v);
                        final String username = txtLogin.getText().toString();
                        final String password = txtPass.getText().toString();

                        // The handler receives the typed credentials as well as the listener that
                        // reacts to a successful login.
                        LoginResponseHandler loginResponseHandler = new LoginResponseHandler(getActivity(), username, password, new LoginListener() {
                            @Override
                            public void onLogin(UserLoginInfo user) {
                                // A detached dialog is neither closed nor shows the toast. After the
                                // activity saved its state the dismissal may be lost.
                                if (getActivity() != null) {
                                    dismissAllowingStateLoss();
                                    Toast.makeText(getActivity(), Utils.getLocalString("loginSuccessMessage", "Your login is successful."), Toast.LENGTH_LONG).show();
                                }

                                // The outside listener is told about the login even when the
                                // dialog is already detached. A null listener is skipped.
                                if (loginListener != null) {
                                    loginListener.onLogin(user);
                                }
                            }
                        });
                        loginResponseHandler.setErrorListener(new LoginResponseHandler.OnErrorListener() {
                            @Override
                            public void onError() {
                                v.setEnabled(true);
                            }
                        });
                        // The app id is read from the config at click time. The member ID goes with
                        // it when one was entered (its field is shown only to "ownerAssigned" apps).
                        requestor.getUserLogin(username, password, StringUtils.isEmpty(txtMemId.getText()) ? null : txtMemId.getText().toString(),
                                SnappiiApplication.getConfig().getAppId(), loginResponseHandler.getAsyncHandler());

                    } catch (Exception exc) {
                        Log.e(TAG, "On login button click", exc);
                    }
                }
            });

            TextView btnForgot = (TextView) view.findViewById(R.id.btn_forgot_password);
            // The forgot-password action reads the email field and uses the same requestor as the
            // login.
            btnForgot.setOnClickListener(new ForgotPasswordListener(txtLogin, requestor));

            final Button btnSignup = (Button) view.findViewById(R.id.btn_signup);
            // When sign-up is disabled, the button is hidden instead of getting a click handler.
            if (LoginUtils.isSignUpEnabled()) {
                btnSignup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden and this dialog is dismissed before the sign-up
                        // screen opens, so the two never show together.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        dismiss();

                        // without a custom sign-up form the default sign-up dialog is shown
                        final FragmentTransaction ft = getFragmentManager().beginTransaction();
                        if (StringUtils.isBlank(config.getDefaultSignUpFormId())) {
                            SignupFragment signupFragment = new SignupFragment();
                            // The sign-up dialog gets the same login listener, so the caller is
                            // notified whichever dialog the user finishes in.
                            signupFragment.setListener(loginListener);
                            signupFragment.show(ft, "dialog");
                        } else {
                            FormFragment fragment =
                                    CustomLoginSignupFormFragment.create(config.getDefaultSignUpFormId());
                            // The custom form replaces the activity's content root with slide
                            // animations. It is added to the back stack, so Back returns to the
                            // previous screen.
                            ft.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left).replace(android.R.id.content, fragment)
                                    .addToBackStack(null)
                                    .commit();
                        }
                    }
                });
            } else {
                btnSignup.setVisibility(View.GONE);
            }

            localize(view);

        } catch (Exception exc) {
            Log.e(TAG, "Login activity", exc);
        }

        return view;
    }

    private void localize(View view) {
        // Each view's text is replaced with the localized string for the key paired with its id.
        Utils.localizeView(view, R.id.textView1, "sortEmailAddressHeader");
        Utils.localizeView(view, R.id.textView2, "passwordPlaceholder");
        Utils.localizeView(view, R.id.textView4, "loginNotRegisteredText");
        Utils.localizeView(view, R.id.textView5, "memberIdPlaceholder");
        Utils.localizeView(view, R.id.btn_login, "loginButton");
        Utils.localizeView(view, R.id.btn_forgot_password, "loginForgotPasswordText");
        Utils.localizeView(view, R.id.btn_signup, "signUpNowButton");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the creation in onCreate, so each dialog instance releases its own requestor.
        requestor.destroy();
    }

    /**
     * Can be set at any time before the login completes. A null value simply skips the
     * notification.
     */
    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }
}
