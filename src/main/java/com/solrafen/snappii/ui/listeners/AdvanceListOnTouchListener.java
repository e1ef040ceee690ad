/*
 * Lets a nested view keep a drag gesture by toggling the scroll lock of a LockableScrollView,
 * which is looked up through the activity on each touch event.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.snappii.ui.view.LockableScrollView;

/**
 * Locks the LockableScrollView found by scrolledViewId while a finger is down on this view, and
 * unlocks it on release or when the gesture is cancelled.
 */
public class AdvanceListOnTouchListener implements View.OnTouchListener {
    private Activity activity;
    private int scrolledViewId;

    private static final String TAG = AdvanceListOnTouchListener.class.getSimpleName();

    public AdvanceListOnTouchListener(Activity activity, int scrolledViewId) {
        this.activity = activity;
        this.scrolledViewId = scrolledViewId;
    }

    public boolean onTouch(View v, MotionEvent event) {
        try {
            // The scroll view is looked up again on every event rather than cached. If the id is
            // missing or names another view type, the resulting exception is only logged.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ((LockableScrollView) activity.findViewById(scrolledViewId)).setScrollingEnabled(false);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    ((LockableScrollView) activity.findViewById(scrolledViewId)).setScrollingEnabled(true);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // Returning false leaves the event unconsumed, so the touched view still handles it; this
        // listener only observes.
        return false;
    }
}
