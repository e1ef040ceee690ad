/*
 * Shows a titleless sign-up dialog that checks name, email and password on the device, then sends
 * them through NewSnappiiRequestor and reacts to the reply through a LoginResponseHandler. The
 * requestor is built in onCreate and released in onDestroy, so it lives only as long as the
 * fragment. onCreateView makes the two checkboxes toggle, reveals the member-id field for one
 * member type and installs the sign-up click handler. A successful reply closes the dialog and is
 * passed on to the LoginListener given to setListener; a failed one re-enables the button so the
 * user can try again.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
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
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class SignupFragment extends DialogFragment {

    private static final String TAG = SignupFragment.class.getName();
    /**
     * Read from SnappiiApplication when the view is built; only its member type is consulted here.
     */
    Config config;
    private View view;

    private NewSnappiiRequestor requestor;

    /**
     * Optional and may stay null, in which case a successful sign-up only closes the dialog and
     * shows the toast.
     */
    private LoginListener listener;

    public SignupFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the activity, so it is built in onCreate once the fragment is attached; onDestroy
        // releases it.
        requestor = new NewSnappiiRequestor(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.view = inflater.inflate(R.layout.signup_layout, container, false);

        // Window features must be requested before the dialog sets its content, which
        // DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        try {
            config = SnappiiApplication.getConfig();
            final Button btnSignup = (Button) view.findViewById(R.id.btn_signup);
            
        	// Shared by both checkboxes: each tap flips the checked state of whichever view was
        	// tapped.
        	View.OnClickListener checkedTextViewOnClickListener = new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				CheckedTextView checkedTextView = (CheckedTextView) v;
    			    checkedTextView.setChecked(!checkedTextView.isChecked());
    			}
    		};
    		
            CheckedTextView receiveEmails = (CheckedTextView)view.findViewById(R.id.checkBox_receive_emails);
            receiveEmails.setOnClickListener(checkedTextViewOnClickListener);
            
            CheckedTextView showLocation = (CheckedTextView)view.findViewById(R.id.checkBox_use_location);
            showLocation.setOnClickListener(checkedTextViewOnClickListener);
            
        	config = SnappiiApplication.getConfig();
            // The member-id label and field are revealed only for the "ownerAssigned" member type.
            // The null check keeps a missing type from throwing, and any other type leaves the
            // layout's own visibility.
            if (config.getMemberType() != null && config.getMemberType().equals("ownerAssigned")) {
            	((TextView)view.findViewById(R.id.textView5)).setVisibility(View.VISIBLE);
            	((EditText)view.findViewById(R.id.txt_member_id)).setVisibility(View.VISIBLE);
            }
            
            btnSignup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                	Utils.hideKeyboard(v.getContext(), v);
                    // Disabled at once so a second tap cannot send a duplicate request; it is
                    // enabled again on a validation failure or by the error listener below.
                    v.setEnabled(false);
                    try {
                        // check the user information
                        EditText txtLogin = (EditText) view.findViewById(R.id.txt_signup_email);
                        EditText txtPass = (EditText) view.findViewById(R.id.txt_signup_password);
                        EditText txtName = (EditText) view.findViewById(R.id.txt_signup_username);
                        EditText txtMemId = (EditText) view.findViewById(R.id.txt_member_id);
                        String password = txtPass.getText().toString();
                        String userName = txtName.getText().toString();
                        boolean emailIsValid = Patterns.EMAIL_ADDRESS.matcher(txtLogin.getText().toString()).matches();

                        // Length is measured after trimming, so "  abc1234 " counts as 7
                        // characters and is rejected, while an accepted password is sent
                        // untrimmed.
                        if (!emailIsValid || password.trim().length() == 0 || userName.trim().length() == 0 || password.trim().length() < 8) {
                            String errorMsg;
                            // Only the first failing rule is reported, in the order name, email,
                            // empty password, length; e.g. an empty name together with a bad email
                            // shows only userNeededMessage.
                            if (userName.trim().length() == 0) {
                                errorMsg = Utils.getLocalString("userNeededMessage");
                            } else if (!emailIsValid) {
                                errorMsg = Utils.getLocalString("emailAddressNeededMessage");
                            } else if (password.trim().length() == 0) {
                                errorMsg = Utils.getLocalString("passwordNeededMessage");
                            } else {
                                errorMsg = Utils.getLocalString("passwordLengthMessage"); // ensure the password length is >= 8
                            }
                            final Toast toast = Toast.makeText(getActivity(), errorMsg , Toast.LENGTH_LONG);
                            toast.show();
                            v.setEnabled(true);
                            return;
                        }

                        LoginResponseHandler loginResponseHandler = new LoginResponseHandler(getActivity(), userName, password, new LoginListener() {
                            @Override
                            public void onLogin(UserLoginInfo userInfo) {
                                // The response can arrive after the fragment has been detached, so
                                // the dialog is closed and the toast shown only while an activity is
                                // still present. After the activity saved its state the dismissal may
                                // be lost.
                                if (getActivity() != null) {
                                    SignupFragment.this.dismissAllowingStateLoss();
                                    Toast toast = Toast.makeText(getActivity(), Utils.getLocalString("signupSuccessMessage", "You have successfully registered"), Toast.LENGTH_LONG);
                                    toast.show();
                                }

                                // Called even when the activity is gone, so the listener cannot
                                // assume the dialog is still on screen.
                                if (listener != null) {
                                    listener.onLogin(userInfo);
                                }
                            }
                        });
                        // On a rejected request this is how the button becomes usable again; on
                        // success the dialog is closed instead.
                        loginResponseHandler.setErrorListener(new LoginResponseHandler.OnErrorListener() {
                            @Override
                            public void onError() {
                                v.setEnabled(true);
                            }
                        });


                        // Only email, name, password and member id are filled and the other
                        // positional arguments go as null. An empty member-id field, such as the
                        // hidden one, is sent as null rather than as an empty string.
                        requestor.signupUser(txtLogin.getText().toString(), userName,
                                password, null, null, null, null, null,
                                StringUtils.isEmpty(txtMemId.getText())? null : txtMemId.getText().toString(), null,
                                loginResponseHandler.getAsyncHandler());
                    } catch (Exception exc) {
                        Log.e(TAG, "On signup", exc);
                    }

                }
            });
            // Runs after the handlers are wired and relabels the three captions and the button
            // from localized strings.
            localize(view);
        } catch (Exception exc) {
            // A failure while wiring is only logged; the inflated view is still returned, possibly
            // without some handlers.
            Log.e(TAG, "Signup activity", exc);
        }

        return this.view;
    }

    /**
     * Set before the dialog is shown to receive the signed-in user; a later call replaces the
     * earlier listener.
     */
    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    private void localize(View view) {
		Utils.localizeView(view, R.id.textView1, "userNamePlaceholder");
		Utils.localizeView(view, R.id.textView2, "sortEmailAddressHeader");
		Utils.localizeView(view, R.id.textView3, "passwordPlaceholder");
		Utils.localizeView(view, R.id.btn_signup, "signupButton");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the creation in onCreate.
		requestor.destroy();
	}
}
