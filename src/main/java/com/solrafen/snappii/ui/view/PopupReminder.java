package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * A dialog that asks the user to do something (e.g. sign up) with three answers: do it now, remind
 * me later, no thanks. The answer is remembered per dialog type: "no thanks" and the positive
 * answer stop the reminder for good, "remind me later" keeps it quiet for REMIND_LATER_INTERVAL.
 */
public abstract class PopupReminder {
    private static final String PREFERENCES_NAME = "popup_reminders";
    private static final String NEVER_SUFFIX = "_never";
    private static final String REMIND_AT_SUFFIX = "_remind_at";
    /**
     * One day in milliseconds.
     */
    private static final long REMIND_LATER_INTERVAL = 24 * 60 * 60 * 1000L;

    private final Context context;

    public PopupReminder(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    protected abstract String getTitle();

    protected abstract String getMessage();

    protected abstract String getDialogType();

    protected abstract String getPositiveButtonLabel();

    protected abstract String getRemindMeLaterButtonLabel();

    protected abstract String getNegativeButtonLabel();

    protected abstract Runnable getPositiveAction();

    /**
     * True unless the user answered "no thanks" or the positive answer, or asked to be reminded
     * later less than REMIND_LATER_INTERVAL ago.
     */
    private boolean isDue() {
        SharedPreferences preferences = getPreferences();
        if (preferences.getBoolean(getDialogType() + NEVER_SUFFIX, false)) {
            return false;
        }
        return System.currentTimeMillis() >= preferences.getLong(getDialogType() + REMIND_AT_SUFFIX, 0);
    }

    /**
     * Shows the dialog when it is due. Returns whether it was shown.
     */
    public boolean show() {
        if (!isDue()) {
            return false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getTitle());
        builder.setMessage(getMessage());
        builder.setPositiveButton(getPositiveButtonLabel(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getPreferences().edit().putBoolean(getDialogType() + NEVER_SUFFIX, true).apply();
                getPositiveAction().run();
            }
        });
        builder.setNeutralButton(getRemindMeLaterButtonLabel(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getPreferences().edit()
                        .putLong(getDialogType() + REMIND_AT_SUFFIX, System.currentTimeMillis() + REMIND_LATER_INTERVAL)
                        .apply();
            }
        });
        builder.setNegativeButton(getNegativeButtonLabel(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getPreferences().edit().putBoolean(getDialogType() + NEVER_SUFFIX, true).apply();
            }
        });
        builder.setCancelable(false);
        builder.show();
        return true;
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
