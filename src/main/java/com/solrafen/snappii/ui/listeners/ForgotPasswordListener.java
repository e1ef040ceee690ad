/*
 * Requests a password-reset email for an address taken either from a login form value or from a
 * plain text input, depending on the constructor used. onClick hides the keyboard, checks
 * connectivity, reads the address and sends it through the requestor, reporting the outcome with
 * toasts. execute runs the same path with the view kept by the form-based constructor, so it needs
 * that constructor.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.SHttpException;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.view.SFormValue;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class ForgotPasswordListener implements  View.OnClickListener, Executor  {
    public static final String TAG = ForgotPasswordListener.class.getSimpleName();

    private TextView emailInput;
    private NewSnappiiRequestor requestor;
    private SFormValue formValue;

    private View view;

    /**
     * Holds the address most recently read by onClick.
     */
    private String email;

    public ForgotPasswordListener(TextView emailInput, NewSnappiiRequestor requestor) {
        this.emailInput = emailInput;
        this.requestor = requestor;
    }

    /**
     * In the form-based constructor, the SView is kept as a View so that execute has a view to
     * pass to onClick.
     */
    public ForgotPasswordListener(SView sview, SFormValue sFormValue, NewSnappiiRequestor requestor) {
        this.formValue = sFormValue;
        this.requestor = requestor;
        this.view = (View)sview;
    }

    public void onClick(final View v) {
        final Context context = v.getContext();
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // When offline, only a dismissible alert is shown and no request is made.
        if (!Utils.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setMessage(Utils.getLocalString("noInternetConnection", "No internet connection"))
                    .setCancelable(false)
                    .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The form value takes precedence over the text input. With neither set, email keeps
            // its value from any earlier click.
            if (formValue!=null) {
                this.email = formValue.getLoginValue().getEmail();
            } else if (emailInput!=null) {
                this.email = emailInput.getText().toString();
            }

            // Blank covers null, empty and whitespace-only text, so an input of "  " prompts the
            // user for an address instead of sending a request.
            if (StringUtils.isBlank(this.email)) {
                Toast.makeText(context, Utils.getLocalString("emailAddressForPasswordMessage"), Toast.LENGTH_LONG).show();
            } else {
                try {
                    this.requestor.getForgotPassword(this.email, new BaseAsyncHandler<String>() {
                        @Override
                        public void onSuccess(String result) {
                            // Success is judged by a substring match on the response; any other
                            // response shows nothing.
                            if (result.contains("Success")) {
                                Toast.makeText(context, Utils.getLocalString("emailButtonTappedMessage",
                                        "Email with password was send on your email."), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // Only SHttpException errors reach the user. The service-specific
                            // message is used when a service code is present, otherwise the
                            // exception message; other exception types are dropped.
                            if (e instanceof SHttpException) {
                                SHttpException snappiiHttpError = (SHttpException) e;
                                String message;
                                if (snappiiHttpError.getSnappiiCode() != null) {
                                    message = snappiiHttpError.getSnappiiMessage();
                                } else {
                                    message = snappiiHttpError.getMessage();
                                }
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Failures thrown while starting the request are only logged.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void execute() {
        onClick(this.view);
    }
}
