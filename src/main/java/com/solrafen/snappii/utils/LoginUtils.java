package com.solrafen.snappii.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;

/**
 * Login state of the running app.
 */
public class LoginUtils {

    /**
     * Whether the app lets a visitor register (the config's sign-up switch); false before a
     * config is loaded.
     */
    public static boolean isSignUpEnabled() {
        Config config = SnappiiApplication.getConfig();
        return config != null && config.isSignUpEnabled();
    }

    /**
     * Forgets the logged-in user: the app falls back to the anonymous user and the stored user
     * settings are cleared (userid becomes -1, "no user"). The activity's menu is rebuilt;
     * showMessage also tells the user.
     */
    public static void logout(boolean showMessage, Activity activity) {
        SnappiiApplication.getInstance().setUserInfo(null);

        SharedPreferences.Editor editor = PreferencesDelegate.getUserSettings().edit();
        editor.putString("username", "");
        editor.putInt("userid", UserLoginInfo.NO_USER_ID);
        editor.putString("useremail", "");
        editor.putString("memberid", "");
        editor.putString("usertype", "");
        editor.putString("userpass", "");
        editor.apply();

        if (activity != null) {
            activity.invalidateOptionsMenu();
            if (showMessage) {
                Toast.makeText(activity, Utils.getLocalString("logoutSuccessMessage", "You have logged out."), Toast.LENGTH_LONG).show();
            }
        }
    }
}
