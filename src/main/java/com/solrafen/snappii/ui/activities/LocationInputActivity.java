package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.solrafen.snappii.ui.fragments.LocationInputFragment;
import com.solrafen.snappii.utils.Utils;

/**
 * Host of the map picker, started for a result: the intent's extras (latitude, longitude,
 * LocationInputFragment.MAP_TYPE_KEY) become the fragment's arguments, and the fragment sets the
 * result and finishes.
 */
public class LocationInputActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Utils.getLocalString("chooseLocationMessage", "Choose location"));
        if (savedInstanceState == null) {
            LocationInputFragment fragment = new LocationInputFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
