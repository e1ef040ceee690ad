package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.config.UserLoginInfo;

/**
 * Receives the user of a successful in-app login or sign-up.
 */
public interface LoginListener {
    void onLogin(UserLoginInfo userInfo);
}
