/*
 * Supplies the sign-up prompt's title, message, button labels, type key and positive action to
 * PopupReminder. Each text is looked up by a localization key, and the English string is its
 * fallback. The positive action casts the context to TabBottomAppActivity, so this reminder must
 * be built with that activity.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.listeners.SignupClickListener;
import com.solrafen.snappii.utils.Utils;

public class SignUpPopupReminder extends PopupReminder {

    public SignUpPopupReminder(Context context) {
        super(context);
    }

    @Override
    protected String getTitle() {
        return Utils.getLocalString("signUpDialogTitle", "Sign Up");
    }

    @Override
    protected String getMessage() {
        return Utils.getLocalString("signUpDialogText", "To unlock all app features and to receive free live support please sign up. It is free and won't " +
                "take more than a minute.");
    }

    @Override
    protected String getDialogType() {
        return "sing_up_dialog";
    }

    @Override
    protected String getPositiveButtonLabel() {
        return Utils.getLocalString("signUpDialogSignUpButtonTitle", "Sign up");
    }

    @Override
    protected String getRemindMeLaterButtonLabel() {
        return Utils.getLocalString("signUpDialogRemindMeLaterButtonTitle", "Remind me later");
    }

    @Override
    protected String getNegativeButtonLabel() {
        return Utils.getLocalString("signUpDialogNoThanksButtonTitle", "No, thanks");
    }

    @Override
    protected Runnable getPositiveAction() {
        // A new Runnable is returned on each call, and it reads the context only when it runs.
        return new Runnable() {
            @Override
            public void run() {
                // The cast throws ClassCastException if the reminder was created with any other
                // context.
                new SignupClickListener((TabBottomAppActivity) getContext()).execute();
            }
        };
    }
}
