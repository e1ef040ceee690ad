/*
 * Robolectric test of SignUpPopupReminder on a bare activity. answer shows a reminder, presses one
 * dialog button and runs the main looper so the answer is fully handled. It returns whether show
 * displayed the dialog, and a second show on the same activity must then stay silent.
 */
package com.solrafen.snappii.ui.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The sign-up reminder remembers the user's answer. */
@RunWith(RobolectricTestRunner.class)
public class PopupReminderTest {

    private static boolean answer(Activity activity, int button) {
        boolean shown = new SignUpPopupReminder(activity).show();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return shown;
    }

    @Test
    public void noThanksAndRemindMeLaterKeepTheReminderQuiet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(answer(activity, AlertDialog.BUTTON_NEUTRAL));
        assertFalse(new SignUpPopupReminder(activity).show());

        // Clearing the popup_reminders preferences makes the reminder due again, so the negative
        // button is tested from a fresh start.
        activity.getSharedPreferences("popup_reminders", Activity.MODE_PRIVATE).edit().clear().commit();
        assertTrue(answer(activity, AlertDialog.BUTTON_NEGATIVE));
        assertFalse(new SignUpPopupReminder(activity).show());
    }
}
