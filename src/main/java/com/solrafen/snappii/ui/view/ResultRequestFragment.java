package com.solrafen.snappii.ui.view;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

/**
 * Lets a view start an activity for a result and get that result back, without the hosting
 * activity forwarding onActivityResult: a headless fragment is added to the view's activity, starts
 * the intent, hands the result to the listener and removes itself. It is retained, so the listener
 * survives a configuration change while the other activity is shown.
 */
public class ResultRequestFragment extends Fragment {
    private static final int REQUEST_CODE = 1;
    private ResultListener listener;

    public interface ResultListener {
        void onResult(int resultCode, Intent data);
    }

    public ResultRequestFragment() {
        setRetainInstance(true);
    }

    /**
     * Starts intent from the activity that context belongs to. Throws ActivityNotFoundException when
     * nothing handles the intent, and IllegalStateException when the context has no activity.
     */
    public static void startForResult(Context context, Intent intent, ResultListener listener) {
        Activity activity = findActivity(context);
        if (activity == null) {
            throw new IllegalStateException("A result can only be requested from an activity context");
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        ResultRequestFragment fragment = new ResultRequestFragment();
        fragment.listener = listener;
        fragmentManager.beginTransaction().add(fragment, null).commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
        try {
            fragment.startActivityForResult(intent, REQUEST_CODE);
        } catch (RuntimeException e) {
            fragment.remove();
            throw e;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            remove();
            if (listener != null) {
                listener.onResult(resultCode, data);
            }
        }
    }

    private void remove() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
