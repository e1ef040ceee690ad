package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.view.FormAction;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the user and the host how a form submission went, on the UI thread. A successful login or
 * sign-up is handed to the form fragment on screen (onLogin/onSignup). With messages on, a
 * dialog shows the success message (the form's own, the login or sign-up message, and the text
 * answers of server requests; an HTML answer is shown as a page) or the errors of the failed
 * actions; the listener hears onHandled or onError when the dialog is closed. With messages off
 * it hears at once. The submission failed if any action failed.
 */
public class FormSubmitResultsHandler {

    private static final String TAG = FormSubmitResultsHandler.class.getSimpleName();

    public interface HandleListener {
        void onHandled();

        void onError();
    }

    private final Context context;
    private final SnappiiButton control;
    private final List<ActionResult> results;
    /**
     * The add/edit form of a list item: the list shows the change, so no success message is shown
     * for it, only errors and the answers of actions.
     */
    private final boolean isAdvancedListCustomForm;
    private boolean showMessages = true;
    private HandleListener handleListener;

    public FormSubmitResultsHandler(Context context, SnappiiButton control, List<ActionResult> results, boolean isAdvancedListCustomForm) {
        this.context = context;
        this.control = control;
        this.results = results == null ? new ArrayList<ActionResult>() : results;
        this.isAdvancedListCustomForm = isAdvancedListCustomForm;
    }

    public void setShowMessages(boolean showMessages) {
        this.showMessages = showMessages;
    }

    public void setHandleListener(HandleListener handleListener) {
        this.handleListener = handleListener;
    }

    public void handle(Context context) {
        Context ctx = context != null ? context : this.context;
        final boolean success = isSuccess();
        notifyLogin(ctx);
        if (!showMessages) {
            finish(success);
            return;
        }
        String html = null;
        List<String> lines = new ArrayList<String>();
        if (success) {
            if (!isAdvancedListCustomForm) {
                lines.add(getSuccessMessage());
            }
            for (ActionResult result : results) {
                String text = result.getResult();
                if (StringUtils.isBlank(text) || "none".equalsIgnoreCase(result.getResponseType())) {
                    continue;
                }
                if ("html".equalsIgnoreCase(result.getResponseType())) {
                    html = text;
                } else if (!lines.contains(text)) {
                    lines.add(text);
                }
            }
        } else {
            for (ActionResult result : results) {
                if (!result.isSuccess()) {
                    String text = StringUtils.isNotBlank(result.getResult())
                            ? result.getResult()
                            : Utils.getLocalString("formSubmitErrorMessage", "The form could not be submitted.");
                    if (!lines.contains(text)) {
                        lines.add(text);
                    }
                }
            }
        }
        if (lines.isEmpty() && html == null) {
            finish(success);
            return;
        }
        showDialog(ctx, StringUtils.join(lines, "\n"), html, success);
    }

    /**
     * Failed when any action failed. No result at all (every action skipped offline) is not a
     * failure.
     */
    private boolean isSuccess() {
        for (ActionResult result : results) {
            if (!result.isSuccess()) {
                return false;
            }
        }
        return true;
    }

    private String getSuccessMessage() {
        String message = null;
        if (control instanceof UniversalFormControl) {
            message = ((UniversalFormControl) control).getSuccessfulSubmitMessage();
        }
        if (StringUtils.isBlank(message)) {
            message = Utils.getLocalString("formSubmittedMessage", "The form was submitted.");
        }
        return message;
    }

    /**
     * A successful login or sign-up (the user is already stored by then) goes to the form fragment
     * on screen, which closes a login form or shows the logged-in state: a form that replaced the
     * activity's content (a custom sign-up form) first, else the form in the tab content.
     */
    private void notifyLogin(Context ctx) {
        boolean loggedIn = false;
        for (ActionResult result : results) {
            if (result instanceof LoginSignupActionResult && result.isSuccess()) {
                loggedIn = true;
            }
        }
        if (!loggedIn || !(ctx instanceof Activity)) {
            return;
        }
        Fragment fragment = ((Activity) ctx).getFragmentManager().findFragmentById(android.R.id.content);
        if (!(fragment instanceof FormFragment)) {
            fragment = ((Activity) ctx).getFragmentManager().findFragmentById(android.R.id.tabcontent);
        }
        if (fragment instanceof FormFragment) {
            UserLoginInfo info = SnappiiApplication.getInstance().getUserInfo();
            if (isSignUpForm()) {
                ((FormFragment) fragment).onSignup(info);
            } else {
                ((FormFragment) fragment).onLogin(info);
            }
        }
    }

    private boolean isSignUpForm() {
        if (control instanceof UniversalFormControl) {
            for (FormAction action : ((UniversalFormControl) control).getActions()) {
                if ("submitSignUp".equals(action.getActionType())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showDialog(Context ctx, String message, String html, final boolean success) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            if (StringUtils.isNotBlank(message)) {
                builder.setMessage(message);
            }
            if (html != null) {
                WebView webView = new WebView(ctx);
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                builder.setView(webView);
            }
            if (!success) {
                builder.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
            }
            builder.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish(success);
                }
            });
            builder.show();
        } catch (Exception e) {
            // No window to show a dialog in (the screen was closed): the message becomes a toast.
            Log.e(TAG, "on show results", e);
            if (StringUtils.isNotBlank(message)) {
                Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
            }
            finish(success);
        }
    }

    private void finish(boolean success) {
        if (handleListener == null) {
            return;
        }
        if (success) {
            handleListener.onHandled();
        } else {
            handleListener.onError();
        }
    }
}
