/*
 * Turns a navigation broadcast into a new FormFragment. The intent's extras are copied into the
 * fragment's arguments under the fragment's own key names. The fragment then replaces whatever is
 * in the activity's tab content container, with a slide animation chosen by navigation direction.
 * The activity is held weakly, so a receiver that outlives its activity does nothing.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solrafen.snappii.R;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.ui.view.SFormValue;

import java.lang.ref.WeakReference;

public class SnappiiActionBroadcastReceiver extends BroadcastReceiver
{

    public static final String INTENT_ACTION = "com.solrafen.snappii.SNAPPII_ACTION";
    public static final String CONTROL_ID = "controlId";
    public static final String NAVIGATION_DIRECTION = "navigationDirection";
    public static final String NAVIGATION_ACTION_FROM = "navigation_action_from";
    public static final String NAVIGATION_ACTION_TO = "navigation_action_to";
    public static final int FORWARD = 1;
    public static final int BACK = -1;
    public static final String RESULT_FORM_VALUE = "resultValue";
    private static final String TAG = FormFragment.class.getName();
    public static final String FRAGMENT_TAG = "mainFragment";
    public static final String START_EXTRAS = "start_extras";
    public static final String RETURNED_START_EXTRAS = "return_start_extras";
    /**
     * Weak so that the receiver, while registered, does not keep the activity from being garbage
     * collected.
     */
    private WeakReference<Activity> fragmentActivityRef;

    public SnappiiActionBroadcastReceiver(Activity fragmentActivity)
    {
        fragmentActivityRef = new WeakReference<Activity>(fragmentActivity);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String controlId = intent.getStringExtra(CONTROL_ID);
        // A missing direction extra yields 0, which falls to the default animation branch below.
        int direction = intent.getIntExtra(NAVIGATION_DIRECTION, 0);
        FormManager.NavigationAction from = (FormManager.NavigationAction) intent.getSerializableExtra(NAVIGATION_ACTION_FROM);
        FormManager.NavigationAction to = (FormManager.NavigationAction) intent.getSerializableExtra(NAVIGATION_ACTION_TO);
        Fragment fragment = new FormFragment();
        Bundle bundle = new Bundle();
        bundle.putString(CONTROL_ID, controlId);
        // Argument keys differ from the intent extra keys (action_from instead of
        // navigation_action_from, formResult instead of resultValue), so the fragment side reads
        // these names, not the constants above.
        bundle.putSerializable("action_from", from);
        bundle.putSerializable("action_to", to);
        bundle.putInt("navigationDirection", direction);
        if (intent.hasExtra(RESULT_FORM_VALUE))
        {
            SFormValue value = (SFormValue) intent.getSerializableExtra(RESULT_FORM_VALUE);
            bundle.putSerializable("formResult", value);
            // Returned start extras are copied only when a form result is present; without
            // resultValue they are dropped even if sent.
            if (intent.hasExtra(RETURNED_START_EXTRAS)) {
                Bundle startExtras = intent.getBundleExtra(RETURNED_START_EXTRAS);
                bundle.putBundle("returned_start_arguments", startExtras);
            }
        }

        if (intent.hasExtra(START_EXTRAS)){
            Bundle startExtras = intent.getBundleExtra(START_EXTRAS);
            bundle.putBundle("start_arguments", startExtras);
        }

        fragment.setArguments(bundle);
        // If the activity has been collected, or is finishing, the built fragment is discarded and
        // the broadcast has no visible effect.
        if (fragmentActivityRef.get() != null)
        {
            Activity fragmentActivity = fragmentActivityRef.get();
            if(!fragmentActivity.isFinishing()) {
                try{
                    FragmentManager fragmentManager = fragmentActivityRef.get().getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // FORWARD slides in from the right and BACK from the left; any other value,
                    // such as the 0 default, animates like FORWARD.
                    switch (direction)
                    {
                        case FORWARD:
                            fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                        break;
                        case BACK:
                            fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                        break;
                        default:
                            fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                        break;
                    }
                    // Replacing under FRAGMENT_TAG keeps a single form fragment in the container
                    // and lets it be found by that tag.
                    fragmentTransaction.replace(android.R.id.tabcontent, fragment, FRAGMENT_TAG);
                    fragmentTransaction.commit();
                } catch (Exception e){
                    Log.e(TAG,e.getMessage(),e );
                }
            }
        }
    }


}
