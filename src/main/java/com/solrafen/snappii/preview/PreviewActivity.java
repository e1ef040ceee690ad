package com.solrafen.snappii.preview;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.utils.PreferencesDelegate;

/**
 * Launcher of the preview build: the login screen while no user is known, else the app lists.
 * The user stored by the login screen is taken back from the preferences after a restart.
 */
public class PreviewActivity extends AppCompatActivity implements LoginListener, OnAppBarFullyExpanded {

    private boolean expandedShowing = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreKnownUser();
        // After a recreation the fragment manager puts the shown fragment back itself.
        if (savedInstanceState == null) {
            showFragment(isUserKnown() ? new PreviewAppListsFragment() : new PreviewAppLoginFragment());
        }
    }

    private void restoreKnownUser() {
        SharedPreferences settings = PreferencesDelegate.getUserSettings();
        int userId = settings.getInt("userid", -1);
        if (!isUserKnown() && userId > 0) {
            UserLoginInfo userInfo = new UserLoginInfo();
            userInfo.setId(userId);
            userInfo.setName(settings.getString("username", ""));
            userInfo.setEmail(settings.getString("useremail", ""));
            userInfo.setMemberId(settings.getString("memberid", "-1"));
            userInfo.setUserType(settings.getString("usertype", ""));
            SnappiiApplication.getInstance().setUserInfo(userInfo);
        }
    }

    private boolean isUserKnown() {
        return SnappiiApplication.getInstance().getUserInfo() != SnappiiApplication.EMPTY_USER;
    }

    private void showFragment(Fragment fragment) {
        // The login answer arrives asynchronously, possibly after the state was saved.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onLoggedIn() {
        showFragment(new PreviewAppListsFragment());
    }

    @Override
    public void onLoggedOut() {
        showFragment(new PreviewAppLoginFragment());
    }

    @Override
    public void onExpandedShowing(boolean isShowing) {
        expandedShowing = isShowing;
    }

    @Override
    public boolean isExpandedShowing() {
        return expandedShowing;
    }
}
