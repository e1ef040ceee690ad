package com.solrafen.snappii.ui.activities;

import com.solrafen.snappii.network.NewSnappiiRequestor;

/**
 * The outcome of a login or sign-up action, with the credentials that were sent. A failed call
 * keeps the server's error text as the result.
 */
public class LoginSignupActionResult extends ActionResult {

    private String email;
    private String password;

    public LoginSignupActionResult(NewSnappiiRequestor.SyncCallResult callResult) {
        if (callResult != null && callResult.hasError()) {
            setResult(callResult.exception != null ? callResult.exception.getMessage() : callResult.errorMessage);
        }
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
