/*
 * Shows the login or signup form from FormFragment for one control id, and closes it by popping
 * the back stack after a login, a signup or a change to the "username" user setting. The settings
 * listener is registered only while the fragment is resumed. controlId is set by create, saved in
 * onSaveInstanceState and restored in onCreateView before the activity report that uses it.
 */
package com.solrafen.snappii.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.utils.PreferencesDelegate;

public class CustomLoginSignupFormFragment extends FormFragment implements SharedPreferences.OnSharedPreferenceChangeListener {


    private static final String CONTROL_ID_KEY = "CustomLoginFormControlId";
    private String controlId;


    /**
     * controlId is kept in the field and also copied into the arguments under "controlId". The
     * field is restored from saved state after recreation.
     */
    public static CustomLoginSignupFormFragment create(String controlId) {
        CustomLoginSignupFormFragment customLoginForm = new CustomLoginSignupFormFragment();
        customLoginForm.controlId = controlId;
        Bundle args = new Bundle();
        args.putSerializable("action_from", FormManager.NavigationAction.DEFAULT);
        args.putSerializable("action_to", FormManager.NavigationAction.DEFAULT);
        args.putInt("navigationDirection", 1);
        args.putString("controlId", controlId);
        customLoginForm.setArguments(args);
        return customLoginForm;
    }

    @Override
    public void onLogin(UserLoginInfo userLoginInfo) {
        super.onLogin(userLoginInfo);
        // The superclass handles the login first; the fragment then pops the top entry of the
        // activity's fragment manager back stack.
        getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public void onSignup(UserLoginInfo userLoginInfo) {
        super.onSignup(userLoginInfo);
        getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(SnappiiApplication.getConfig().getBackgroundColor().toColor());

        // The id is restored only when the saved state holds the key; on a first creation the
        // value set by create stays.
        if (savedInstanceState != null && savedInstanceState.containsKey(CONTROL_ID_KEY)) {
            controlId = savedInstanceState.getString(CONTROL_ID_KEY);
        }
        // The report comes after the restore so a recreated fragment sends the saved id rather
        // than null.
        UserActivitySender.sendActivity("Custom login from settings", controlId);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so changes made while paused
        // are not delivered.
        PreferencesDelegate.getUserSettings().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferencesDelegate.getUserSettings().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem loginMenu = menu.findItem(R.id.menu_login);
        // findItem returns null when the menu has no login item, so the check guards against that
        // case.
        if (loginMenu != null) {
            loginMenu.setVisible(false);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key leave the form open.
        if (key.equals("username")) {
            getActivity().getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CONTROL_ID_KEY, controlId);
    }
}
