package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner over a dimmed full screen that blocks every touch while a form is submitted without
 * messages. The submitting task dismisses it.
 */
public class FullScreenProgressDialog extends Dialog {

    private static final int DIM_COLOR = Color.argb(0x80, 0, 0, 0);

    public FullScreenProgressDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Creates and shows the dialog on the activity.
     */
    public static FullScreenProgressDialog show(Activity activity) {
        FullScreenProgressDialog dialog = new FullScreenProgressDialog(activity);
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(getContext());
        content.setBackgroundColor(DIM_COLOR);
        content.setClickable(true);
        ProgressBar spinner = new ProgressBar(getContext());
        spinner.setIndeterminate(true);
        content.addView(spinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(content);
    }
}
